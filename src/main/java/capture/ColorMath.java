package capture;

/**
 * Colour channel arithmetic.
 */
public final class ColorMath {

    private ColorMath() {
    }

    /**
     * Limits a channel value to 0..255.
     */
    public static int clamp(int value) {
        // Example: -3 gives 0, 300 gives 255, 128 stays.
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
