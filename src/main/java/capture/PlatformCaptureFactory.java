/*
 * Picks one CaptureSystem implementation from the host operating system and the option flags, then
 * configures it with the same options map before returning it. On Windows the order is AviCap,
 * then Media Foundation, then the Jitsi-keyed system; on macOS it depends on the OS version and
 * the AVFoundation flag; Linux always gets the V4L2 system. An unrecognized platform yields null,
 * and nothing is configured.
 */
package capture;

import com.quanoria.bridj.win.lib.MediaFoundationPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform video capture factory.
 *
 *
 */
public final class PlatformCaptureFactory {

    /**
     * Create capture system depending on current operation system.
     *
     * @param options
     *            capture options, may be null
     * @return created capture system, or null if the platform is not supported
     */
    public static CaptureSystem create(final Map<String, Object> options) {

        // A null map becomes a fresh empty map, so isFlagSet and configure never receive null, and
        // every flag then reads as false.
        Map<String, Object> cos = (options == null) ? new HashMap<String, Object>() : options;

        CaptureSystem cs = null;

        if (Platform.isWindows()) {

            // When its flag is true, AviCap wins over every other Windows choice, including
            // useJitsi.
            if (CaptureOptions.isFlagSet(cos, CaptureOptions.OptionKeys.WINDOWS_USE_AVICAP)) {

                cs = new AviCapSystem(CaptureOptions.OptionKeys.WINDOWS_USE_AVICAP);

            } else {

                // Media Foundation is tried only on non-legacy Windows with the Jitsi flag unset;
                // for example, useJitsi=true goes straight to createJitsiSource.
                if (!Platform.isWindowsLegacy()
                        && !CaptureOptions.isFlagSet(cos, CaptureOptions.OptionKeys.WINDOWS_USE_JITSI)) {

                    // A false startup result falls back to the Jitsi-keyed system instead of
                    // failing.
                    if (MediaFoundationPlatform.startup()) {
                        cs = new CameraSource2(CaptureOptions.OptionKeys.WINDOWS_USE_MEDIA_FOUNDATION);
                    } else {
                        cs = createJitsiSource(cos);
                    }

                } else {
                    cs = createJitsiSource(cos);
                }
            }

        } else if (Platform.isMac()) {

            // Before 10.7.0 the QTKit-keyed system is used whatever the AVFoundation flag says.
            if (Version.isBefore(Version.parse(System.getProperty("os.version")), new Version(10, 7, 0))) {

                cs = new CameraProvider(CaptureOptions.OptionKeys.MAC_USE_QTKIT);

            } else {

                if (CaptureOptions.isFlagSet(cos, CaptureOptions.OptionKeys.MAC_USE_AVFOUNDATION)) {
                    cs = new AvDeviceList(CaptureOptions.OptionKeys.MAC_USE_AVFOUNDATION);
                } else {
                    cs = new CameraProvider(CaptureOptions.OptionKeys.MAC_USE_QTKIT);
                }
            }

        } else if (Platform.isLinux()) {
            cs = new V4l2CaptureSystem(CaptureOptions.OptionKeys.LINUX_USE_V4L2);
        }

        // Guards the unsupported-platform case, where cs is still null.
        if (cs != null) {
            cs.configure(cos);
        }

        return cs;
    }

    /**
     * Runs the Runnable stored under JITSI_COPY_DLL_RUNNABLE, if there is one, before constructing
     * the system. A value of any other type is ignored, and an exception thrown by run propagates
     * out of create.
     */
    private static CaptureSystem createJitsiSource(final Map<String, Object> options) {

        final Object r = options.get(CaptureOptions.OptionKeys.JITSI_COPY_DLL_RUNNABLE);

        if (r instanceof Runnable) {
            ((Runnable)r).run();
        }

        return new JitsiCaptureSystem(CaptureOptions.OptionKeys.WINDOWS_USE_JITSI);
    }

    /** Do not allow instances of this class to be created. */
    private PlatformCaptureFactory() {
    }
}
