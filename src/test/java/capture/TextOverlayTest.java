package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class TextOverlayTest {

    @Test
    void drawsTextInItsColorAtTopRight() {
        final int w = 200;
        final int[] frame = new TextOverlay("Hi", Color.RED).drawOverlay(new int[w * 40], w, 40, null);
        int drawn = 0;
        for (int i = 0; i < frame.length; i++) {
            if (frame[i] != 0) {
                drawn++;
                assertEquals(Color.RED.getRGB(), frame[i]);
                assertTrue(i / w < 20 && i % w > w / 2);
            }
        }
        assertTrue(drawn > 0);
    }
}
