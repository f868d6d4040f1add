/*
 * Wraps the frame bytes from offset to the end in a ByteSlice, has PixelFiller fill pixels, and
 * swallows any Exception.
 */
package capture;

public final class PixelLoader {
  public static void readPixels(int[] pixels, byte[] frame, int offset) {
    try {
      PixelFiller.fill(pixels, new ByteSlice(frame, offset, frame.length - offset));
    } catch (Exception e) {
      // Decoding failures are ignored.
    }
  }

  private PixelLoader() {
  }
}
