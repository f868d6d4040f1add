/*
 * Captures one whole screen per frame with a Robot bound to that screen's device and delivers the
 * pixels as RGB frames through FrameConverter. The bounds come from the device's default
 * configuration and are fixed when the source is built, so getFrameSizes always reports that one
 * size and any I420 buffers are allocated only once.
 */
package capture;

import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Map;

public final class ScreenSource extends AbstractVideoDevice implements WebcamDriver {
  private final GraphicsDevice device;
  private final Robot robot;
  private final Rectangle bounds;
  private final byte[][] buffers;

  public ScreenSource(String id, String name, GraphicsDevice device,
      boolean useBuffering) throws Exception {
    super(id, name);
    this.device = device;
    this.robot = new Robot(device);
    // These bounds are in desktop coordinates and are passed unchanged to every capture.
    this.bounds = device.
        getDefaultConfiguration().getBounds();
    // Without buffering, null is passed to deliverRgbFrame in place of the plane buffers.
    this.buffers = useBuffering ?
        FrameConverter.allocatePlanes(bounds.width, bounds.height, FourCC.FOURCC_I420) : null;
    setDriver(new ScreenFrames());
  }
  
  final class ScreenFrames implements VideoDriver {
    public ScreenFrames() {
    }

    public void initialize(Map<String, Object> metadata) throws Exception {
    }

    public FrameFormat[] getFrameSizes(Object... args) {
      return new FrameFormat[] {
          new FrameFormat(bounds.width, bounds.height)
      };
    }

    public Operation createOperation(String id, Object... args) throws Exception {
      return null;
    }

    public void grabFrame(long time, ExtendedFrameListener listener) {
      // When the capture returns null, no frame is delivered.
      BufferedImage image = robot.createScreenCapture(bounds);
      if (image == null) {
        return;
      }
      FrameConverter.deliverRgbFrame(time, bounds.width, bounds.height,
          ((DataBufferInt) image.getRaster().getDataBuffer()).getData(),
          buffers, listener);
    }

    public void close() {
    }
  }
}
