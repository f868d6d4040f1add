package capture;

import java.io.ByteArrayInputStream;

/**
 * Decodes compressed image bytes (JPEG, PNG) into a pixel array.
 */
public final class PixelFiller {

    private PixelFiller() {
    }

    /**
     * Decodes the image in src through ImageLoader and copies its pixels into pixels, which
     * needs at least width * height entries.
     */
    public static void fill(final int[] pixels, final ByteSlice src) throws Exception {
        // Reads only the slice's bytes, from offset for length, without copying them.
        final RawFrame frame = ImageLoader.load(pixels,
                new ByteArrayInputStream(src.data, src.offset, src.length));
        // ImageLoader fills the given array only when it can; otherwise the pixels are copied.
        if (frame.pixels != pixels) {
            // Copies frame.pixels.length entries, so pixels must be at least that long or
            // arraycopy throws.
            System.arraycopy(frame.pixels, 0, pixels, 0, frame.pixels.length);
        }
    }
}
