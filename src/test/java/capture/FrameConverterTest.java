/*
 * Feeds small hand-built frames in each YUV layout, and one in 32-bit BGR, through FrameConverter
 * and checks the ARGB written into a RawFrame. Each frame from encode is a single colour, so every
 * pixel must come out within 3 of the expected colour and fully opaque. The planes argument comes
 * from allocatePlanes for the same size and layout.
 */
package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The YUV layouts the capture backends deliver, turned into ARGB pixels.
 */
class FrameConverterTest {

    /** Limited-range BT.601 Y, U, V of pure red, green, blue and grey, with the ARGB they give. */
    private static final int[][] COLOURS = {
        { 81, 90, 240, 0xFFFF0000 },
        { 145, 54, 34, 0xFF00FF00 },
        { 41, 240, 110, 0xFF0000FF },
        { 126, 128, 128, 0xFF808080 },
    };

    /** A 4x2 frame of one colour in the given layout. */
    private static byte[] encode(int fourcc, int y, int u, int v) {
        // Packed layouts use 2 bytes per pixel, which is 16 bytes for 8 pixels. Planar and
        // semi-planar layouts use 8 Y bytes plus 2 U and 2 V bytes for the 2x1 chroma grid, which
        // is 12 bytes.
        switch (fourcc) {
        case FourCC.FOURCC_YUYV:
            // Each four-byte group carries two pixels that share one U and one V.
            return bytes(y, u, y, v, y, u, y, v, y, u, y, v, y, u, y, v);
        case FourCC.FOURCC_UYVY:
            return bytes(u, y, v, y, u, y, v, y, u, y, v, y, u, y, v, y);
        case FourCC.FOURCC_I420:
            // I420 stores the U plane before V, and YV12 stores them the other way round.
            return bytes(y, y, y, y, y, y, y, y, u, u, v, v);
        case FourCC.FOURCC_YV12:
            return bytes(y, y, y, y, y, y, y, y, v, v, u, u);
        default: // NV12
            // NV12 interleaves U and V after the Y plane; any other code also lands here.
            return bytes(y, y, y, y, y, y, y, y, u, v, u, v);
        }
    }

    private static byte[] bytes(int... values) {
        final byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // Values above 127 wrap to negative bytes, so 240 becomes -16. The expected colours
            // come out only if these bytes are read as unsigned.
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    void convertsPackedPlanarAndSemiPlanarYuvToTheRightColours() {
        for (int fourcc : new int[] { FourCC.FOURCC_YUYV, FourCC.FOURCC_UYVY, FourCC.FOURCC_I420, FourCC.FOURCC_YV12, FourCC.FOURCC_NV12 }) {
            for (int[] c : COLOURS) {
                final RawFrame frame = new RawFrame(4, 2);
                FrameConverter.convertFrame(frame, encode(fourcc, c[0], c[1], c[2]), fourcc, FrameConverter.allocatePlanes(4, 2, fourcc));
                for (int pixel : frame.pixels) {
                    // pixel >>> 24 == 0xFF checks full alpha apart from the colour tolerance.
                    assertTrue(com.quanoria.uv.na.StandInCameras.near(pixel, c[3], 3) && pixel >>> 24 == 0xFF,
                            FourCC.fourCCToString(fourcc) + " " + Integer.toHexString(pixel) + " for " + Integer.toHexString(c[3]));
                }
            }
        }
    }

    @Test
    void coreVideoCodesMapToTheirLayouts() {
        // '2vuy' is Cb Y0 Cr Y1 (UYVY), 'yuvs' is Y0 Cb Y1 Cr (YUYV); both in pure red
        final long[][] codes = { { 0x32767579L, FourCC.FOURCC_UYVY }, { 0x79757673L, FourCC.FOURCC_YUYV } };
        for (long[] code : codes) {
            final int fourcc = FrameConverter.mapPixelFormat(code[0]);
            final RawFrame frame = new RawFrame(4, 2);
            FrameConverter.convertFrame(frame, encode((int) code[1], 81, 90, 240), fourcc, FrameConverter.allocatePlanes(4, 2, fourcc));
            // The whole frame is red, so pixels[5], in row 1 at column 1, stands for every pixel.
            assertTrue(com.quanoria.uv.na.StandInCameras.near(frame.pixels[5], 0xFFFF0000, 3), Integer.toHexString(frame.pixels[5]));
        }
    }

    @Test
    void thirtyTwoBitRgbWithZeroPaddingComesOutOpaque() {
        // 4x2 pixels at 4 bytes each make 32 bytes, and the fourth byte of each pixel stays 0.
        final byte[] data = new byte[4 * 2 * 4];
        for (int i = 0; i < data.length; i += 4) {
            data[i] = 0x10;
            data[i + 1] = 0x20;
            data[i + 2] = 0x30;
        }
        final RawFrame frame = new RawFrame(4, 2);
        FrameConverter.convertFrame(frame, data, FourCC.FOURCC_BGR4, null);
        for (int pixel : frame.pixels) {
            // In memory the bytes 0x10, 0x20 and 0x30 are blue, green and red, giving 0x302010.
            // The alpha must be 0xFF even though the padding byte is 0.
            assertEquals(0xFF302010, pixel);
        }
    }
}
