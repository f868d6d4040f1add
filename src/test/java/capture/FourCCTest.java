package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks conversion between FourCC strings and codes in both directions, and bits per pixel: 12
 * for I420 and 0 for MJPG.
 */
class FourCCTest {

    @Test
    void convertsCodesAndGivesBitsPerPixel() {
        assertEquals(FourCC.FOURCC_I420, FourCC.fourCCFromString("I420"));
        assertEquals("YUYV", FourCC.fourCCToString(FourCC.FOURCC_YUYV));
        assertEquals(12, FourCC.getBitsPerPixel(FourCC.FOURCC_I420));
        assertEquals(0, FourCC.getBitsPerPixel(FourCC.FOURCC_MJPG));
    }
}
