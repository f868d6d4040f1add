/*
 * Renders JfxVideoScreen on the FX thread and checks pixels of its snapshot. The tests check that
 * the canvas takes the size of a first frame and that an earlier image of the same size does not
 * block frames. They check that a frame is centred in a larger canvas with black margins and that
 * a centred subtitle is balanced about the middle. AnimationOverlay's frame choice is checked
 * separately. showFrame builds each screen on the FX thread, lets the test prepare it, sets a
 * uniform 160x120 frame and returns the snapshot.
 */
package com.quanoria.uv.media.java.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.VideoFrame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.text.TextAlignment;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JfxVideoScreenTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // A second startup in the same JVM throws, and that is ignored here.
            Platform.startup(() -> { });
        } catch (final IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        }
    }

    /** A snapshot of a new screen, prepared by setup, after a first 160x120 frame of one colour. */
    private static WritableImage showFrame(final int argb, final Consumer<JfxVideoScreen> setup) throws Exception {
        final CompletableFuture<WritableImage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            final JfxVideoScreen screen = new JfxVideoScreen();
            final int[] pixels = new int[160 * 120];
            Arrays.fill(pixels, argb);
            // Setup runs before the 160x120 frame, so a test can size the canvas or set an image
            // or subtitle first.
            setup.accept(screen);
            screen.setFrame(new VideoFrame(160, 120, pixels));
            // Snapshots are taken on the FX thread, and the future hands the image back to the
            // test thread within ten seconds.
            shown.complete(screen.snapshot(null, null));
        });
        return shown.get(10, TimeUnit.SECONDS);
    }

    @Test
    void showsAFirstFrameOfTheDefaultSize() throws Exception {
        final WritableImage image = showFrame(0xFFFF0000, screen -> { });
        // With no setup, the canvas takes the first frame's width of 160.
        assertEquals(160, (int) image.getWidth());
        assertEquals(0xFFFF0000, image.getPixelReader().getArgb(80, 60));
    }

    @Test
    void showsFramesAfterAnImageOfTheSameSize() throws Exception {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // TYPE_INT_RGB pixels start at zero, so this writes an all-black 160x120 PNG that is then
        // loaded as a JavaFX Image.
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        final Image black = new Image(new ByteArrayInputStream(png.toByteArray()));
        // The red frame set after the black image must replace it at the centre pixel (80, 60).
        assertEquals(0xFFFF0000, showFrame(0xFFFF0000, screen -> screen.setImage(black)).getPixelReader().getArgb(80, 60));
    }

    @Test
    void centresTheFrameInALargerCanvasAndBlackensTheMarginsOnEachRedraw() throws Exception {
        final PixelReader pixels = showFrame(0xFFFF0000, screen -> {
            screen.setWidth(260);
            screen.setHeight(220);
            // A black frame is drawn on a 260x220 canvas, and the canvas is then grown to 300x260
            // before the red frame arrives.
            screen.setFrame(new VideoFrame(160, 120, new int[160 * 120]));
            screen.setWidth(300);
            screen.setHeight(260);
        }).getPixelReader();
        // A 160x120 frame centred in 300x260 spans x 70 to 229 and y 70 to 189. So (20, 20) and
        // (290, 250) are margin and must be black, while (150, 130) is frame and must be red.
        // Point (290, 250) lies outside the earlier 260x220 canvas.
        assertEquals(0xFF000000, pixels.getArgb(20, 20));
        assertEquals(0xFFFF0000, pixels.getArgb(150, 130));
        assertEquals(0xFF000000, pixels.getArgb(290, 250));
    }

    @Test
    void drawsACentredSubtitleAroundTheMiddle() throws Exception {
        final PixelReader pixels = showFrame(0xFF000000, screen -> {
            screen.setSubtitle("MM");
            screen.setSubtitleAlignment(TextAlignment.CENTER);
        }).getPixelReader();
        int left = 160, right = -1;
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                // The low byte is blue. On the black frame, a pixel whose blue is above 128 counts
                // as subtitle.
                if ((pixels.getArgb(x, y) & 0xFF) > 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // Centred text gives left + right near 160. For example, 60 and 99 sum to 159, which is
        // within the tolerance of 6.
        assertTrue(right >= 0 && Math.abs(left + right - 160) <= 6, "subtitle drawn from x=" + left + " to " + right);
    }

    @Test
    void animationOverlayCyclesOverPeriodsLongerThan2147Ms() {
        final Image[] frames = { new WritableImage(1, 1), new WritableImage(1, 1) };
        // The cycle is 3000 ms, longer than the 2,147,483,647 ns an int can hold. At 2000 ms the
        // second of the two frames is expected.
        final JfxVideoScreen.AnimationOverlay overlay = new JfxVideoScreen.AnimationOverlay("a", null, 3000, frames);
        final long start = System.nanoTime();
        assertEquals(frames[1], overlay.frame(start + 2_000_000_000L));
    }
}
