/*
 * Wraps one AVFoundation capture device as a video device whose driver is the inner AvSession.
 * initialize lists the device's frame sizes once, then builds a capture session with the device as
 * input and a video data output. That output sends sample buffers to a delegate object on a global
 * dispatch queue. The delegate copies each frame's pixel bytes into shared buffers and rebuilds
 * the buffers, format and scaler whenever the buffer size changes. grabFrame reads those buffers
 * under the delegate's lock, reports timeouts and passes the bytes to FrameConverter, and a
 * frame-size operation changes the output settings and clears the buffers so the next callback
 * rebuilds them.
 */
package capture;

import com.quanoria.bridj.mac.core.av.AVCaptureConnection;
import com.quanoria.bridj.mac.core.av.AVCaptureDevice;
import com.quanoria.bridj.mac.core.av.AVCaptureDeviceFormat;
import com.quanoria.bridj.mac.core.av.AVCaptureDeviceInput;
import com.quanoria.bridj.mac.core.av.AVCaptureInput;
import com.quanoria.bridj.mac.core.av.AVCaptureOutput;
import com.quanoria.bridj.mac.core.av.AVCaptureSession;
import com.quanoria.bridj.mac.core.av.AVCaptureVideoDataOutput;
import com.quanoria.bridj.mac.core.ns.NSArray;
import com.quanoria.bridj.mac.core.ns.NSAutoreleasePool;
import com.quanoria.bridj.mac.core.ns.NSError;
import com.quanoria.bridj.mac.core.ns.NSMutableDictionary;
import com.quanoria.bridj.mac.core.ns.NSNumber;
import com.quanoria.bridj.mac.delegate.AVCaptureVideoDataOutputSampleBufferDelegate;
import com.quanoria.bridj.mac.lib.CoreFoundation;
import com.quanoria.bridj.mac.lib.CoreMedia;
import com.quanoria.bridj.mac.lib.CoreVideo;
import com.quanoria.bridj.mac.lib.Dispatch;

import java.util.Collection;
import java.util.Map;

import org.bridj.Pointer;
import org.bridj.objc.ObjCProxy;
import org.bridj.objc.Selector;

/**
 * Capture device based on AVFoundation.
 */
public final class AvCaptureDevice extends AbstractVideoDevice {

    /**
     * Builds the output settings from the requested width and height plus a fixed pixel format
     * code. initialize gives that same code to every listed format, so the output and the
     * advertised formats agree on pixel format.
     */
    private static Pointer<NSMutableDictionary> createVideoSettings(FrameFormat format) {
        final Pointer<NSMutableDictionary> videoSettings = NSMutableDictionary.dictionaryWithCapacity(4L);
        final NSMutableDictionary dictionary = videoSettings.get();
        dictionary.setObject(NSNumber.numberWithInt(format.width), CoreFoundation.createCFStringRef("Width"));
        dictionary.setObject(NSNumber.numberWithInt(format.height), CoreFoundation.createCFStringRef("Height"));
        // '2vuy' (packed 4:2:2 YCbCr):
        dictionary.setObject(NSNumber.numberWithInt(846624121), CoreFoundation.createCFStringRef("PixelFormatType"));
        return videoSettings;
    }

    public AvCaptureDevice(AVCaptureDevice device) {
        // Concatenating with "" turns each value returned by the device into a Java String through
        // string conversion.
        super(device.uniqueID().get() + "", device.localizedName().get() + "");
        setDriver(new AvSession(device));
    }

    /**
     * Owns the native session objects and the frame buffers, which are shared between the
     * dispatch-queue callback and grabFrame.
     */
    final class AvSession implements VideoDriver {

        private final AVCaptureDevice device;
        /**
         * Also serves as the lock. Its synchronized callback, grabFrame, close and AvFormatConfig
         * all lock on this instance.
         */
        private final SampleBufferDelegate delegate = new SampleBufferDelegate();

        // available formats:
        private volatile FrameFormat format = null;
        /**
         * Holds the requested size. The delegate replaces it with a copy that carries the pixel
         * format it observes.
         */
        private volatile FrameFormat targetFormat = null;
        private volatile FrameFormat[] formats = null;
        /**
         * Set by the delegate when the buffers are rebuilt. Cleared by close and by a frame-size
         * change.
         */
        private FrameScaler scaler = null;

        // runtime components:
        private NSAutoreleasePool pool = null;
        private AVCaptureSession session = null;
        /**
         * Out parameter that receives any NSError from creating the device input.
         */
        private Pointer<Pointer<NSError>> errorRef = null;
        private Pointer<AVCaptureDeviceInput> deviceInput = null;
        private Pointer<AVCaptureVideoDataOutput> videoOutput = null;

        // timeout handling:
        private volatile long lastFrameNanos = 0;
        /**
         * Counts the timeouts reported in a row. Each one raises the grabFrame threshold by one
         * second, and a delivered frame resets it to 0.
         */
        private int timeoutCount = 0;

        public AvSession(AVCaptureDevice device) {
            this.device = device;
        }

        @Override
        public void initialize(Map<String, Object> configuration) throws Exception {
            // Formats are enumerated once and cached until close clears them.
            if (formats == null) {
                final Collection<FrameFormat> formatSet = FrameConverter.newFrameFormatList();
                final NSArray deviceFormats = device.formats().get();
                final long size = deviceFormats.count();
                for (int i = 0; i < size; i++) {
                    final Pointer<AVCaptureDeviceFormat> deviceFormat = deviceFormats.objectAtIndex(i).as(AVCaptureDeviceFormat.class);
                    // The dimensions come back packed into one long, with the width in the low 32
                    // bits and the height in the high 32 bits. For example, 0x000001E0_00000280
                    // splits into width 640 and height 480.
                    final long dimensions = CoreMedia.CMVideoFormatDescriptionGetDimensions(deviceFormat.get().formatDescription());
                    final int width = (int) (dimensions & 0xFFFFFFFFL);
                    final int height = (int) ((dimensions >> 32) & 0xFFFFFFFFL);
                    // Every entry gets the same pixel format code that createVideoSettings uses,
                    // so the listed formats differ only in size.
                    formatSet.add(new FrameFormat(width, height, 846624121L));
                }
                formats = formatSet.toArray(new FrameFormat[formatSet.size()]);
            }

            // Created before the session's native objects. close drains it after stopping the
            // session.
            pool = NSAutoreleasePool.new_().get();
            session = AVCaptureSession.new_().get();
            errorRef = Pointer.allocatePointer(NSError.class);
            deviceInput = AVCaptureDeviceInput.deviceInputWithDevice(Pointer.pointerTo(device).as(AVCaptureDevice.class), errorRef);
            videoOutput = AVCaptureVideoDataOutput.new_();

            // install the delegate:
            targetFormat = readFrameSize(configuration);
            // Sample buffers arrive on a global dispatch queue, on a different thread than
            // grabFrame, hence the volatile fields and the lock on the delegate.
            videoOutput.get().setSampleBufferDelegate(Pointer.pointerTo(delegate).as(AVCaptureVideoDataOutputSampleBufferDelegate.class), Dispatch.dispatch_get_global_queue(0L, 0L));
            // Must follow readFrameSize, because the settings are derived from targetFormat.
            videoOutput.get().setVideoSettings(createVideoSettings(targetFormat));

            // A nonzero result means yes. If the input or output cannot be added, it is skipped
            // and the session still starts.
            if (session.canAddInput(deviceInput.as(AVCaptureInput.class)) != 0) {
                session.addInput(deviceInput.as(AVCaptureInput.class));
            }

            if (session.canAddOutput(videoOutput.as(AVCaptureOutput.class)) != 0) {
                session.addOutput(videoOutput.as(AVCaptureOutput.class));
            }

            session.startRunning();
            // Reset so the timeout check in grabFrame counts from the start of the session.
            lastFrameNanos = System.nanoTime();
            timeoutCount = 0;
        }

        @Override
        public FrameFormat[] getFrameSizes(Object... dependencies) {
            // Null before the first initialize and after close.
            return formats;
        }

        @Override
        public Operation createOperation(String name, Object... arguments) throws Exception {
            AvFormatConfig config = null;
            if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(name) || PropertyNames.FRAME_SIZE_AND_FORMAT.equalsIgnoreCase(name)) {
                // format stays null until the delegate has seen a first frame.
                final FrameFormat newFormat = createFrameSize(format, arguments);
                if (!newFormat.equals(format)) {
                    config = new AvFormatConfig(newFormat, arguments);
                }
            }
            return requireProperty(name, config);
        }

        /**
         * The delegate allocates these whenever the frame size changes. grabFrame reads them only
         * while holding the delegate's lock.
         */
        private volatile byte[] frameBytes = null;
        private volatile int[] pixels = null;
        private volatile Object[] frameArgs = null;
        private volatile byte[][] planes = null;
        private volatile byte[][] scaledPlanes = null;

        /**
         * Frames are converted with lastFrameNanos, the arrival time of the last sample buffer,
         * rather than with the passed timestamp.
         */
        public void grabFrame(long timestamp, ExtendedFrameListener listener) {
            // Gives the milliseconds since the last sample buffer. For example, with timeoutCount
            // 0 a gap of 2500 ms exceeds 1000, so a timeout is reported and the count becomes 1. A
            // call at 2600 ms exceeds 2000, so the count becomes 2. A call at 2700 ms does not
            // exceed 3000, so it goes on to the buffers.
            final int delta = (int) ((timestamp - lastFrameNanos) / 1000L / 1000L);
            if (delta > (timeoutCount + 1) * 1000) { // > timeoutCount + 1 seconds:
                timeoutCount++;
                listener.onVideoFrameTimeout(delta);
                return;
            }

            // The delegate holds the same lock while it replaces or fills the buffers.
            synchronized (delegate) {
                // check the image buffer:
                if (frameBytes == null) {
                    // Null until the first callback, and again after close or a frame-size change.
                    return;
                }

                // When onPacket returns false, the frame is not converted and timeoutCount is not
                // reset.
                if (!listener.onPacket((int) format.pixelFormat, frameBytes)) {
                    return;
                }

                // convert the current frame:
                FrameConverter.convertFrame(lastFrameNanos, format, frameBytes, pixels, frameArgs, planes, scaledPlanes, scaler, listener);
                timeoutCount = 0;
            }
        }

        @Override
        public void close() {
            // Stops the session before draining the pool. Clearing formats makes the next
            // initialize list the formats again.
            session.stopRunning();
            pool.drain();
            // Cleared under the lock so that a callback already in progress never sees a
            // half-cleared set of buffers.
            synchronized (delegate) {
                format = null;
                targetFormat = null;
                formats = null;
                scaler = null;
                frameBytes = null;
                pixels = null;
                frameArgs = null;
                planes = null;
            }
        }

        /**
         * A BridJ Objective-C proxy whose annotated method receives the output's sample buffers.
         */
        final class SampleBufferDelegate extends ObjCProxy {

            public SampleBufferDelegate() {
            }

            /**
             * The selector ties this method to the Objective-C delegate callback. Because the
             * method is synchronized, it locks the same instance as grabFrame.
             */
            @Selector("captureOutput:didOutputSampleBuffer:fromConnection:")
            public synchronized void captureOutput(Pointer<AVCaptureOutput> captureOutput, Pointer<?> sampleBufferPtr, Pointer<AVCaptureConnection> connection) {
                final SampleBuffer sampleBuffer = new SampleBuffer(sampleBufferPtr);
                // Updated on every callback before the copy, which keeps the grabFrame timeout
                // check from firing.
                lastFrameNanos = System.nanoTime();

                final PixelBuffer imageBuffer = CoreMedia.CMSampleBufferGetImageBuffer(sampleBuffer);
                // Retained here and released at the end of the callback, so the image buffer stays
                // valid while it is read.
                CoreFoundation.CFRetain(imageBuffer);
                final int bufferSize = CoreVideo.CVPixelBufferGetDataSize(imageBuffer).intValue();
                // Buffers are rebuilt only when none exist or the byte size has changed.
                if ((frameBytes == null) || (frameBytes.length != bufferSize)) {
                    // setup the local buffer again:
                    int width = CoreVideo.CVPixelBufferGetWidth(imageBuffer).intValue();
                    final int height = CoreVideo.CVPixelBufferGetHeight(imageBuffer).intValue();
                    final int pixelFormat = FrameConverter.mapPixelFormat(CoreVideo.CVPixelBufferGetPixelFormatType(imageBuffer));

                    // packed YUV formats: derive the width from the buffer size:
                    if (FrameConverter.isPackedYuv(pixelFormat)) {
                        // Packed YUV uses 2 bytes per pixel, and the result is rounded down to an
                        // even width. For example, a size of 615000 with height 480 gives 615000 /
                        // 960 = 640.
                        width = (bufferSize / (height * 2)) & ~1;
                    }

                    format = new FrameFormat(width, height, pixelFormat);
                    // Keeps the requested size but takes the pixel format the device actually
                    // delivers.
                    targetFormat = new FrameFormat(targetFormat.width, targetFormat.height, pixelFormat);
                    scaler = FrameConverter.newScaler(format, targetFormat);

                    pixels = new int[width * height];
                    frameBytes = new byte[bufferSize];
                    planes = FrameConverter.allocatePlanes(width, height, pixelFormat);
                    // Holds a reference to the same frameBytes and planes arrays, so converters
                    // see every later copy.
                    frameArgs = new Object[]{format.pixelFormat, frameBytes, planes};
                    scaledPlanes = FrameConverter.createScaledPlanes(planes, format, targetFormat);
                }

                // The base address is valid for reading only between the lock and unlock calls.
                CoreVideo.CVPixelBufferLockBaseAddress(imageBuffer, 0);
                final Pointer<?> base = CoreVideo.CVPixelBufferGetBaseAddress(imageBuffer);
                // Copies bufferSize bytes, starting at offset 0.
                base.getBytesAtOffset(0L, frameBytes, 0, frameBytes.length);
                CoreVideo.CVPixelBufferUnlockBaseAddress(imageBuffer, 0);
                CoreFoundation.CFRelease(imageBuffer);
            }

        }

        /**
         * Frame-size change for a running session.
         */
        final class AvFormatConfig extends FrameSizeOperation {

            public AvFormatConfig(FrameFormat format, Object... arguments) {
                super(format, arguments);
            }

            @Override
            public void apply() throws Exception {
                // The begin/commit pair applies the new output settings to the session as one
                // configuration change.
                session.beginConfiguration();
                videoOutput.get().setVideoSettings(createVideoSettings(frameSize));
                synchronized (delegate) {
                    targetFormat = frameSize;
                    scaler = null;
                    // Setting frameBytes to null makes grabFrame return early until the next
                    // callback rebuilds the buffers at the new size.
                    frameBytes = null;
                }
                session.commitConfiguration();
            }

        }

    }

}
