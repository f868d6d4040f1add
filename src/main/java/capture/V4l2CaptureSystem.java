/*
 * Lists capture devices by probing the nodes /dev/video0 to /dev/video15. Each node that opens is
 * queried for its capabilities, capture-capable ones are wrapped in DelegatingSource, and the
 * descriptor is closed again.
 */
package capture;

import com.quanoria.bridj.linux.lib.VideoForLinux;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bridj.BridJ;

/**
 * Video4Linux2 capture system. Sets the BridJ minimum log level to
 * {@link Level#SEVERE}.
 *
 */
public final class V4l2CaptureSystem extends BaseCaptureSystem implements CaptureSystem {

    public V4l2CaptureSystem(final String id) {
        super(id);

        BridJ.setMinLogLevel(Level.SEVERE);
    }

    public List<WebcamDriver> getDevices() {

        final List<WebcamDriver> devices = new ArrayList<>(16);

        // Only indices 0 to 15 are probed, so a node numbered 16 or higher is never listed.
        for (int i = 0; i < 16; ++i) {

            final String path = "/dev/video" + i;

            final int fd = VideoForLinux.open(path, 0);

            // A negative descriptor means the node could not be opened, and it is skipped.
            if (fd >= 0) {

                {
                    // query with the first request; fall back to the second one on failure

                    final DriverInfo d = new DriverInfo();

                    // When VIDIOC_QUERYCAP fails, GET_CAPABILITY is tried instead, and a set
                    // lowest capability bit then chooses LinuxV4lWindowDevice rather than the mmap
                    // device.
                    if (VideoForLinux.ioctl(fd, VideoRequests.VIDIOC_QUERYCAP, d) < 0) {

                        final V4l2FormatInfo r = new V4l2FormatInfo();

                        if (VideoForLinux.ioctl(fd, FormatIoctl.GET_CAPABILITY, r) >= 0) {
                            if ((r.capabilities & 1) != 0) {
                                devices.add(new DelegatingSource(new LinuxV4lWindowDevice(path, r)));
                            }
                        }

                    } else {

                        if ((d.capabilities & DriverInfo.CAP_VIDEO_CAPTURE) != 0) {
                            devices.add(new DelegatingSource(new LinuxV4lMmapDevice(path, d)));
                        }
                    }
                }

                // Closed whether or not a device was added; the wrappers are given the path and
                // the queried info, not this descriptor.
                VideoForLinux.close(fd);
            }
        }

        return devices;
    }
}
