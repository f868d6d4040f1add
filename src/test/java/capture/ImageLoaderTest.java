package capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageLoaderTest {

    @Test
    void loadsPngIntoGivenPixelArray() throws Exception {
        final BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x123456);
        image.setRGB(1, 0, 0xABCDEF);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final int[] cache = new int[2];
        final RawFrame frame = ImageLoader.load(cache, new ByteArrayInputStream(png.toByteArray()));
        assertSame(cache, frame.pixels);
        assertArrayEquals(new int[] {0xFF123456, 0xFFABCDEF}, cache);
    }
}
