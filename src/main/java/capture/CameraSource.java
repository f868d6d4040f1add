/*
 * Exposes one QuickTime capture device as a video source whose frames arrive by callback and are
 * pulled by polling. CameraStream owns the native session, input and output. initialize opens the
 * device, attaches the input and output, asks the output for the requested frame size and starts
 * the session. On the capture thread, SampleBufferDelegate copies each frame into shared buffers
 * and reallocates them when the frame length changes. grabFrame, called from elsewhere, reads
 * those buffers under the delegate's lock and hands them to FrameConverter. FormatSwitch and close
 * both clear the buffers under that same lock, so grabFrame then skips frames until a new one is
 * captured.
 */
package capture;

import com.quanoria.bridj.mac.core.ns.NSArray;
import com.quanoria.bridj.mac.core.ns.NSAutoreleasePool;
import com.quanoria.bridj.mac.core.ns.NSData;
import com.quanoria.bridj.mac.core.ns.NSError;
import com.quanoria.bridj.mac.core.ns.NSMutableDictionary;
import com.quanoria.bridj.mac.core.ns.NSNumber;
import com.quanoria.bridj.mac.core.qt.QTCaptureConnection;
import com.quanoria.bridj.mac.core.qt.QTCaptureDecompressedVideoOutput;
import com.quanoria.bridj.mac.core.qt.QTCaptureDevice;
import com.quanoria.bridj.mac.core.qt.QTCaptureDeviceInput;
import com.quanoria.bridj.mac.core.qt.QTCaptureInput;
import com.quanoria.bridj.mac.core.qt.QTCaptureOutput;
import com.quanoria.bridj.mac.core.qt.QTCaptureSession;
import com.quanoria.bridj.mac.core.qt.QTFormatDescription;
import com.quanoria.bridj.mac.core.qt.QTSampleBuffer;
import com.quanoria.bridj.mac.delegate.QTCaptureDecompressedVideoOutputDelegate;
import com.quanoria.bridj.mac.lib.CoreFoundation;

import capture.WebcamDriver.ExtendedFrameListener;
import capture.WebcamDriver.FrameFormat;

import java.util.Collection;
import java.util.Map;

import org.bridj.Pointer;
import org.bridj.objc.ObjCProxy;
import org.bridj.objc.Selector;

public final class CameraSource extends AbstractVideoDevice {

  public CameraSource(QTCaptureDevice device) {
    // The device's unique ID becomes the id and its localized display name becomes the name;
    // concatenating with "" turns each native value into a Java String.
    super("" + device.uniqueID().get(), "" + device.localizedDisplayName().get());
    setDriver(new CameraStream(device));
  }

  final class CameraStream implements VideoDriver {

    private final QTCaptureDevice device;
    /**
     * Read once from the device's format descriptions when the stream is built; getFrameSizes
     * returns this same array every time.
     */
    private final FrameFormat[] formats;

    private final SampleBufferDelegate delegate = new SampleBufferDelegate();
    
    /**
     * Stays null until the first frame callback, which sets it from the frame's own format
     * description.
     */
    private FrameFormat currentFormat = null;
    private NSAutoreleasePool pool = null;
    private QTCaptureSession session = null;
    private Pointer<Pointer<NSError>> error = null;
    private Pointer<QTCaptureDeviceInput> input = null;
    private Pointer<QTCaptureDecompressedVideoOutput> output = null;
    
    private volatile byte[] frameBytes = null;
    private volatile int[] pixels = null;
    private volatile Object[] frameArgs = null;
    private volatile byte[][] planeBuffers = null;
    private volatile byte[][] outputBuffers = null;
    
    /**
     * Set in initialize and again on every frame callback; grabFrame measures the timeout against
     * it.
     */
    private volatile long lastFrameNanos = 0;
    /**
     * Counts the one-second timeouts reported since the last delivered frame.
     */
    private int secondsSent = 0;

    public CameraStream(QTCaptureDevice device) {
      this.device = device;
      this.formats = formatsOf(device.formatDescriptions().get());
    }

    public void initialize(Map<String, Object> metadata) throws Exception {
      pool = NSAutoreleasePool.new_().get();
      session = QTCaptureSession.new_().get();

      // This one error slot is passed to open, addInput and addOutput.
      error = Pointer.allocatePointer(NSError.class);

      // Open device
      if (device.open(error) == 0) {
        throw new Exception("Failed to open device");
      }

      // Set input
      input = QTCaptureDeviceInput.deviceInputWithDevice(
          Pointer.pointerTo(device).as(QTCaptureDevice.class));
      // Set output
      output = QTCaptureDecompressedVideoOutput.new_();
      output.get().setDelegate(Pointer.pointerTo(delegate).as(
          QTCaptureDecompressedVideoOutputDelegate.class));
      
      // When either attach step fails, the device opened above is closed before the exception is
      // thrown.
      if (session.addInput(input.as(QTCaptureInput.class), error) == 0) {
        device.close();
        throw new Exception("Failed to set capture input");
      }
      if (session.addOutput(output.as(QTCaptureOutput.class), error) == 0) {
        device.close();
        throw new Exception("Failed to set capture output");
      }

      // readFrameSize turns the caller's metadata into a frame size, and only its width and height
      // reach the output as pixel buffer attributes.
      Pointer<NSMutableDictionary> pixelBufferAttributes =
          buildAttributes(CameraSource.this.readFrameSize(metadata));
      
      output.get().setPixelBufferAttributes(pixelBufferAttributes);
      session.startRunning();
      // Starting the clock here means that, if no frame has arrived yet, grabFrame reports a
      // timeout once more than a second has passed since start.
      lastFrameNanos = System.nanoTime();
      secondsSent = 0;
    }

    public FrameFormat[] getFrameSizes(Object... args) {
      return formats;
    }

    public Operation createOperation(String id, Object... args) throws Exception {
      FormatSwitch formatSwitch = null;
      if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(id) ||
          PropertyNames.FRAME_SIZE_AND_FORMAT.equalsIgnoreCase(id)) {
        // A switch is built only for the two frame-size ids and only when the requested size
        // differs from the current one; in every other case null is passed to requireProperty.
        FrameFormat f = CameraSource.this.createFrameSize(currentFormat, args);
        if (!f.equals(currentFormat)) {
          formatSwitch = new FormatSwitch(f, args);
        }
      }
      return CameraSource.requireProperty(id, formatSwitch);
    }

    public void grabFrame(long time, ExtendedFrameListener listener) {
      // The time argument is in nanoseconds on the same clock as System.nanoTime. For example,
      // 1500 ms without a frame is above (0 + 1) * 1000, so one timeout is reported and
      // secondsSent becomes 1; no further timeout is reported until the gap passes 2000 ms.
      int millisSinceLastFrame =
          (int) ((time - lastFrameNanos) / 1000000);
      // Report a timeout once for every further second without a frame
      if (millisSinceLastFrame > (secondsSent + 1) * 1000) {
        secondsSent++;
        listener.onVideoFrameTimeout(millisSinceLastFrame);
        return;
      }

      // The capture callback holds the same lock while it replaces or fills the buffers.
      synchronized (delegate) {
        // Null before the first callback and after a format switch or close.
        if (frameBytes == null) {
          return;
        }
        // The listener gets the raw bytes and their pixel format first, and returning false stops
        // the conversion for this frame.
        if (!listener.onPacket((int) currentFormat.pixelFormat, frameBytes)) {
          return;
        }

        FrameConverter.convertFrame(lastFrameNanos, currentFormat, frameBytes, pixels,
            frameArgs, planeBuffers, outputBuffers, null, listener);
        // After a frame is delivered, timeout counting starts again from the first second.
        secondsSent = 0;
      }
    }
    
    /**
     * Stops the session before closing the device and draining the pool, then clears the buffers
     * under the lock so that a later grabFrame returns early.
     */
    public void close() {
      session.stopRunning();
      device.close();
      pool.drain();
      synchronized (delegate) {
        frameBytes = null;
        pixels = null;
        frameArgs = null;
        planeBuffers = null;
      }
    }

    final class FormatSwitch extends FrameSizeOperation {
      public FormatSwitch(FrameFormat f, Object... args) {
        super(f, args);
      }

      public void apply() throws Exception {
        // The session is stopped while the output's attributes change and is restarted only after
        // the buffers are cleared.
        session.stopRunning();
        output.get().setPixelBufferAttributes(buildAttributes(frameSize));
        // Clearing the frame bytes makes the next callback reallocate every buffer for the new
        // size, and makes grabFrame skip frames until then.
        synchronized (delegate) {
          frameBytes = null;
          pixels = null;
        }
        session.startRunning();
      }
    }

    final class SampleBufferDelegate extends ObjCProxy {

      public SampleBufferDelegate() {
      }

      @Selector("captureOutput:didOutputVideoFrame:withSampleBuffer:fromConnection:")
      public synchronized void onVideoFrame(Pointer<QTCaptureOutput> captureOutput,
          Pointer<?> videoFrame, Pointer<QTSampleBuffer> sampleBuffer,
          Pointer<QTCaptureConnection> connection) {
        // This runs on the capture thread, while grabFrame reads these fields from another
        // thread; hence the volatile fields, and the lock on this delegate that both hold.
        lastFrameNanos = System.nanoTime();
        int frameLength = (int) sampleBuffer.get().lengthForAllSamples();
        // Reallocate the buffers whenever the frame size changes
        if (frameBytes == null || frameBytes.length != frameLength) {
          FrameFormat f = formatOf(sampleBuffer.get().formatDescription());
          int width = f.width;
          int height = f.height;
          int pixelFormat = FrameConverter.mapPixelFormat(f.pixelFormat);
          if (FrameConverter.isPackedYuv(pixelFormat)) {
            // Derive the width from the buffer length at two bytes per pixel
            width = (frameLength / (height * 2)) & ~1;
          }
          // Unlike the entries in formats, which keep the raw format type, this holds the pixel
          // format after FrameConverter has mapped it.
          currentFormat = new FrameFormat(width, height, pixelFormat);
          pixels = new int[width * height];
          frameBytes = new byte[frameLength];
          planeBuffers = FrameConverter.allocatePlanes(width, height, pixelFormat);
          // frameArgs holds references to the arrays just allocated, so it is rebuilt whenever
          // they are.
          frameArgs =
            new Object[] { currentFormat.pixelFormat, frameBytes, planeBuffers };
          outputBuffers = FrameConverter.createScaledPlanes(planeBuffers, currentFormat,
              currentFormat);
        }
        // Exactly frameBytes.length bytes are copied, which equals this frame's total sample
        // length.
        Pointer<?> data = sampleBuffer.get().bytesForAllSamples();
        // Each frame overwrites the same array in place, under the lock, so no reader sees a frame
        // that is partly replaced.
        data.getBytesAtOffset(0, frameBytes, 0, frameBytes.length);
      }

    }

  }

  /**
   * Builds the pixel buffer attributes for the capture output, with only the width and height keys
   * set.
   */
  private static Pointer<NSMutableDictionary> buildAttributes(FrameFormat f) {
    Pointer<NSMutableDictionary> dictionaryPtr =
      NSMutableDictionary.dictionaryWithCapacity(4);
    NSMutableDictionary dictionary = dictionaryPtr.get();
    dictionary.setObject(NSNumber.numberWithInt(f.width),
        CoreFoundation.createCFStringRef("Width"));
    dictionary.setObject(NSNumber.numberWithInt(f.height),
        CoreFoundation.createCFStringRef("Height"));
    return dictionaryPtr;
  }

  /**
   * Produces one FrameFormat per format description, in array order, collected through
   * FrameConverter's list factory.
   */
  private static FrameFormat[] formatsOf(
      NSArray formatsArray) {
    Collection<FrameFormat> formats = FrameConverter.newFrameFormatList();
    int count = (int) formatsArray.count();
    for (int i = 0; i < count; i++) {
      Pointer<QTFormatDescription> formatDescriptionPtr =
          formatsArray.objectAtIndex(i).as(QTFormatDescription.class);
      formats.add(formatOf(formatDescriptionPtr));
    }
    return formats.toArray(
        new FrameFormat[formats.size()]);
  }

  /**
   * Width and height are read as big-endian 16-bit values at byte offsets 32 and 34 of the
   * sample description.
   */
  private static FrameFormat formatOf(
      Pointer<QTFormatDescription> formatPtr) {
    // The whole sample description is copied into a Java array before its fields are read, and the
    // format type is kept as the raw value.
    QTFormatDescription format = formatPtr.get();
    NSData data = format.quickTimeSampleDescription().get();
    byte[] quickTimeSampleDescription = new byte[(int) data.length()];
    data.bytes().getBytesAtOffset(0, quickTimeSampleDescription, 0,
        quickTimeSampleDescription.length);
    int width = ByteCodec.readShortBE(quickTimeSampleDescription, 32);
    int height = ByteCodec.readShortBE(quickTimeSampleDescription, 34);
    return new FrameFormat(width, height,
        format.formatType());
  }
}
