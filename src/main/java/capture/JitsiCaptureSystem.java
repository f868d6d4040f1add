/*
 * Wraps DirectShow capture devices from libjitsi's manager as devices. A driver connects, sets the
 * supported format nearest the wanted size, registers itself as the sample delegate and starts the
 * stream. Samples arrive on a DirectShow thread through SampleCB, are copied out of native memory
 * by libjitsi's package-private samplecopy, reached through reflection, and are then published.
 * grabFrame takes the latest frame and converts and scales it on the caller's thread. configure
 * can load the native library before the manager is first created.
 */
package capture;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bridj.Pointer;
import org.jitsi.impl.neomedia.jmfext.media.protocol.directshow.DSCaptureDevice;
import org.jitsi.impl.neomedia.jmfext.media.protocol.directshow.DSFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.directshow.DSManager;

/**
 * DirectShow capture through libjitsi's jndirectshow.
 */
public final class JitsiCaptureSystem extends BaseCaptureSystem {

    /**
     * Created on the first getDevices call and reused for every later call.
     */
    private DSManager manager = null;

    public JitsiCaptureSystem(String id) {
        super(id);
    }

    /**
     * Loads the native library named by the jitsi.library option when that file is there and not
     * empty.
     */
    @Override
    public void configure(Map<String, Object> options) {
        final Object library = options.get(CaptureOptions.OptionKeys.JITSI_LIBRARY);
        if (library != null) {
            final File file = new File(library.toString());
            if (file.isFile() && file.length() > 0) {
                // System.load needs an absolute path; a missing or empty file is skipped without
                // an error.
                System.load(file.getAbsolutePath());
            }
        }
    }

    public List<WebcamDriver> getDevices() {
        if (manager == null) {
            manager = new DSManager();
        }
        final List<WebcamDriver> devices = new ArrayList<WebcamDriver>();
        for (DSCaptureDevice device : manager.getCaptureDevices()) {
            devices.add(new JitsiDevice(device));
        }
        return devices;
    }

    /**
     * DirectShow RGB subtypes are not FourCCs; their bytes run B, G, R(, X).
     */
    static long fourCCOf(int pixelFormat) {
        // For example, RGB24 maps to FOURCC_BGR3; any other value is taken as a FourCC, masked to
        // stay unsigned.
        if (pixelFormat == DSFormat.RGB24) {
            return FourCC.FOURCC_BGR3;
        }
        if (pixelFormat == DSFormat.RGB32 || pixelFormat == DSFormat.ARGB32) {
            return FourCC.FOURCC_BGR4;
        }
        return pixelFormat & 0xFFFFFFFFL;
    }

    final class JitsiDevice extends AbstractVideoDevice {
        JitsiDevice(DSCaptureDevice device) {
            super(device.getName(), device.getName());
            setDriver(new DirectShowDriver(device));
        }

        final class DirectShowDriver implements VideoDriver, DSCaptureDevice.ISampleGrabberCB {
            private final DSCaptureDevice device;
            /**
             * Looked up once per driver; a missing method makes construction fail with
             * IllegalStateException.
             */
            private final Method sampleCopy;
            /**
             * Grows only and is reused between samples; used only inside SampleCB.
             */
            private Pointer<Byte> sampleBuffer = null;
            private FrameFormat format = null;
            private FrameScaler scaler = null;
            private int[] pixels = null;
            private byte[][] planes = null;
            private byte[][] scaledPlanes = null;

            DirectShowDriver(DSCaptureDevice device) {
                this.device = device;
                try {
                    // samplecopy(source, sample, destination, length) is package-private; it is
                    // how libjitsi's own stream copies a grabbed sample
                    sampleCopy = DSCaptureDevice.class.getDeclaredMethod("samplecopy", long.class, long.class, long.class, int.class);
                    sampleCopy.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void initialize(Map<String, Object> props) throws Exception {
                device.connect();
                // The format is set before the delegate is registered and the stream started, so
                // the first sample finds the format and buffers ready.
                setFrameSize(readFrameSize(props));
                device.setDelegate(this);
                device.start();
            }

            /**
             * Sets the supported format closest to the wanted size and scales it to that size.
             */
            private void setFrameSize(FrameFormat wanted) throws Exception {
                // Distance is the area difference plus the width difference: wanting 640x480, a
                // 640x360 format scores 76800 and an 800x600 one 172960, so 640x360 is chosen.
                format = FrameConverter.closestFormat(wanted, getFrameSizes());
                // payload is the DSFormat stored by getFrameSizes; a negative result is reported
                // as failure.
                final int result = device.setFormat((DSFormat) format.payload);
                if (result < 0) {
                    throw new Exception("DirectShow setFormat " + format.payload + " failed: 0x" + Integer.toHexString(result));
                }
                // Keeps the wanted size but the pixel format actually delivered.
                final FrameFormat target = new FrameFormat(wanted.width, wanted.height, format.pixelFormat);
                scaler = FrameConverter.newScaler(format, target);
                pixels = new int[format.width * format.height];
                planes = FrameConverter.allocatePlanes(format.width, format.height, (int) format.pixelFormat);
                scaledPlanes = FrameConverter.createScaledPlanes(planes, format, target);
            }

            @Override
            public FrameFormat[] getFrameSizes(Object... args) {
                // Queries the device on every call and keeps each DSFormat as payload for
                // setFrameSize.
                final DSFormat[] supported = device.getSupportedFormats();
                final FrameFormat[] formats = new FrameFormat[supported.length];
                for (int i = 0; i < supported.length; i++) {
                    formats[i] = new FrameFormat(supported[i].getWidth(), supported[i].getHeight(), fourCCOf(supported[i].getPixelFormat()));
                    formats[i].payload = supported[i];
                }
                return formats;
            }

            @Override
            public Operation createOperation(String name, Object... args) throws Exception {
                FrameSizeOperation operation = null;
                if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(name) || PropertyNames.FRAME_SIZE_AND_FORMAT.equalsIgnoreCase(name)) {
                    operation = new FrameSizeOperation(createFrameSize(format, args), args) {
                        @Override
                        public void apply() throws Exception {
                            // The stream is stopped while the format and buffers are replaced; if
                            // setFrameSize throws, the device stays stopped.
                            device.stop();
                            setFrameSize(frameSize);
                            device.start();
                        }
                    };
                }
                return requireProperty(name, operation);
            }

            /**
             * Called on a DirectShow thread for each sample.
             */
            @Override
            public void SampleCB(long source, long sample, int length) {
                // Reallocated only when a sample is larger than the current buffer.
                if ((sampleBuffer == null) || (sampleBuffer.getValidBytes() < length)) {
                    sampleBuffer = Pointer.allocateBytes(length);
                }
                try {
                    // Static call with source, sample, destination address and length; its result
                    // is the number of bytes copied, and zero or less publishes nothing.
                    final int copied = (Integer) sampleCopy.invoke(null, source, sample, sampleBuffer.getPeer(), length);
                    if (copied > 0) {
                        // getBytes copies into a new Java array, so the native buffer can be
                        // overwritten by the next sample.
                        publishFrame(sampleBuffer.getBytes(copied));
                    }
                } catch (ReflectiveOperationException e) {
                    // the sample is dropped
                }
            }

            @Override
            public void grabFrame(long timestamp, ExtendedFrameListener listener) {
                final byte[] data = takeFrame();
                // Conversion uses the format, scaler and planes current at the time of the call.
                FrameConverter.convertFrame(timestamp, format, data, pixels, new Object[] { format.pixelFormat, data, planes },
                        planes, scaledPlanes, scaler, listener);
            }

            @Override
            public void close() {
                // The reverse of initialize: the stream stops before the delegate is removed and
                // the device disconnected.
                device.stop();
                device.setDelegate(null);
                device.disconnect();
            }
        }
    }
}
