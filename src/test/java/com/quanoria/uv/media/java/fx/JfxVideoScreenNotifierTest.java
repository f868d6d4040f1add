/*
 * Checks that JfxVideoScreenNotifier, which is offered frames from any thread, leaves the newest
 * one on its JfxVideoScreen through the JavaFX thread. The tests shape timing through the FX
 * queue. In the first, a blocked FX thread lets two frames arrive before either is shown. In the
 * second, a frame is offered from inside setFrame's canvas resize. In the third, the screen is
 * swapped while a frame is pending. Each test reads getFrameSize only after the FX queue has run
 * what the notifier queued.
 */
package com.quanoria.uv.media.java.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JfxVideoScreenNotifierTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (final IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        }
    }

    /** Runs the action on the FX thread, then waits for what it queued and what that queued. */
    private static void onFx(final Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            action.run();
            // runLater runs tasks in order, so each nesting level queues behind whatever the level
            // before it queued.
            Platform.runLater(() -> Platform.runLater(done::countDown));
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    void showsNewestFrameOnFxThread() throws InterruptedException {
        final JfxVideoScreen screen = new JfxVideoScreen();
        final JfxVideoScreenNotifier notifier = new JfxVideoScreenNotifier(screen);
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // Holds the FX thread until busy is counted down, so both frames below are offered before
        // the notifier can show either.
        Platform.runLater(() -> {
            try {
                busy.await();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        notifier.onVideoFrame(new VideoFrame(4, 3, new int[12]));
        // The 8x6 frame is the newer one, so the screen must end up showing it rather than the 4x3
        // frame.
        notifier.onVideoFrame(new VideoFrame(8, 6, new int[48]), new int[] {1, 1, 1, 1});
        busy.countDown();
        // This task queues behind whatever the notifier queued, so once done is counted the screen
        // has been updated.
        Platform.runLater(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(new Dimension2D(8, 6), screen.getFrameSize());
    }

    @Test
    void showsAFrameOfferedWhileTheScreenDrawsTheOneBefore() throws InterruptedException {
        final JfxVideoScreen screen = new JfxVideoScreen();
        final JfxVideoScreenNotifier notifier = new JfxVideoScreenNotifier(screen);
        // the canvas grows to the first frame inside setFrame, and a new frame arrives right then
        screen.widthProperty().addListener((property, was, is) -> {
            // The width reaches 200 while the 200x150 frame is being set, and the 8x6 frame
            // offered at that moment must still be shown afterwards.
            if (is.intValue() == 200) {
                notifier.onVideoFrame(new VideoFrame(8, 6, new int[48]));
            }
        });
        onFx(() -> notifier.onVideoFrame(new VideoFrame(200, 150, new int[200 * 150])));
        assertEquals(new Dimension2D(8, 6), screen.getFrameSize());
    }

    @Test
    void showsFramesOnANewScreenAfterTheScreenWasUnsetWithAFramePending() throws InterruptedException {
        final JfxVideoScreen screen = new JfxVideoScreen();
        // The notifier starts with a different screen than the one the assertion reads.
        final JfxVideoScreenNotifier notifier = new JfxVideoScreenNotifier(new JfxVideoScreen());
        onFx(() -> {
            notifier.onVideoFrame(new VideoFrame(4, 3, new int[12]));
            // The screen is unset while the 4x3 frame may still be pending, and the screen set
            // next must still receive later frames.
            notifier.setVideoScreen(null);
        });
        notifier.setVideoScreen(screen);
        notifier.onVideoFrame(new VideoFrame(8, 6, new int[48]));
        // Drains the FX queue so the 8x6 frame reaches the new screen before its size is read.
        onFx(() -> { });
        assertEquals(new Dimension2D(8, 6), screen.getFrameSize());
    }
}
