/*
 * Sets a source reader's output format and pulls samples from one of its streams.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFSourceReader.
 */
@IID("70AE66F2-C809-4E4F-8915-BDCB406B7993")
public class SourceReader extends IUnknown {

    /**
     * Sets the format the reader delivers for dwStreamIndex; the result is an HRESULT, negative on
     * failure.
     */
    @Virtual(4)
    public native int SetCurrentMediaType(int dwStreamIndex, Pointer<Integer> pdwReserved, Pointer<MediaType> pMediaType);

    /**
     * The actual stream index, the flags, the timestamp and the sample come back through the
     * pointer arguments.
     */
    @Virtual(6)
    public native int ReadSample(int dwStreamIndex, int dwControlFlags, Pointer<Integer> pdwActualStreamIndex, Pointer<Integer> pdwStreamFlags, Pointer<Long> pllTimestamp, Pointer<Pointer<MediaSample>> ppSample);
}
