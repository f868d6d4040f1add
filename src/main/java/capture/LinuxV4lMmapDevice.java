/*
 * Drives a Video4Linux device through memory-mapped streaming buffers. initialize opens the device
 * node named by the id and lists up to 16 pixel formats. It then applies the frame size through
 * V4lFormatConfig, which sets the format, maps four buffers and records the format, and finally
 * starts streaming. Each grabFrame dequeues one buffer, copies it into a reused byte array,
 * requeues it, converts the bytes and forwards the frame, scaled to the requested size when the
 * device chose another. Frame-size operations are wrapped in V4lRunningStream, which closes and
 * reopens the device around the format change and then restarts streaming.
 */
package capture;

import com.quanoria.bridj.linux.lib.VideoForLinux;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bridj.NativeObject;
import org.bridj.Pointer;
import org.bridj.SizeT;

/**
 * Capture device based on memory-mapped buffers.
 */
public final class LinuxV4lMmapDevice extends AbstractVideoDevice {

    /**
     * Turns a negative ioctl status into an exception. Zero and positive values pass.
     */
    private static void checkStatus(int status) throws Exception {
        if (status < 0) {
            throw new Exception("Failed to initialize device");
        }
    }

    /**
     * One session per device: initialize opens and configures the file descriptor, grabFrame pulls
     * one mapped buffer per call, close releases buffers and closes the descriptor.
     */
    final class MmapSession implements VideoDriver {

        private final DriverInfo device;

        // available formats:
        private FrameFormat format = null;
        /**
         * The requested size combined with the device's pixel format. grabFrame scales to it, and
         * createOperation compares new sizes against it.
         */
        private FrameFormat defaultFormat = null;
        private FrameFormat[] formats = new FrameFormat[0];
        private FrameScaler scaler = null;
        /**
         * Passed to open as the flags both in initialize and whenever a running stream is reopened.
         */
        private int ioMode = 2; // O_RDWR
        /**
         * Set to -1 until initialize or V4lRunningStream opens the device.
         */
        private int fileDescriptor = -1;
        /**
         * Filled by initialize; pickPixelFormat reads the pixelFormat field of each entry.
         */
        private List<Input> frameInfos = null;
        /**
         * Replaced by a fresh set on every format apply.
         */
        private MmapBuffers buffers = null;
        /**
         * pixels and planes are allocated on the first grab after a release, because
         * MmapBuffers.release clears planes.
         */
        private int[] pixels = null;
        private byte[][] planes = null;

        public MmapSession(DriverInfo device) {
            this.device = device;
            this.buffers = new MmapBuffers();
        }

        @Override
        public void initialize(Map<String, Object> configuration) throws Exception {
            // A -1 result means open failed and initialize ends here, before any ioctl runs on the
            // descriptor.
            fileDescriptor = VideoForLinux.open(getId(), ioMode);
            if (fileDescriptor == -1) {
                throw new Exception("Failed to open device");
            }

            // F_SETFD, FD_CLOEXEC
            VideoForLinux.fcntl(fileDescriptor, 2, 1);

            // check all input and formats:
            frameInfos = new ArrayList<Input>(16);
            // Lists at most 16 formats. The first index the driver rejects ends the list.
            for (int i = 0; i < 16; i++) {
                final Input in = new Input();
                in.index = i;
                in.type = 1;

                if (VideoForLinux.ioctl(fileDescriptor, VideoRequests.VIDIOC_ENUM_FMT, in) < 0) {
                    break;
                }

                frameInfos.add(in);
            }

            // Format and buffers must be in place before the stream request below, since grabFrame
            // reads format and buffers.
            new V4lFormatConfig(readFrameSize(configuration)).apply();
            // Streaming starts only after the format and buffers exist. A failure throws.
            checkStatus(VideoForLinux.ioctl(fileDescriptor, VideoRequests.VIDIOC_STREAMON, Pointer.pointerToInt(1)));
        }

        @Override
        public FrameFormat[] getFrameSizes(Object... dependencies) {
            return formats;
        }

        @Override
        public Operation createOperation(String name, Object... arguments) throws Exception {
            V4lFormatConfig formatSelector = null;
            if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(name)) {
                final FrameFormat newFormat = createFrameSize(format, arguments);
                // Compares against defaultFormat, the size last requested, rather than against the
                // size the device chose.
                if (!defaultFormat.equals(newFormat)) {
                    formatSelector = new V4lFormatConfig(newFormat, arguments);
                }
            }

            return new V4lRunningStream(requireProperty(name, formatSelector));
        }

        @Override
        public void grabFrame(long timestamp, ExtendedFrameListener listener) {
            // Null when the dequeue ioctl fails. Nothing is delivered in that case.
            final byte[] bytes = buffers.dequeueFrame();
            if (bytes == null) {
                return;
            }

            // When onPacket returns false, the raw bytes are not converted.
            if (!listener.onPacket((int) format.pixelFormat, bytes)) {
                return;
            }

            // create planes and pixels if needed:
            if (planes == null) {
                // Sized from the current format. They stay in place until release clears planes.
                pixels = new int[format.width * format.height];
                planes = FrameConverter.allocatePlanes(format.width, format.height, (int) format.pixelFormat);
            }

            // convert the image:
            final RawFrame frame = new RawFrame(timestamp, format.width, format.height, pixels, new Object[]{(int) format.pixelFormat, bytes, planes});
            // The RawFrame wraps pixels and planes, which the conversion step fills.
            FrameConverter.convertFrame(frame, bytes, format.pixelFormat, planes);

            // forward the image:
            if (format.equals(defaultFormat)) {
                // The device delivered the requested size, so the frame is forwarded without
                // scaling.
                listener.onVideoFrame(frame);
            } else {
                if (scaler == null) {
                    // Built lazily from the first frame's size, and reset to null by each format
                    // apply. For example, a 640 by 480 device frame with a 320 by 240 request is
                    // scaled down by half in each direction.
                    scaler = new FrameScaler(frame.width, frame.height, defaultFormat.width, defaultFormat.height);
                }
                listener.onVideoFrame(scaler.scale(frame));
            }
        }

        @Override
        public void close() {
            // Stops streaming, releases the mapped buffers and closes the descriptor. The ioctl
            // and close results are not checked.
            VideoForLinux.ioctl(fileDescriptor, VideoRequests.VIDIOC_STREAMOFF, Pointer.pointerToInt(1));

            if (buffers != null) {
                buffers.release();
            }

            VideoForLinux.close(fileDescriptor);
        }

        /**
         * Returns the first listed format outside the JPEG family. For example, the list [MJPG, X]
         * gives X. If every entry is in the JPEG family, the first entry is returned, and an empty
         * list gives 0.
         */
        private int pickPixelFormat() {
            final int size = frameInfos.size();
            for (int i = 0; i < size; i++) {
                final Input info = frameInfos.get(i);
                final int pixelFormat = info.pixelFormat;
                // skip the JPEG, MJPG and PJPG formats:
                if (pixelFormat != FourCC.FOURCC_JPEG
                        && pixelFormat != FourCC.FOURCC_MJPG
                        && pixelFormat != FourCC.FOURCC_PJPG) {
                    return pixelFormat;
                }
            }

            return (size == 0) ? 0 : frameInfos.get(0).pixelFormat;
        }

        /**
         * Logs a negative status along with errno and returns the status unchanged, leaving each
         * caller to decide how to react.
         */
        private <T extends NativeObject> int ioctlChecked(int request, T t) {
            final int status = VideoForLinux.ioctl(fileDescriptor, request, t);

            if (status < 0) {
                System.out.println("ioctl negative status: errno=" + VideoForLinux.errno() + ", request=" + request + ", t=" + t);
            }

            return status;
        }

        final class MmapBuffers {

            /**
             * Pairs the driver's buffer description with its mapped memory, so the same info can
             * be requeued and unmapped later.
             */
            final class MappedBuffer {

                public final Buffer info;
                public final Pointer<?> mapping;

                public MappedBuffer(Buffer info, Pointer<?> buf) {
                    this.info = info;
                    this.mapping = buf;
                }

            }

            /**
             * Indexed by the driver's buffer index. An entry stays null when QUERYBUF failed for
             * it.
             */
            private MappedBuffer[] mappedBuffers;
            /**
             * A reused destination array that only grows, never shrinks.
             */
            private byte[] bytes = null;

            public void allocate(int requestedNum) {
                final BufferRequest requestBufs = new BufferRequest();
                requestBufs.count = requestedNum;
                requestBufs.type = 1;
                requestBufs.memory = 1;
                ioctlChecked(VideoRequests.VIDIOC_REQBUFS, requestBufs);

                // Sized from the count after REQBUFS, because the driver writes back how many
                // buffers it actually granted.
                mappedBuffers = new MappedBuffer[requestBufs.count];

                for (int n = 0; n < mappedBuffers.length; n++) {
                    final Buffer info = new Buffer();
                    info.index = n;
                    info.type = 1;
                    info.memory = 1;

                    if (ioctlChecked(VideoRequests.VIDIOC_QUERYBUF, info) < 0) {
                        continue;
                    }

                    // read/write, shared mapping:
                    final Pointer<?> ptr = VideoForLinux.mmap(Pointer.NULL, SizeT.valueOf(info.length), 3, 1, fileDescriptor, info.offsetUnion);
                    mappedBuffers[n] = new MappedBuffer(info, ptr);
                    // Each mapped buffer is queued so the driver can fill it.
                    ioctlChecked(VideoRequests.VIDIOC_QBUF, info);
                }
            }

            /**
             * Copies bytesused bytes of one dequeued buffer and requeues it at once. The returned
             * array is shared and may be longer than the frame, so its contents are valid only
             * until the next call.
             */
            public byte[] dequeueFrame() {
                final Buffer info = new Buffer();
                info.type = 1;
                info.memory = 1;

                if (ioctlChecked(VideoRequests.VIDIOC_DQBUF, info) < 0) {
                    return null;
                }

                if (bytes == null || bytes.length < info.length) {
                    bytes = new byte[info.length];
                }

                final MappedBuffer mappedBuffer = mappedBuffers[info.index];
                // Uses the index the driver reports to pick the matching mapping.
                mappedBuffer.mapping.getBytesAtOffset(0L, bytes, 0, info.bytesused);
                ioctlChecked(VideoRequests.VIDIOC_QBUF, mappedBuffer.info);

                return bytes;
            }

            /**
             * Drains every queued buffer, unmaps each mapped entry, then drops the array. A second
             * call returns at once.
             */
            public void release() {
                if (mappedBuffers == null) {
                    return;
                }

                // unqueue all queued buffers
                while (VideoForLinux.ioctl(fileDescriptor, VideoRequests.VIDIOC_DQBUF, new Buffer()) == 0) {
                    ;
                }

                // unmap buffer memory
                for (MappedBuffer mappedBuffer : mappedBuffers) {
                    if (mappedBuffer != null) {
                        VideoForLinux.munmap(mappedBuffer.mapping, SizeT.valueOf(mappedBuffer.info.length));
                    }
                }
                // Clearing planes makes grabFrame allocate pixels and planes again for the new
                // format.
                mappedBuffers = null;

                // free pool
                planes = null;
            }

        }

        private final class V4lFormatConfig extends FrameSizeOperation {

            public V4lFormatConfig(FrameFormat format, Object... arguments) {
                super(format, arguments);
            }

            @Override
            public void apply() throws Exception {
                // read the current format:
                final Format2 fmt = new Format2();
                fmt.type = 1;
                // Reads the current settings first, so fields not set below keep the driver's
                // values.
                ioctlChecked(VideoRequests.VIDIOC_G_FMT, fmt);

                // set the framesize and pixels format:
                fmt.payload.pix.width = frameSize.width;
                fmt.payload.pix.height = frameSize.height;
                fmt.payload.pix.pixelFormat = pickPixelFormat();
                // For example, 16 bits per pixel at width 640 gives 1280 bytes per line, and a
                // height of 480 then gives 614400 bytes.
                fmt.payload.pix.bytesPerLine = FourCC.getBitsPerPixel(fmt.payload.pix.pixelFormat) * frameSize.width / 8;
                fmt.payload.pix.sizeImage = fmt.payload.pix.bytesPerLine * frameSize.height;

                // Only logged on failure, so apply goes on with whatever format the driver kept.
                ioctlChecked(VideoRequests.VIDIOC_TRY_FMT, fmt);
                ioctlChecked(VideoRequests.VIDIOC_S_FMT, fmt);

                // read back the format in use:
                ioctlChecked(VideoRequests.VIDIOC_G_FMT, fmt);

                // Allocated only after the format is read back, so the buffer sizes match the
                // format in use. format itself is taken from the read-back values, which may
                // differ from the request.
                buffers = new MmapBuffers();
                buffers.allocate(4);

                // remember format:
                format = new FrameFormat(fmt.payload.pix.width, fmt.payload.pix.height, fmt.payload.pix.pixelFormat);
                // defaultFormat keeps the requested size, so grabFrame scales frames of any other
                // size to it.
                defaultFormat = new FrameFormat(frameSize.width, frameSize.height, format.pixelFormat);
                // Forces grabFrame to build a scaler for the new sizes.
                scaler = null;
            }

        }

        /**
         * Wraps an operation so that it runs on a freshly opened, stopped device.
         */
        private final class V4lRunningStream implements Operation {

            private final Operation delegate;

            public V4lRunningStream(Operation delegate) {
                this.delegate = delegate;
            }

            @Override
            public String getName() {
                return delegate.getName();
            }

            @Override
            public Object[] getArguments() {
                return delegate.getArguments();
            }

            @Override
            public void apply() throws Exception {
                // close closes the old descriptor; a new one is opened before the delegate applies
                // the format.
                close();
                // If the reopen fails, the method throws before the delegate runs and the stream
                // is not restarted.
                fileDescriptor = VideoForLinux.open(getId(), ioMode);
                if (fileDescriptor == -1) {
                    throw new Exception("Failed to open device");
                }

                // STREAMON sits in finally, so the stream restarts even when the delegate throws.
                // Its result is not checked.
                try {
                    delegate.apply();
                } finally {
                    // restart the stream:
                    VideoForLinux.ioctl(fileDescriptor, VideoRequests.VIDIOC_STREAMON, Pointer.pointerToInt(1));
                }
            }

        }

    }

    public LinuxV4lMmapDevice(String id, DriverInfo device) {
        // The display name is the C string from the device's card field.
        super(id, device.card.getCString());
        setDriver(new MmapSession(device));
    }

}
