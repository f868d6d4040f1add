package capture;

import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFAttributes, the common base of the IMFSample and IMFMediaEvent that the source reader
 * callback receives.
 */
@IID("2CD2D921-C447-44A7-A13C-4ADABFC247E3")
public class MediaObject extends IUnknown {
}
