package capture;

/**
 * FourCC encoding-related utils
 *
 */
public final class FourCC {

    private FourCC() {}

    /**
     * Return bits per pixel by given fourCC code.
     *
     * @param fourcc
     *            raw fourCC code
     * @return bpp by given fourCC code; zero if fourCC isn't recognized
     */
    public static int getBitsPerPixel(final int fourcc) {

        // Only uncompressed layouts are listed. JPEG, MJPG and PJPG fall through to 0.
        switch (fourcc) {

        case FOURCC_I420:
        case FOURCC_NV21:
        case FOURCC_YU12:
        case FOURCC_NV12:
        case FOURCC_YV12:
        case FOURCC_411P:
        case FOURCC_Y41P:
            return 12;

        case FOURCC_RGB1:
        case FOURCC_GREY:
            return 8;

        case FOURCC_YUY2:
        case FOURCC_YUV2:
        case FOURCC_R444:
        case FOURCC_Y444:
        case FOURCC_RGBO:
        case FOURCC_YUVO:
        case FOURCC_422P:
        case FOURCC_RGBP:
        case FOURCC_YUVP:
        case FOURCC_RGBQ:
        case FOURCC_RGBR:
        case FOURCC_YUYV:
        case FOURCC_UYVY:
        case FOURCC_2VUY:
        case FOURCC_SVUY:
            return 16;

        case FOURCC_RGB3:
        case FOURCC_BGR3:
            return 24;

        case FOURCC_RGB4:
        case FOURCC_BGR4:
        case FOURCC_YUV4:
            return 32;

        // 9 bits per pixel corresponds to a 4x4-subsampled chroma layout.
        case FOURCC_YVU9:
        case FOURCC_YUV9:
            return 9;
        }

        return 0;
    }

    /**
     * Construct FOURCC code from four chars.
     *
     * @param v3
     *            first char
     * @param v2
     *            second char
     * @param v1
     *            third char
     * @param v0
     *            last char
     * @return FOURCC code
     */
    public static int fourCCFromChars(final char v3, final char v2, final char v1, final char v0) {
        // Each char is truncated to its low 8 bits, so characters outside Latin-1 change value.
        return fourCCFromBytes((byte)v3, (byte)v2, (byte)v1, (byte)v0);
    }

    /**
     * Construct FOURCC code from four bytes.
     *
     * @param v3
     *            first byte (lowest bits)
     * @param v2
     *            second byte
     * @param v1
     *            third byte
     * @param v0
     *            last byte (highest bits)
     * @return FOURCC code
     */
    public static int fourCCFromBytes(final byte v3, final byte v2, final byte v1, final byte v0) {

        // The first byte is the least significant. For "I420", 'I' = 0x49, '4' = 0x34, '2' = 0x32
        // and '0' = 0x30 give 0x30323449 = 808596553. Adding is the same as ORing here because
        // each byte is masked and shifted into its own lane.
        return ((v3 & 0xFF) << Byte.SIZE * 0) + ((v2 & 0xFF) << Byte.SIZE * 1)
                + ((v1 & 0xFF) << Byte.SIZE * 2) + ((v0 & 0xFF) << Byte.SIZE * 3);
    }

    /**
     * Construct FOURCC code from the first four characters of a string.
     *
     * @param str
     *            string to convert
     * @return FOURCC code
     */
    public static int fourCCFromString(final String str) {
        // The string must have at least 4 characters, or charAt throws. Characters after the
        // fourth are ignored.
        return fourCCFromChars(str.charAt(0), str.charAt(1), str.charAt(2), str.charAt(3));
    }

    /**
     * Convert raw fourCC code to its string representation.
     *
     * @param fourCC
     *            fourCC to convert
     * @return string representation
     */
    public static String fourCCToString(final int fourCC) {

        final byte[] v = new byte[4];

        for (int i = 0; i < v.length; i++) {
            // This reverses fourCCFromBytes: the lowest byte becomes the first character.
            v[i] = (byte)((fourCC >> i * Byte.SIZE) & 0xFF);
        }

        return new String(v);
    }

    /**
     * Each value is four ASCII characters packed with the first character in the low byte.
     */
    public static final int FOURCC_411P = 1345401140;
    public static final int FOURCC_422P = 1345466932;
    public static final int FOURCC_BGR3 = 861030210;
    public static final int FOURCC_BGR4 = 877807426;
    public static final int FOURCC_JPEG = 1195724874;
    public static final int FOURCC_GREY = 1497715271;
    public static final int FOURCC_I420 = 808596553;
    public static final int FOURCC_MJPG = 1196444237;
    public static final int FOURCC_NV12 = 842094158;
    public static final int FOURCC_NV21 = 825382478;
    public static final int FOURCC_PJPG = 1196444240;
    public static final int FOURCC_R444 = 875836498;
    public static final int FOURCC_RGB1 = 826427218;
    public static final int FOURCC_RGB3 = 859981650;
    public static final int FOURCC_RGB4 = 876758866;
    public static final int FOURCC_RGBO = 1329743698;
    public static final int FOURCC_RGBP = 1346520914;
    public static final int FOURCC_RGBQ = 1363298130;
    public static final int FOURCC_RGBR = 1380075346;
    public static final int FOURCC_UYVY = 1498831189;
    public static final int FOURCC_Y41P = 1345401945;
    public static final int FOURCC_Y444 = 875836505;
    public static final int FOURCC_YU12 = 842093913;
    public static final int FOURCC_YUVO = 1331058009;
    public static final int FOURCC_YUVP = 1347835225;
    public static final int FOURCC_YUV4 = 878073177;
    public static final int FOURCC_YUV9 = 961959257;
    public static final int FOURCC_YUY2 = 844715353;
    public static final int FOURCC_YUYV = 1448695129;
    public static final int FOURCC_YV12 = 842094169;
    public static final int FOURCC_YVU9 = 961893977;
    public static final int FOURCC_2VUY = 2037741106;
    public static final int FOURCC_SVUY = 2037741171;
    public static final int FOURCC_YUV2 = 846624121;

}
