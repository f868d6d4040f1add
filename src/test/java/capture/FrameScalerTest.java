package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Scales a uniform 4x4 frame to 2x2 and checks that the timestamp 5 carries over and the size
 * becomes the target. Every RGB value must stay 0x336699; alpha is masked off and not checked.
 */
class FrameScalerTest {

    @Test
    void scalesFrameToTargetSize() {
        final int[] pixels = new int[16];
        Arrays.fill(pixels, 0x336699);
        final RawFrame out = new FrameScaler(4, 4, 2, 2).scale(new RawFrame(5, 4, 4, pixels));
        assertEquals(5, out.timestamp);
        assertEquals(2, out.width);
        assertEquals(2, out.height);
        for (final int p : out.pixels) {
            assertEquals(0x336699, p & 0xFFFFFF);
        }
    }
}
