package com.quanoria.uv.media.java.fx;

import com.quanoria.uv.media.core.VideoFrame;

import javafx.application.Platform;
import javafx.geometry.Insets;

/**
 * Passes incoming video frames to a {@link JfxVideoScreen} on the JavaFX
 * application thread, dropping frames while a previous one is still pending.
 */
public final class JfxVideoScreenNotifier {

    // ========================================================================

    private final PendingFrame pendingFrame = new PendingFrame();
    private volatile JfxVideoScreen
                       videoScreen;

    public JfxVideoScreenNotifier() {
        this(null);
    }

    public JfxVideoScreenNotifier(final JfxVideoScreen videoScreen) {
        this.videoScreen = videoScreen;
    }

    /**
     * Sets video screen to display pixel data on.
     * 
     * @param videoScreen
     *            video screen
     */
    public void setVideoScreen(final JfxVideoScreen videoScreen) {
        this.videoScreen = videoScreen;
    }

    /**
     * Invoked on incoming video frame.
     * 
     * @param videoFrame
     *            video frame
     */
    public void onVideoFrame(final VideoFrame videoFrame) {
        onVideoFrame(videoFrame, null);
    }

    /**
     * Invoked on incoming video frame with crop offsets.
     * 
     * @param videoFrame
     *            video frame
     * @param cropOffsets
     *            crop offsets (top, right, bottom, left), or {@code null}
     */
    public void onVideoFrame(final VideoFrame videoFrame,
            final int[] cropOffsets) {
        // With no screen set, frames are dropped rather than held for later.
        if (videoScreen == null) {
            return;
        }

        // offer returns true only for the first frame after the pending one was taken for
        // drawing, so at most one runLater is pending. Later frames overwrite the pending one,
        // and the newest is shown.
        if (pendingFrame.offer(videoFrame, cropOffsets)) {
            Platform.runLater(pendingFrame);
        }
    }

    final class PendingFrame implements Runnable {

        private VideoFrame frame       = null;
        private int[]      cropOffsets = null;
        private volatile boolean
                           idle        = true;

        public PendingFrame() {
        }

        public synchronized boolean offer(final VideoFrame videoFrame,
                final int[] cropOffsets) {
            frame = videoFrame;
            this.cropOffsets = cropOffsets;

            try {
                // Returns the previous idle state and marks the pending slot busy in the same
                // call.
                return idle;
            } finally {
                idle = false;
            }
        }

        @Override
        public void run() {
            final VideoFrame frame;
            final int[] cropOffsets;

            // The frame and its offsets are taken together and the slot is freed before drawing,
            // so a frame offered during setFrame schedules the next run.
            synchronized (this) {
                frame = this.frame;
                cropOffsets = this.cropOffsets;
                idle = true;
            }

            // The screen may have been unset since the frame was offered.
            final JfxVideoScreen videoScreen = JfxVideoScreenNotifier.this.videoScreen;

            if (videoScreen == null) {
                return;
            }

            // The array order {top, right, bottom, left} matches the Insets constructor, and at
            // least four entries are read.
            videoScreen.setFrameCropOffset(cropOffsets == null ?
                    null : new Insets(cropOffsets[0], cropOffsets[1],
                            cropOffsets[2], cropOffsets[3]));
            videoScreen.setFrame(frame);
        }
    }
}
