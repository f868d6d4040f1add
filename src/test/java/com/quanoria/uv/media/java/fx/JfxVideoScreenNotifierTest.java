package com.quanoria.uv.media.java.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;

import org.junit.jupiter.api.Test;

class JfxVideoScreenNotifierTest {

    @Test
    void showsNewestFrameOnFxThread() throws InterruptedException {
        try {
            Platform.startup(() -> { });
        } catch (final IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        }
        final JfxVideoScreen screen = new JfxVideoScreen();
        final JfxVideoScreenNotifier notifier = new JfxVideoScreenNotifier(screen);
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                busy.await();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        notifier.onVideoFrame(new VideoFrame(4, 3, new int[12]));
        notifier.onVideoFrame(new VideoFrame(8, 6, new int[48]), new int[] {1, 1, 1, 1});
        busy.countDown();
        Platform.runLater(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(new Dimension2D(8, 6), screen.getFrameSize());
    }
}
