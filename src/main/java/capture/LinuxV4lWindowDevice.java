/*
 * Drives a Video4Linux device through one read-only mapping of its capture memory. initialize
 * opens the device, reads each channel's description, sets a 320 by 240 window and reads the
 * picture attributes. It then queries the buffer layout and maps the buffer region only if a first
 * capture request succeeds. grabFrame issues a capture request for the next frame index, waits on
 * it with a sync request and advances currentIndex. A frame-size operation sets a new window and
 * reads the window state back into the session's window.
 */
package capture;

import com.quanoria.bridj.linux.lib.VideoForLinux;

import java.util.Map;

import org.bridj.Pointer;
import org.bridj.SizeT;

/**
 * Capture device based on direct framebuffer access.
 */
public final class LinuxV4lWindowDevice extends AbstractVideoDevice {

    public LinuxV4lWindowDevice(String id, V4l2FormatInfo device) {
        super(id, device.card.getCString());
        setDriver(new WindowSession(device));
    }

    public static int bufferSize(StructBuffer window, PictureAttributes picture) {
        // For example, 320 by 240 at a depth of 24 gives 320 × 240 × 24 / 8 = 230400 bytes.
        return window.width * window.height * picture.depth / 8;
    }

    class WindowSession implements VideoDriver {

        private int openFlags = 2; // O_RDWR
        private int fileDescriptor = -1;
        private final V4l2FormatInfo info;

        /**
         * One entry per channel, from 0 to info.channels - 1; ioctl results are not checked, so
         * entries may stay unfilled.
         */
        private FormatDescription[] descriptions = null;
        /**
         * The current window. FrameSizeOption writes the device's window state back into this same
         * object.
         */
        private StructBuffer window = null;
        private PictureAttributes pictureAttributes = null;
        /**
         * Stays null when the first capture request fails, and grabFrame does nothing while it is
         * null.
         */
        private IndexTable buffers = null;
        private Rect2 overlay = null;
        private Pointer<?> mapping = null;
        /**
         * -1 means no frame has completed yet. This also triggers the extra first capture in
         * grabFrame when there are several frames.
         */
        private int currentIndex = -1;

        public WindowSession(V4l2FormatInfo info) {
            this.info = info;
        }

        @Override
        public void initialize(Map<String, Object> configuration) throws Exception {
            fileDescriptor = VideoForLinux.open(getId(), openFlags);
            if (fileDescriptor == -1) {
                // At this point the message always shows -1.
                throw new Exception("Failed to open device: " + fileDescriptor);
            }

            // F_SETFD, FD_CLOEXEC
            VideoForLinux.fcntl(fileDescriptor, 2, 1);

            // enumerate the channels:
            this.descriptions = new FormatDescription[info.channels];
            for (int i = 0; i < descriptions.length; i++) {
                FormatDescription d = new FormatDescription();
                d.channel = i;
                VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_CHANNEL, d);

                descriptions[i] = d;
            }

            // set default window size:
            window = new StructBuffer();
            window.x = 0;
            window.y = 0;
            // The default window is 320 by 240.
            window.width = 320;
            window.height = 240;
            window.chromakey = 0;
            window.flags = 0;
            window.clips = null;
            window.clipcount = 0;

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

            // query the mmap buffers:
            buffers = new IndexTable();
            // Asks for one frame of the computed size. The query may overwrite size and frames.
            buffers.size = bufferSize(window, pictureAttributes);
            buffers.frames = 1;
            VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_MMAP_BUFFERS, buffers);

            // check whether capturing works:
            Rect2 capture = new Rect2();
            capture.width = window.width;
            capture.height = window.height;
            capture.format = 8;
            capture.frame = 0;

            // If this capture request fails, buffers is cleared, so grabFrame does nothing and no
            // mapping is made.
            status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.MMAP_CAPTURE, capture);
            if (status < 0) {
                buffers = null;
            } else {
                // read-only, shared mapping:
                mapping = VideoForLinux.mmap(Pointer.NULL, SizeT.valueOf(buffers.size), 1, 1, fileDescriptor, SizeT.valueOf(0L));
            }
        }

        @Override
        public FrameFormat[] getFrameSizes(Object... dependencies) {
            // Returns null rather than a list of sizes.
            return null;
        }

        @Override
        public Operation createOperation(String name, Object... arguments) throws Exception {
            FrameSizeOption frameSizeOption = null;
            if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(name)) {
                // The first two arguments must be Integers, namely width then height.
                frameSizeOption = new FrameSizeOption((Integer) arguments[0], (Integer) arguments[1]);
            }

            return requireProperty(name, frameSizeOption);
        }

        @Override
        public void grabFrame(long timestamp, ExtendedFrameListener listener) {
            // Buffer indices cycle 0 to frames - 1, wrapping back to 0.
            if (buffers != null) {
                // advance to next buffer:
                int index = currentIndex + 1;

                // set up the overlay on first use:
                if (overlay == null) {
                    overlay = new Rect2();
                }
                // Runs only before the first completed frame. If this capture fails, currentIndex
                // stays -1 and the next call tries again.
                if (buffers.frames > 1 && currentIndex < 0) {
                    overlay.format = pictureAttributes.palette;
                    overlay.frame = 1;
                    overlay.width = window.width;
                    overlay.height = window.height;

                    if (VideoForLinux.ioctl(fileDescriptor, FormatIoctl.MMAP_CAPTURE, overlay) < 0) {
                        return;
                    }
                }

                if (index >= buffers.frames) {
                    index = 0;
                }

                overlay.format = pictureAttributes.palette;
                overlay.frame = index;
                overlay.width = window.width;
                overlay.height = window.height;
                if (VideoForLinux.ioctl(fileDescriptor, FormatIoctl.MMAP_CAPTURE, overlay) < 0) {
                    return;
                }

                // Waits until the frame at index has been captured.
                if (VideoForLinux.ioctl(fileDescriptor, FormatIoctl.SYNC, Pointer.pointerToInt(index)) < 0) {
                    return;
                }

                // Advances only after both the capture and the sync succeed. Otherwise the next
                // call retries the same index.
                currentIndex = index;
            }
        }

        @Override
        public void close() {
            // mapping is set only when buffers is non-null, so buffers.size is available for the
            // unmap.
            if (mapping != null) {
                VideoForLinux.munmap(mapping, SizeT.valueOf(buffers.size));
                mapping = null;
            }

            VideoForLinux.close(fileDescriptor);
        }

        /**
         * Holds the width and height taken from the first two arguments.
         */
        private final class FrameSizeOption extends AbstractOperation implements Operation {

            private final int width;
            private final int height;

            public FrameSizeOption(Object... arguments) {
                super(PropertyNames.FRAME_SIZE, arguments);

                this.width = (Integer) arguments[0];
                this.height = (Integer) arguments[1];
            }

            /**
             * If the device rejects the window, apply throws and the session's window is left
             * unchanged. Otherwise GET_WINDOW reads the accepted values back into window, which
             * grabFrame uses for later capture requests.
             */
            @Override
            public void apply() throws Exception {
                StructBuffer w = new StructBuffer();
                w.x = 0;
                w.y = 0;
                w.width = width;
                w.height = height;
                w.chromakey = 0;
                w.flags = 0;
                w.clips = null;
                w.clipcount = 0;

                int status = VideoForLinux.ioctl(fileDescriptor, FormatIoctl.SET_WINDOW, w);
                if (status < 0) {
                    throw new Exception("Frame size " + width + "x" + height + " is not supported");
                }

                // read window state:
                VideoForLinux.ioctl(fileDescriptor, FormatIoctl.GET_WINDOW, window);
            }

        }

    }

}
