/*
 * Asks a media source for the descriptor that lists its streams.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFMediaSource (IMFMediaEventGenerator with 4 methods, then its own).
 */
@IID("279A808D-AEC7-40C8-9C6B-A6B492C78A66")
public class MediaSource extends IUnknown {

    /**
     * Index 5 is the second own slot after the event generator's four, which run from 0 to 3.
     */
    @Virtual(5)
    public native int CreatePresentationDescriptor(Pointer<Pointer<PresentationDescriptor>> ppPresentationDescriptor);
}
