package capture;

import java.util.Map;

/**
 * Capture system factory.
 *
 */
public final class CaptureSystemFactory {

    public static CaptureSystem create(final Map<String, Object> options) {
        // This delegates to the platform factory, which returns null on unsupported systems.
        return PlatformCaptureFactory.create(options);
    }

    /** Do not allow instances of this class to be constructed. */
    private CaptureSystemFactory() {}
}
