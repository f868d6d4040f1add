package capture;

import java.util.Map;

/**
 * Capture options utility.
 *
 */
public final class CaptureOptions {

    /**
     * Create capture system for the given options.
     *
     * @param options
     *            capture options
     * @return capture system for the current platform
     */
    public static CaptureSystem createCapture(final Map<String, Object> options) {
        return CaptureSystemFactory.create(options);
    }

    /**
     * Return <code>true</code> if boolean flag with name <code>key</code> is set
     * to <code>true</code> in an options container.
     *
     * @param options
     *            options container
     * @param key
     *            string key
     *
     * @return the flag value
     */
    public static boolean isFlagSet(final Map<String, Object> options, final String key) {

        final Object v = options.get(key);

        // Only a Boolean true counts. The string "true" or any other type reads as false. The
        // options map itself must not be null.
        return v instanceof Boolean && (Boolean) v;
    }

    /** Do not allow instances of this class to be constructed. */
    private CaptureOptions() {}

    /**
     * Option keys for capture systems.
     *
     *
     */
    public static final class OptionKeys {

        /** Key for the Jitsi library. */
        public static final String JITSI_LIBRARY        = "jitsi.library";

        /** Key for a {@link java.lang.Runnable} run before the Jitsi system is created. */
        public static final String JITSI_COPY_DLL_RUNNABLE    = "jitsi.copyDllRunnable";

        /** Key for Linux Video4Linux2. */
        public static final String LINUX_USE_V4L2        = "linux.useVideo4Linux2";

        /** Boolean flag key for Mac OS X AVFoundation. */
        public static final String MAC_USE_AVFOUNDATION  = "mac.useAVFoundation";

        /** Key for Mac OS X QTKit. */
        public static final String MAC_USE_QTKIT         = "mac.useQTKit";

        /** Boolean flag key for Windows AviCap. */
        public static final String WINDOWS_USE_AVICAP    = "windows.useAviCap";

        /** Key for Windows DirectShow. */
        public static final String WINDOWS_USE_DIRECTSHOW = "windows.useDirectShow";

        /** Key for Windows Media Foundation. */
        public static final String WINDOWS_USE_MEDIA_FOUNDATION = "windows.useMediaFoundation";

        /** Boolean flag key for Windows Jitsi. */
        public static final String WINDOWS_USE_JITSI    = "windows.useJitsi";

        /** Key for screen capture. */
        public static final String SCREEN                       = "screen";

        /** Key for converting screen capture frames to YCbCr420. */
        public static final String SCREEN_CONVERT_TO_YCBCR420   = "screen.convertToYCbCr420";

        /** Key for screen capture region. */
        public static final String REGION                      = "region";

        /** Key for the parent component on Windows. */
        public static final String WINDOWS_PARENT_COMPONENT = "windows.parentComponent";

        /** Do not allow instances of this class to be constructed. */
        private OptionKeys() {}
    }
}
