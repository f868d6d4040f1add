/*
 * Parses the Media Foundation GUID strings once, when the class loads. Attribute keys stay native
 * pointers so they can be passed to native calls, while subtype and major type values are read
 * into Guid objects, so equals and hashCode compare all 16 bytes.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.cpp.com.COMRuntime;

/**
 * Media Foundation media type GUIDs: attribute keys as pointers, compared values as Guid.
 */
public final class GuidRegistry {

    public static final Pointer<Guid> MF_MT_SUBTYPE = key("F7E34C9A-42E8-4714-B74B-CB29D72C35E5");
    public static final Pointer<Guid> MF_MT_FRAME_SIZE = key("1652C33D-D6B2-4012-B834-72030849A37D");
    public static final Pointer<Guid> MF_MT_FRAME_RATE = key("C459A2E8-3D2C-4E44-B132-FEE5156C7BB0");

    /**
     * get() copies the parsed struct into a Java Guid object used for comparisons.
     */
    public static final Guid MFMediaType_Video = key("73646976-0000-0010-8000-00AA00389B71").get();
    public static final Guid MFVideoFormat_I420 = key("30323449-0000-0010-8000-00AA00389B71").get();
    public static final Guid MFVideoFormat_NV12 = key("3231564E-0000-0010-8000-00AA00389B71").get();
    public static final Guid MFVideoFormat_YUY2 = key("32595559-0000-0010-8000-00AA00389B71").get();
    public static final Guid MFVideoFormat_MJPG = key("47504A4D-0000-0010-8000-00AA00389B71").get();

    private GuidRegistry() {
    }

    /**
     * Parses the text with COMRuntime and treats the resulting native memory as a Guid.
     */
    private static Pointer<Guid> key(String value) {
        return COMRuntime.parseGUID(value).as(Guid.class);
    }
}
