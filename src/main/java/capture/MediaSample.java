/*
 * Reaches the data of one captured sample, either buffer by buffer or merged into a single buffer.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFSample (IMFAttributes with 30 methods, then its own).
 */
@IID("C40A00F2-B93A-4D80-AE8C-5A1C634F58E4")
public class MediaSample extends IUnknown {

    /**
     * Index 36 is the seventh slot after the 30 inherited ones.
     */
    @Virtual(36)
    public native int GetBufferCount(Pointer<Integer> pdwBufferCount);

    @Virtual(37)
    public native int GetBufferByIndex(int dwIndex, Pointer<Pointer<MediaBuffer>> ppBuffer);

    /**
     * Joins all buffers into one, so a sample split over several buffers can be read with a single
     * Lock.
     */
    @Virtual(38)
    public native int ConvertToContiguousBuffer(Pointer<Pointer<MediaBuffer>> ppBuffer);
}
