package capture;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Image loader utility.
 *
 */
public final class ImageLoader {

    private ImageLoader() {}

    /**
     * Load frame from image data.
     *
     * @param pixelCache
     *            pixel array to reuse if its size matches the image; can be null
     * @param is
     *            input stream where the image is located
     * @return loaded frame
     * @throws Exception
     *             if the image cannot be read
     */
    public static RawFrame load(final int[] pixelCache, final InputStream is) throws Exception {

        // ImageIO.read returns null when no reader matches the stream, and that null fails in
        // toPixels.
        final BufferedImage image  = ImageIO.read(is);
        final int[]         pixels = toPixels(pixelCache, image);

        image.flush();
        return new RawFrame(image.getWidth(), image.getHeight(), pixels);
    }

    /**
     * Return frame pixels for given cache and image.
     *
     * @param pixelCache
     *            pixel array to reuse if its size matches the image; can be
     *            <code>null</code>
     * @param image
     *            image which pixels are requested
     * @return frame pixels
     * @throws IllegalArgumentException
     *             if image's data buffer type is not supported
     */
    public static int[] toPixels(final int[] pixelCache, final BufferedImage image) {

        final DataBuffer buffer = image.getRaster()
            .getDataBuffer();

        // int buffer: pixels are used directly
        if (buffer instanceof DataBufferInt) {
            // The image's own array is returned directly and the cache is ignored, so the frame
            // shares storage with the image.
            return ((DataBufferInt)buffer).getData();
        }

        // byte buffer: gray or BGR samples, any other layout through getRGB
        if (buffer instanceof DataBufferByte) {

            final byte[] data = ((DataBufferByte)buffer).getData();
            final int    size = image.getWidth() * image.getHeight();
            // The cache is reused only when its length is exactly width * height.
            final int[]  dest = (pixelCache != null && pixelCache.length == size) ? pixelCache : new int[size];

            switch (image.getRaster()
                .getNumBands()) {

            case 1:
                for (int i = 0; i < dest.length; ++i) {
                    // the gray level goes to all three channels
                    final int rgb = data[i] & 0xFF;

                    dest[i] = 0xFF000000 | (rgb << 16) | (rgb << 8) | rgb;
                }
                break;

            case 3:
                for (int i = 0; i < dest.length; ++i) {

                    // Samples are assumed to be packed B, G, R per pixel with no row padding.
                    final int base = 3 * i;

                    // @formatter:off
                    dest[i] = 0xFF000000 // A
                            | (((data[base + 2] & 0xFF) << 16)
                            |  ((data[base + 1] & 0xFF) <<  8)
                            |  ((data[base + 0] & 0xFF) <<  0));
                    // @formatter:on
                }
                break;

            default:
                image.getRGB(0, 0, image.getWidth(), image.getHeight(), dest, 0, image.getWidth());
                break;
            }

            return dest;
        }

        throw new IllegalArgumentException("Unsupported data buffer format " + buffer.getClass());
    }
}
