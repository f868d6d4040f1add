/*
 * Gets the handler that enumerates one stream's media types.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFStreamDescriptor (IMFAttributes with 30 methods, then its own).
 */
@IID("56C03D9C-9DBB-45F5-AB4B-D80F47C05938")
public class StreamDescriptor extends IUnknown {

    /**
     * Index 31 is the second slot after the 30 inherited ones.
     */
    @Virtual(31)
    public native int GetMediaTypeHandler(Pointer<Pointer<MediaTypeHandler>> ppMediaTypeHandler);
}
