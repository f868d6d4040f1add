/*
 * Captures a rectangle of the desktop that may span several screens and delivers it as RGB frames
 * through FrameConverter. The constructor creates one Robot for each configuration of each screen
 * device. setRegion replaces the region and its optional I420 buffers. grabFrame reads the region
 * once into a local variable, so one frame keeps a single size even if the region changes
 * meanwhile. When the rectangle crosses screen edges, the first screen it touches supplies the
 * base image and each screen to its right paints its strip over it.
 */
package capture;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MultiScreenSource extends AbstractVideoDevice implements WebcamDriver {
  /**
   * screenBounds and robots are parallel lists, so index i refers to the same screen configuration
   * in both.
   */
  private final List<Rectangle> screenBounds = new ArrayList<Rectangle>();
  private final List<Robot> robots = new ArrayList<Robot>();
  private final boolean buffered;
  
  /**
   * Decided once per instance from the platform and the Java version.
   */
  private volatile boolean offsetCapture = needsOffsetWorkaround();
  private volatile Rectangle region = null;
  private volatile byte[][] buffers = null;

  public MultiScreenSource(String id, String name,
      GraphicsDevice[] devices, boolean buffered) throws Exception {
    super(id, name);
    this.buffered = buffered;
    for (GraphicsDevice d : devices) {
      for (GraphicsConfiguration c : d.getConfigurations()) {
        screenBounds.add(new Rectangle(c.getBounds()));
        robots.add(new Robot(d));
      }
    }
    // The starting region sits at the desktop origin with the default size until setRegion is
    // called.
    setRegion(new Rectangle(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT));
    setDriver(new MultiScreenFrames());
  }
  
  public void setRegion(Rectangle region) {
    // Make sure the dimensions are even number
    this.region = new Rectangle(region.x, region.y,
        region.width & ~1, region.height & ~1);
    // For example, a region 1921 pixels wide becomes 1920, and the buffers are sized to that even
    // width.
    this.buffers = buffered ?
        FrameConverter.allocatePlanes(
            this.region.width, this.region.height, FourCC.FOURCC_I420) : null;
  }
  
  // Whether the screen capture expects coordinates relative to each screen
  private static boolean needsOffsetWorkaround() {
    int dv = Platform.javaVersion();
    if (Platform.isMac()) {
      // Below these version thresholds on Mac and Windows, and on every other platform, captures
      // are given coordinates relative to the screen.
      return dv < 10800020;
    } else if (Platform.isWindows()) {
      return dv < 10800040;
    }
    return true;
  }
  
  final class MultiScreenFrames implements VideoDriver {
    public MultiScreenFrames() {
    }

    public void initialize(Map<String, Object> metadata) throws Exception {
    }

    public FrameFormat[] getFrameSizes(Object... args) {
      Rectangle r = region;
      return new FrameFormat[] {
          new FrameFormat(r.width, r.height) 
      };
    }

    public Operation createOperation(String id, Object... args) throws Exception {
      return null;
    }

    public void grabFrame(long time, ExtendedFrameListener listener) {
      Rectangle r = region;
      BufferedImage image = null;
      if (robots.size() == 1) {
        // With a single robot, the region is captured in absolute coordinates and no offset
        // handling is applied.
        image = robots.get(0).createScreenCapture(new Rectangle(r));
      } else {
        // Stitch the region together from every screen it spans
        int sc = screenBounds.size();
        for (int i = 0; i < sc; i++) {
          Rectangle sb = screenBounds.get(i);
          // Screens are skipped until one intersects the region; after that, each following screen
          // is used until the loop breaks.
          if (image == null && !sb.intersects(r)) {
            continue;
          }
          Robot robot = robots.get(i);
          if (image == null) {
            // For example, a region at x=2000 on a screen that starts at x=1920 is captured from
            // x=80 when offsetCapture is set.
            image = offsetCapture ?
                robot.createScreenCapture(new Rectangle(
                    r.x - sb.x, r.y - sb.y, r.width, r.height)) :
                robot.createScreenCapture(new Rectangle(r));
          } else {
            // For example, a region with x=1800 and width 400, on screens starting at 0 and 1920,
            // takes a strip 1800 + 400 - 1920 = 280 pixels wide from the second screen and draws
            // it at x=120.
            BufferedImage image2 = offsetCapture ? 
                robot.createScreenCapture(new Rectangle(0, r.y - sb.y,
                    r.x + r.width - sb.x, r.height)) :
                robot.createScreenCapture(new Rectangle(
                    sb.x, r.y, r.x + r.width - sb.x, r.height));
            image.getGraphics().
                drawImage(image2, sb.x - r.x, 0, null);
          }
          // Stops once the region's right edge lies within this screen.
          if (r.x + r.width <= sb.x + sb.width) {
            break;
          }
        }
        // Used when no screen intersects the region.
        if (image == null) {
          image = robots.isEmpty() ? null :
              robots.get(0).createScreenCapture(new Rectangle(r));
        }
      }
      if (image == null) {
        return;
      }
      // Pixels are read straight from the image's int buffer, one packed RGB value per pixel.
      FrameConverter.deliverRgbFrame(time, r.width, r.height,
          ((DataBufferInt) image.getRaster().getDataBuffer()).getData(),
          buffers, listener);
    }

    public void close() {
    }
  }
}
