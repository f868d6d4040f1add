/*
 * Enumerates the media types that one stream offers.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFMediaTypeHandler.
 */
@IID("E93DCF6C-4B07-4E1E-8123-AA16ED6EADF5")
public class MediaTypeHandler extends IUnknown {

    @Virtual(1)
    public native int GetMediaTypeCount(Pointer<Integer> pdwTypeCount);

    /**
     * Valid indices run from 0 to the GetMediaTypeCount result minus one; each returned type
     * carries a COM reference to release.
     */
    @Virtual(2)
    public native int GetMediaTypeByIndex(int dwIndex, Pointer<Pointer<MediaType>> ppType);
}
