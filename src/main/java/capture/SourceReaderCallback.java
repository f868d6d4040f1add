/*
 * Declares the three callback slots through which a source reader reports samples, flushes and
 * events.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFSourceReaderCallback.
 */
@IID("DEEC8D99-FA1D-4D82-84C2-2C8969944867")
public class SourceReaderCallback extends IUnknown {

    /**
     * Slots 0 to 2 follow IUnknown's three methods; pSample is typed as the shared attribute base.
     */
    @Virtual(0)
    public native int OnReadSample(int hrStatus, int dwStreamIndex, int dwStreamFlags, long llTimestamp, Pointer<MediaObject> pSample);

    @Virtual(1)
    public native int OnFlush(int dwStreamIndex);

    @Virtual(2)
    public native int OnEvent(int dwStreamIndex, Pointer<MediaObject> pEvent);
}
