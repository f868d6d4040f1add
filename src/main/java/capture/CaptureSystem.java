package capture;

import java.util.List;
import java.util.Map;

/**
 * Capture system interface.
 *
 */
public interface CaptureSystem {

    /**
     * Return system identifier.
     *
     * @return system identifier
     */
    String getId();

    /**
     * Configure capture system.
     *
     * @param options
     *            capture options
     */
    void configure(Map<String, Object> options);

    /**
     * Return all devices available in system.
     *
     * @return list of system devices
     */
    List<WebcamDriver> getDevices();
}
