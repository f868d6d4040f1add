/*
 * Checks where and in what colour TextOverlay draws into a packed int pixel array. Each test hands
 * drawOverlay a zeroed frame and scans for non-zero pixels, reading the row as i / w and the
 * column as i % w, to bound where the text landed.
 */
package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;

import org.junit.jupiter.api.Test;

class TextOverlayTest {

    @Test
    void drawsTextInItsColorAtTopRight() {
        final int w = 200;
        // The frame starts all zero, so every non-zero pixel is overlay text and must carry the
        // red it was built with.
        final int[] frame = new TextOverlay("Hi", Color.RED).drawOverlay(new int[w * 40], w, 40, null);
        int drawn = 0;
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] != 0) {
                drawn++;
                assertEquals(Color.RED.getRGB(), frame[i]);
                // Top right means rows above 20 and columns right of the middle, which is column
                // 100 for w = 200.
                assertTrue(i / w < 20 && i % w > w / 2);
            }
        }
        assertTrue(drawn > 0);
    }

    @Test
    void drawsAtThePositionSetBeforeTheFirstFrame() {
        final int w = 200;
        final TextOverlay overlay = new TextOverlay("Hi");
        // The position is set before the first drawOverlay call, so drawn pixels must start at or
        // after column 10 and row 5 and stay in the left half.
        overlay.setPosition(new Point(10, 5));
        final int[] frame = overlay.drawOverlay(new int[w * 40], w, 40, null);
        int drawn = 0;
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] != 0) {
                drawn++;
                assertTrue(i / w >= 5 && i % w >= 10 && i % w < w / 2);
            }
        }
        assertTrue(drawn > 0);
    }

    @Test
    void drawsTextWiderThan320Pixels() {
        final int w = 1000;
        final String text = "This sentence is rather longer than the overlay's first scratch image is wide.";
        final int[] frame = new TextOverlay(text).drawOverlay(new int[w * 20], w, 20, null);
        int left = w;
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] != 0) {
                left = Math.min(left, i % w);
            }
        }
        // The leftmost drawn column must lie below 1000 - 5 - 320 = 675, so text cut to 320 pixels
        // and ending five pixels from the right edge fails.
        assertTrue(left < w - 5 - 320, "leftmost text column " + left);
    }
}
