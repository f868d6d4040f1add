package capture;

import com.quanoria.bridj.linux.lib.VideoForLinux;

import java.util.Map;

import org.bridj.Pointer;
import org.bridj.SizeT;

/**
 * Capture device based on direct framebuffer access.
 */
public final class LinuxV4lWindowDevice extends AbstractVideoDevice {

    /**
     * The display name comes from the card field of the device info.
     */
    public LinuxV4lWindowDevice(String id, V4l2FormatInfo device) {
        super(id, device.card.getCString());
        setDriver(new WindowSession(device));
    }

    /**
     * Bytes for one window: width times height times bits per pixel over 8; for example 320 x 240
     * at 16 bits gives 153600.
     */
    public static int bufferSize(StructBuffer window, PictureAttributes picture) {
        return window.memory * window.length * picture.x / 8;
    }

    class WindowSession implements VideoDriver {

        private int openFlags = 2; // O_RDWR
        private int fileDescriptor = -1;
        private final V4l2FormatInfo info;

        /**
         * One entry per format index, from 0 to info.count - 1; ioctl results are not checked, so
         * entries may stay unfilled.
         */
        private FormatDescription[] descriptions = null;
        private StructBuffer window = null;
        private PictureAttributes pictureAttributes = null;
        private IndexTable buffers = null;
        private Rect2 overlay = null;
        private Pointer<?> mapping = null;
        private int currentIndex = -1;

        public WindowSession(V4l2FormatInfo info) {
            this.info = info;
        }

        @Override
        public void initialize(Map<String, Object> configuration) throws Exception {
            fileDescriptor = VideoForLinux.open(getId(), openFlags);
            if (fileDescriptor == -1) {
                throw new Exception("Failed to open device: " + fileDescriptor);
            }

            // F_SETFD, FD_CLOEXEC
            VideoForLinux.fcntl(fileDescriptor, 2, 1);

            // discover supported formats:
            this.descriptions = new FormatDescription[info.count];
            for (int i = 0; i < descriptions.length; i++) {
                FormatDescription d = new FormatDescription();
                d.index = i;
                VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_CHANNEL, d);

                descriptions[i] = d;
            }

            // set default window size:
            window = new StructBuffer();
            window.index = 0;
            window.type = 0;
            // The default window is 320 by 240, memory holding the width and length the height.
            window.memory = 320;
            window.length = 240;
            window.offset = 0;
            window.flags = 0;
            window.pointer = null;
            window.count = 0;

            int status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.SET_WINDOW, window);
            if (status < 0) {
                throw new Exception("Failed to set default window attributes: " + status);
            }

            // retrieve picture attributes:
            pictureAttributes = new PictureAttributes();
            status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_PICTURE, pictureAttributes);
            if (status < 0) {
                throw new Exception("Failed to retrieve picture attributes: " + status);
            }

            // set framebuffer details:
            buffers = new IndexTable();
            // A single frame of the default window size, computed by bufferSize.
            buffers.rows = bufferSize(window, pictureAttributes);
            buffers.columns = 1;
            VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_MMAP_BUFFERS, buffers);

            // check whether cropping works:
            Rect2 crop = new Rect2();
            crop.width = window.memory;
            crop.y = window.length;
            crop.height = 8;
            crop.x = 0;

            // If this crop request fails, buffers is cleared, so onFrame does nothing and no
            // mapping is made.
            status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.MMAP_CAPTURE, crop);
            if (status < 0) {
                buffers = null;
            } else {
                // read-only, shared mapping:
                mapping = VideoForLinux.mmap(Pointer.NULL, SizeT.valueOf(buffers.rows), 1, 1, fileDescriptor, SizeT.valueOf(0L));
            }
        }

        @Override
        public FrameFormat[] getFrameSizes(Object... dependencies) {
            // This session reports no format list; callers get null.
            return null;
        }

        @Override
        public Operation createOperation(String name, Object... arguments) throws Exception {
            FrameSizeOption frameSizeOption = null;
            if ("frameSize".equalsIgnoreCase(name)) {
                // Both arguments must be Integer values, or the cast throws.
                frameSizeOption = new FrameSizeOption((Integer) arguments[0], (Integer) arguments[1]);
            }

            return requireProperty(name, frameSizeOption);
        }

        @Override
        public void grabFrame(long timestamp, ExtendedFrameListener listener) {
            // Buffer indices cycle 0 to columns - 1, wrapping back to 0.
            if (buffers != null) {
                // advance to next buffer:
                int index = currentIndex + 1;

                // set up the overlay on first use:
                if (overlay == null) {
                    overlay = new Rect2();
                }
                if (buffers.columns > 1 && currentIndex < 0) {
                    overlay.height = pictureAttributes.y;
                    overlay.x = 1;
                    overlay.width = window.memory;
                    overlay.y = window.length;

                    if (VideoForLinux.ioctl(fileDescriptor, FormatIoctl.MMAP_CAPTURE, overlay) < 0) {
                        return;
                    }
                }

                if (index >= buffers.columns) {
                    index = 0;
                }

                overlay.height = pictureAttributes.y;
                overlay.x = index;
                overlay.width = window.memory;
                overlay.y = window.length;
                if (VideoForLinux.ioctl(fileDescriptor, FormatIoctl.MMAP_CAPTURE, overlay) < 0) {
                    return;
                }

                if (VideoForLinux.ioctl(fileDescriptor, FormatIoctl.SYNC, Pointer.pointerToInt(index)) < 0) {
                    return;
                }

                currentIndex = index;
            }
        }

        @Override
        public void close() {
            if (mapping != null) {
                VideoForLinux.munmap(mapping, SizeT.valueOf(buffers.rows));
                mapping = null;
            }

            VideoForLinux.close(fileDescriptor);
        }

        private final class FrameSizeOption extends AbstractOperation implements Operation {

            private final int width;
            private final int height;

            public FrameSizeOption(Object... arguments) {
                super("frameSize", arguments);

                // Takes width and height from the first two arguments; fewer than two throw.
                this.width = (Integer) arguments[0];
                this.height = (Integer) arguments[1];
            }

            @Override
            public void onStart() throws Exception {
                StructBuffer w = new StructBuffer();
                w.index = 0;
                w.type = 0;
                w.memory = width;
                w.length = height;
                w.offset = 0;
                w.flags = 0;
                w.pointer = null;
                w.count = 0;

                int status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.SET_WINDOW, w);
                if (status < 0) {
                    throw new Exception("Frame size " + width + "x" + height + " is not supported");
                }

                // read window state:
                status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_WINDOW, window);
            }

        }

    }

}
