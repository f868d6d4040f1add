package capture;

/**
 * Numeric parsing utility.
 *
 */
public final class NumberParser {

    public Object value;

    /**
     * Parse double value. If the string presents invalid double value, no
     * exception is thrown but the default value is returned.
     * 
     * @param s
     *            string to parse
     * @param v
     *            default value
     * @return parsed value, or <code>default</code> value if string couldn't be
     *         parsed
     */
    public static double parseDoubleOr(final String s, final double v) {
        double r = v;
        try {
            // Null or malformed input returns the default.
            r = Double.parseDouble(s);
        } catch (final Exception ignore) {
            ;
        }
        return r;
    }

    /**
     * Parse decimal integer value, truncated to 32 bits. If the string presents
     * invalid integer value, no exception is thrown but the default value is
     * returned.
     * 
     * @param s
     *            string to parse
     * @param v
     *            default value
     * @return parsed value, or <code>default</code> value if string couldn't be
     *         parsed
     */
    public static int parseDecimalIntOr(final String s, final int v) {

        int i = v;
        try {
            // The value is parsed as a long and then truncated. For example, "4294967295" gives -1
            // and "4294967296" gives 0.
            i = (int)Long.parseLong(s, 10);
        } catch (final Exception ignore) {
            ;
        }
        return i;
    }
    
    /**
     * Parse hex integer value, truncated to 32 bits. If the string presents
     * invalid integer value, no exception is thrown but the default value is
     * returned.
     * 
     * @param s
     *            string to parse
     * @param v
     *            default value
     * @return parsed value, or <code>default</code> value if string couldn't be
     *         parsed
     */
    public static int parseHexIntOr(final String s, final int v) {

        int i = v;
        try {
            // A hex string with no sign, such as "FFFFFFFF", gives -1 after truncation. No 0x
            // prefix is accepted.
            i = (int)Long.parseLong(s, 16);
        } catch (final Exception ignore) {
            ;
        }
        return i;
    }
}
