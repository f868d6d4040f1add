package com.quanoria.uv.media.java.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.junit.jupiter.api.Test;

class JfxVideoScreenTest {

    @Test
    void showsAFirstFrameOfTheDefaultSize() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (final IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        }
        final CompletableFuture<WritableImage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            final JfxVideoScreen screen = new JfxVideoScreen();
            final int[] red = new int[160 * 120];
            Arrays.fill(red, 0xFFFF0000);
            screen.setFrame(new VideoFrame(160, 120, red));
            shown.complete(screen.snapshot(null, null));
        });
        final WritableImage image = shown.get(10, TimeUnit.SECONDS);
        assertEquals(160, (int) image.getWidth());
        assertEquals(0xFFFF0000, image.getPixelReader().getArgb(80, 60));
    }

    @Test
    void animationOverlayCyclesOverPeriodsLongerThan2147Ms() {
        final Image[] frames = { new WritableImage(1, 1), new WritableImage(1, 1) };
        final JfxVideoScreen.AnimationOverlay overlay = new JfxVideoScreen.AnimationOverlay("a", null, 3000, frames);
        final long start = System.nanoTime();
        assertEquals(frames[1], overlay.frame(start + 2_000_000_000L));
    }
}
