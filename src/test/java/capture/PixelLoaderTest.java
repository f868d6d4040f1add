package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Encodes a 16x8 JPEG, black on the left half and white on the right, after three leading zero
 * bytes. It checks that readPixels decodes from offset 3, and that bytes which are no image leave
 * the array unchanged.
 */
class PixelLoaderTest {

    @Test
    void decodesJpegAtOffsetAndIgnoresBadData() throws Exception {
        final BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        final Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(8, 0, 8, 8);
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[3]);
        ImageIO.write(image, "jpeg", frame);
        final int[] pixels = new int[16 * 8];
        PixelLoader.readPixels(pixels, frame.toByteArray(), 3);
        // pixels[0] is in the black half, and pixels[15] is the last pixel of row 0, in the white
        // half.
        assertEquals(0xFF000000, pixels[0]);
        assertEquals(0xFFFFFFFF, pixels[15]);
        final int[] untouched = new int[1];
        PixelLoader.readPixels(untouched, new byte[] {1, 2, 3}, 0);
        // {1, 2, 3} is no image, so the array keeps its 0 and no exception escapes.
        assertEquals(0, untouched[0]);
    }
}
