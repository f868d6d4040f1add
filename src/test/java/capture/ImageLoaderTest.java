package capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Writes small images to PNG in memory and loads them back with ImageLoader, checking the ARGB
 * pixels of the resulting RawFrame. An array of the right size is filled and becomes the frame's
 * pixels, and grey and translucent images come out as ARGB that matches how they look.
 */
class ImageLoaderTest {

    @Test
    void loadsPngIntoGivenPixelArray() throws Exception {
        final BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0x123456);
        image.setRGB(1, 0, 0xABCDEF);
        final int[] cache = new int[2];
        final RawFrame frame = ImageLoader.load(cache, png(image));
        // assertSame shows that the supplied array is reused rather than replaced.
        assertSame(cache, frame.pixels);
        assertArrayEquals(new int[] {0xFF123456, 0xFFABCDEF}, cache);
    }

    @Test
    void loadsGrayAndAlphaImagesAsTheyLook() throws Exception {
        final BufferedImage gray = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setSamples(0, 0, 2, 1, 0, new int[] {0, 200});
        // With null for the array, a frame is still returned. Grey level 200 (0xC8) becomes the
        // opaque 0xFFC8C8C8.
        assertArrayEquals(new int[] {0xFF000000, 0xFFC8C8C8}, ImageLoader.load(null, png(gray)).pixels);
        final BufferedImage alpha = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        alpha.setRGB(0, 0, 0x80123456);
        alpha.setRGB(1, 0, 0xFFABCDEF);
        // Alpha 0x80 comes through unchanged, so translucent pixels are not forced opaque.
        assertArrayEquals(new int[] {0x80123456, 0xFFABCDEF}, ImageLoader.load(new int[2], png(alpha)).pixels);
    }

    /**
     * Encodes the image as PNG into a byte array and wraps it as an input stream for the loader.
     */
    private static ByteArrayInputStream png(final BufferedImage image) throws IOException {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new ByteArrayInputStream(png.toByteArray());
    }
}
