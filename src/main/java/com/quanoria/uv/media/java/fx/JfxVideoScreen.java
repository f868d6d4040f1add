/*
 * Displays video frames and still images on a resizable JavaFX canvas, scaled, optionally cropped,
 * mirrored or flipped, with image overlays, animated overlays and subtitle lines drawn on top. The
 * frame size drives the display size: updateFrameSize and the scale and crop setters all go
 * through updateDisplaySize, which sizes the canvas and calls redraw. With auto-scaling on, resize
 * records the layout size and applyAutoScale derives the scale factor that fits the frame into it.
 * redraw is the only drawing path and runs only when one of these methods calls it, so changes to
 * subtitles and overlay lists show at the next redraw.
 */
package com.quanoria.uv.media.java.fx;

import com.quanoria.uv.media.core.VideoFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * JavaFX video screen.
 */
public final class JfxVideoScreen extends Canvas {

    // ========================================================================

    private static final Dimension2D defaultFrameSize;

    static {
        // Smallest display size: updateDisplaySize uses it in place of the scaled frame size
        // whenever neither scaled dimension exceeds it.
        defaultFrameSize = new Dimension2D(160, 120);
    }

    /**
     * Returns default frame size.
     * 
     * @return frame size
     */
    public static final Dimension2D getDefaultFrameSize() {
        return defaultFrameSize;
    }

    /**
     * Image display parameters.
     */
    private boolean flipFlag              = false,
                    mirrorFlag            = false;
    /**
     * Multiplies the frame size, or the cropped frame size, to give the display size and the
     * drawing transform; 1 draws frame pixels one to one.
     */
    private double  scaleFactor           = 1.0;
    /**
     * Copy-on-write lists let other code add or remove overlays while redraw iterates, since each
     * loop walks a snapshot; such changes show at the next redraw.
     */
    private List<AnimationOverlay>
                    animationOverlays     = new CopyOnWriteArrayList<>();
    private List<ImageOverlay>
                    imageOverlays         = new CopyOnWriteArrayList<>();
    /**
     * When set, the scale factor follows the layout size recorded by resize.
     */
    private boolean autoScaleOnResize     = false;
    /**
     * Layout size last accepted by resize; it stays zero until the first accepted resize, and
     * while it is zero applyAutoScale falls back to scale 1.
     */
    private double  lastWidth             = 0.0, lastHeight = 0.0;
    /**
     * Drawn by redraw upward from the bottom of the display area; null or empty means no subtitle.
     */
    private String[]
                    subtitleLines         = new String[] {};
    private TextAlignment
                    subtitleAlignment     = TextAlignment.LEFT;
    private Color   subtitleColor         = Color.WHITE;
    private Font    subtitleFont          = new Font("Courier", 24);

    /**
     * Image data.
     */
    private Image   image                 = null;
    /**
     * Pixels cut from each edge of the frame before display; null shows the whole frame.
     */
    private Insets  frameCropOffset       = null;

    /**
     * Frame metrics.
     */
    private Dimension2D
                    frameSize             = null,
                    displaySize           = getDefaultFrameSize();

    /**
     * Starts at the default frame size, which at scale 1 sets the canvas to 160 by 120.
     */
    public JfxVideoScreen() {
        updateFrameSize(getDefaultFrameSize());
    }

    /**
     * The given size becomes the frame size and, at scale 1, the canvas size, unless neither
     * dimension exceeds the default.
     */
    public JfxVideoScreen(final Dimension2D size) {
        prefWidth(size.getWidth());
        prefHeight(size.getHeight());
        updateFrameSize(size);
    }

    /**
     * Returns image animation overlays assigned to this video screen.
     * 
     * @return image animation overlays
     */
    public List<AnimationOverlay> getAnimationOverlays() {
        return animationOverlays;
    }

    /**
     * Returns auto-scale-on-resize flag.
     * 
     * @return auto-scale-on-resize flag
     */
    public boolean getAutoScaleOnResize() {
        return autoScaleOnResize;
    }

    /**
     * Returns flip flag.
     * 
     * @return flip flag
     */
    public boolean getFlipFlag() {
        return flipFlag;
    }

    /**
     * Returns frame size.
     * 
     * @return frame size
     */
    public Dimension2D getFrameSize() {
        return frameSize;
    }

    /**
     * Returns image overlays assigned to this video screen.
     * 
     * @return image overlays
     */
    public List<ImageOverlay> getImageOverlays() {
        return imageOverlays;
    }

    /**
     * Returns mirror flag.
     * 
     * @return mirror flag
     */
    public boolean getMirrorFlag() {
        return mirrorFlag;
    }

    /**
     * Returns scale factor.
     * 
     * @return scale factor
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Sets flip flag.
     * 
     * @param flipFlag
     *            flip flag
     */
    public void flip(final boolean flipFlag) {
        if (this.flipFlag == flipFlag) {
            return;
        }

        this.flipFlag = flipFlag;
        redraw();
    }

    /**
     * Sets mirror flag.
     * 
     * @param mirrorFlag
     *            mirror flag
     */
    public void mirror(final boolean mirrorFlag) {
        if (this.mirrorFlag == mirrorFlag) {
            return;
        }

        this.mirrorFlag = mirrorFlag;
        redraw();
    }

    /**
     * Sets scale factor.
     * 
     * @param scaleFactor
     *            scale factor
     */
    public void scale(final double scaleFactor) {
        // Exact comparison: any different factor recomputes the display size and redraws.
        if (this.scaleFactor == scaleFactor) {
            return;
        }

        this.scaleFactor = scaleFactor;
        // Passes the uncropped frame size; updateDisplaySize subtracts the crop itself.
        updateDisplaySize(frameSize);
    }

    /**
     * Sets auto-scale-on-resize flag.
     * 
     * @param autoScaleOnResize
     *            auto-scale-on-resize flag
     */
    public void setAutoScaleOnResize(final boolean autoScaleOnResize) {
        if (this.autoScaleOnResize == autoScaleOnResize) {
            return;
        }

        this.autoScaleOnResize = autoScaleOnResize;

        // Turning auto-scale on fits the frame to the recorded layout size at once; turning it off
        // makes applyAutoScale return false, so the scale goes back to 1.
        if (!applyAutoScale()) {
            scale(1);
        }
    }

    /**
     * Sets current frame data.
     * 
     * @param frame
     *            frame data
     */
    public void setFrame(final VideoFrame frame) {
        // Frames without pixel data are ignored and leave the current image on screen.
        if (frame == null || frame.rgb == null) {
            return;
        }

        final WritableImage image;

        // A new WritableImage is allocated for the first frame, after an image that is not
        // writable and when the frame size changes. Otherwise the current image is reused.
        if (setFrameSize(frame.width, frame.height) || !(this.image instanceof WritableImage)) {
            this.image = image = new WritableImage(frame.width, frame.height);
        } else {
            image = (WritableImage) this.image;
        }

        if (image != null) {
            // Copies frame.rgb as premultiplied ARGB ints with a scanline stride of frame.width,
            // so the array needs at least width times height values.
            image.getPixelWriter().setPixels(0, 0, frame.width, frame.height,
                    PixelFormat.getIntArgbPreInstance(), frame.rgb, 0,
                    frame.width);
        }

        redraw();
    }

    /**
     * Crops inner video frame image.
     * 
     * @param frameCropOffset
     *            frame crop offsets, or {@code null} to disable crop
     */
    public void setFrameCropOffset(final Insets frameCropOffset) {
        // There is no equality check, so each call recomputes the display size and redraws even
        // when the offsets are unchanged; the notifier's PendingFrame calls it before every frame.
        this.frameCropOffset = frameCropOffset;
        updateDisplaySize(frameSize);
    }

    public boolean setFrameSize(final int width,
            final int height) {
        // Returns true only when at least one dimension differs from the current frame size and is
        // positive. For example, going from 320x240 to 640x240 is a change, while going from
        // 320x240 to 320x0 is not.
        if (frameSize.getWidth() != width && width > 0 ||
            frameSize.getHeight() != height && height > 0) {
            updateFrameSize(new Dimension2D(width, height));
            // Auto-scale is reapplied because the fitting factor depends on the frame size.
            applyAutoScale();

            return true;
        }

        return false;
    }

    /**
     * Shows specified image.
     * 
     * @param image
     *            image to show, or {@code null} to clear canvas
     */
    public void setImage(final Image image) {
        showImage(image);
    }

    /**
     * Sets a single subtitle line.
     * 
     * @param subtitle
     *            subtitle
     */
    public void setSubtitle(final String subtitle) {
        // A null string clears the subtitle. Like the other subtitle setters this doesn't redraw,
        // so the text appears with the next redraw.
        subtitleLines = (subtitle == null)
                ? new String[] {}
                : new String[] { subtitle };
    }

    /**
     * Sets subtitle lines.
     * 
     * @param subtitleLines
     *            subtitle lines
     */
    public void setSubtitle(final String[] subtitleLines) {
        // Stored as given; redraw treats null as no subtitle.
        this.subtitleLines = subtitleLines;
    }

    /**
     * Sets subtitle text alignment.
     * 
     * @param alignment
     *            alignment
     */
    public void setSubtitleAlignment(final TextAlignment alignment) {
        subtitleAlignment = alignment;
    }

    /**
     * Sets subtitle text color.
     * 
     * @param subtitleColor
     *            color
     */
    public void setSubtitleColor(final Color subtitleColor) {
        // Null is ignored, so redraw always has a colour and a font to set.
        if (subtitleColor == null) {
            return;
        }

        this.subtitleColor = subtitleColor;
    }

    /**
     * Sets subtitle font.
     * 
     * @param subtitleFont
     *            font
     */
    public void setSubtitleFont(final Font subtitleFont) {
        if (subtitleFont == null) {
            return;
        }

        this.subtitleFont = subtitleFont;
    }

    /**
     * Resizable, so layout panes call resize; the min and max sizes below let a layout give it any
     * size from 1 pixel up.
     */
    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public double minWidth(final double height) {
        return 1;
    }

    @Override
    public double minHeight(final double width) {
        return 1;
    }

    @Override
    public double maxWidth(final double height) {
        return Double.MAX_VALUE;
    }

    @Override
    public double maxHeight(final double width) {
        return Double.MAX_VALUE;
    }

    @Override
    public void resize(final double width, final double height) {
        super.resize(width, height);

        // Changes of 5 pixels or less in both dimensions are ignored, so small layout changes
        // don't rescale. For example, with a last size of 640x480, a resize to 643x482 is ignored,
        // while 646x480 is recorded and rescaled.
        if (Math.abs(width - lastWidth) <= 5 &&
            Math.abs(height - lastHeight) <= 5) {
            return;
        }

        lastWidth = width;
        lastHeight = height;
        applyAutoScale();
    }

    // ========================================================================
    // Utilities

    private boolean applyAutoScale() {
        if (!autoScaleOnResize) {
            return false;
        }

        // Before any accepted resize there is no layout size to fit into.
        if (lastWidth == 0 || lastHeight == 0) {
            scale(1);
        } else {
            // The smaller of the two ratios is used so the whole frame, or cropped frame, fits.
            // For example, a layout of 800x400 and a frame of 320x240 give min(2.5, 1.667) = 1.667
            // and a display of about 533x400.
            scale(frameCropOffset == null ?
// @formatter:off
                Math.min(lastWidth       / frameSize.getWidth(),
                         lastHeight      / frameSize.getHeight())
                : Math.min(lastWidth     / (frameSize.getWidth()  -                          frameCropOffset.getLeft() - frameCropOffset.getRight()),
                           lastHeight    / (frameSize.getHeight() -                          frameCropOffset.getTop()  - frameCropOffset.getBottom()))
// @formatter:on
            );
        }

        return true;
    }

    /**
     * Updates frame size.
     * 
     * @param size
     *            new frame size
     */
    private void updateFrameSize(Dimension2D size) {
        // Reference comparison: an equal but distinct Dimension2D still updates. A null size
        // becomes the default.
        if (frameSize == size) {
            return;
        }

        if (size == null) {
            size = getDefaultFrameSize();
        }

        updateDisplaySize(frameSize = size);
    }

    /**
     * Shows specified image.
     * 
     * @param image
     *            image to show
     */
    private void showImage(final Image image) {
        // Replaces any frame image; if the new one is not a WritableImage, the next setFrame
        // allocates a fresh image rather than writing into it.
        this.image = image;

        if (image != null) {
            // Image sizes are truncated to int, and a size change may reapply auto-scale.
            setFrameSize((int) image.getWidth(),
                    (int) image.getHeight());
        }

        redraw();
    }

    private void updateDisplaySize(final Dimension2D size) {
        // Display size is the frame size minus the crop, times the scale factor. For example, a
        // 640x480 frame cropped 20 left and right and 10 top and bottom, at scale 1, gives
        // 600x460. If neither result exceeds 160x120 the default is used instead, so a 100x80
        // frame shows as 160x120.
        final Dimension2D
                                incomingDisplaySize = frameCropOffset == null ?
                                                                              new Dimension2D(
                                                                                      scaleFactor * size.getWidth(),
                                                                                      scaleFactor * size.getHeight())
// @formatter:off
                : new Dimension2D(scaleFactor * (size.getWidth()  -               frameCropOffset.getLeft() - frameCropOffset.getRight()),
                                  scaleFactor * (size.getHeight() -               frameCropOffset.getTop()  - frameCropOffset.getBottom())),
// @formatter:on
                assignedDisplaySize = incomingDisplaySize.getWidth() > getDefaultFrameSize()
                        .getWidth() ||
                                      incomingDisplaySize.getHeight() > getDefaultFrameSize()
                                              .getHeight() ?
                                                           incomingDisplaySize :
                                                           getDefaultFrameSize();

        // The canvas is resized only when its size differs from the clamped value.
        if (getWidth() != assignedDisplaySize.getWidth() || getHeight() != assignedDisplaySize.getHeight()) {
            // When this block runs, canvas size and display size become equal, so redraw's
            // centring offsets come out as zero.
            displaySize = assignedDisplaySize;
            prefWidth(assignedDisplaySize.getWidth());
            setWidth(assignedDisplaySize.getWidth());
            prefHeight(assignedDisplaySize.getHeight());
            setHeight(assignedDisplaySize.getHeight());
        }

        redraw();
    }

    /**
     * Redraws this canvas.
     */
    private void redraw() {
        final double width = getWidth(),
                     height = getHeight();

        // A canvas with zero width or height has nothing to draw on.
        if (width * height == 0) {
            return; // not ready yet
        }

        final GraphicsContext g = getGraphicsContext2D();

        // Centres the display area in the canvas. A non-zero offset leaves a margin, which is
        // filled black first.
        final double offsetX = (width - displaySize.getWidth()) / 2,
                     offsetY = (height - displaySize.getHeight()) / 2;

        if (offsetX != 0 || offsetY != 0) { // clean image
            g.setFill(Color.BLACK);
            g.fillRect(0, 0, width, height);
        }

        // translate composes with the current transform. The opposite translate at the end returns
        // the transform to identity, so the next call starts from zero.
        g.translate(offsetX, offsetY);

        final Image image = this.image;
        final Insets frameCropOffset = this.frameCropOffset;

        if (image != null) {
            if (frameCropOffset == null) {
                // A negative scale mirrors or flips about the origin. The matching translation by
                // the scaled image width or height moves the image back into positive coordinates.
                // Both add to the centring translation above.
                g.transform((mirrorFlag ? -1 : +1) * scaleFactor, 0, 0,
                        (flipFlag ? -1 : +1) * scaleFactor,
                                              mirrorFlag ?
                                                         scaleFactor *
                                                                 image.getWidth() :
                                                         0,
                                              flipFlag ?
                                                       scaleFactor *
                                                               image.getHeight() :
                                                       0);
                // For example, at scale 2 with width 320 and mirroring on, x becomes -2x + 640, so
                // pixel 0 lands at 640 and pixel 320 at 0.
                g.drawImage(image, 0, 0);
            } else {
                // @formatter:off
                final double sx =                                                  frameCropOffset.getLeft(), sy = frameCropOffset.getTop(),
                             sw = frameSize.getWidth()  - (frameCropOffset.getLeft() + frameCropOffset.getRight()),
                             sh = frameSize.getHeight() - (frameCropOffset.getTop()  + frameCropOffset.getBottom());
                
                // Mirroring and flipping use the cropped size sw and sh rather than the full image
                // size, so the cropped area lands back at the origin.
                g.transform((mirrorFlag ? -1 : +1) * scaleFactor, 0, 0,
                                   (flipFlag ? -1 : +1) * scaleFactor,
                                                         mirrorFlag ? scaleFactor*sw : 0,
                                                         flipFlag ? scaleFactor*sh : 0);
                
                // Copies the source rectangle to the origin at its own size, and the transform
                // above does the scaling. For example, a 640x480 frame with crop 20 left and right
                // and 10 top and bottom copies the source rectangle (20, 10, 600, 460).
                g.drawImage(image, sx, sy, sw, sh, 0, 0, sw, sh);
                // @formatter:on
            }
        }

        // draw overlays, in display area coordinates like the image
        g.setTransform(1, 0, 0, 1, offsetX, offsetY);

        // Overlays are drawn unscaled and unmirrored at their origin in display-area coordinates.
        // Those with no origin or no image are skipped.
        for (final ImageOverlay overlay : imageOverlays) {
            if (overlay.origin == null || overlay.image == null) {
                continue;
            }

            g.drawImage(overlay.image, overlay.origin.getX(),
                    overlay.origin.getY());
        }

        if (!animationOverlays.isEmpty()) {
            // One timestamp serves all animation overlays, so they stay in step within a redraw.
            // They advance only when redraw runs.
            final long now = System.nanoTime();

            for (final AnimationOverlay overlay : animationOverlays) {
                if (overlay.origin == null) {
                    continue;
                }

                g.drawImage(overlay.frame(now), overlay.origin.getX(),
                        overlay.origin.getY());
            }
        }

        if (subtitleLines == null || subtitleLines.length == 0) {
            // no subtitle
        } else {
            g.setFill(subtitleColor);
            g.setFont(subtitleFont);
            final double s = subtitleFont.getSize();
            // Lines stack downward from a start point (n + 1) font sizes above the display bottom,
            // so the last baseline sits 2 font sizes above it. For example, with height 480, font
            // size 24 and 2 lines, the baselines are at 408 and 432.
            double y = displaySize.getHeight() - (1 + subtitleLines.length) * s;
            // Left margin of 2 font sizes; RIGHT applies the same margin from the right edge.
            double x = 2 * s;
            // Reset on every call because the graphics context keeps a CENTER or RIGHT alignment
            // set by an earlier redraw.
            g.setTextAlign(TextAlignment.LEFT);

            switch (subtitleAlignment) {
                case CENTER:
                    // centred on the display area's width
                    g.setTextAlign(TextAlignment.CENTER);
                    x = displaySize.getWidth() / 2;
                    break;
                case RIGHT:
                    // ending 2 font sizes from the display area's right edge
                    g.setTextAlign(TextAlignment.RIGHT);
                    x = displaySize.getWidth() - x;
                    break;
                // JUSTIFY and any other value fall through to left alignment.
                default:
                case LEFT:
                    break;
            }

            for (final String subtitleLine : subtitleLines) {
                g.fillText(subtitleLine, x, y);
                y += s;
            }
        }

        g.translate(-offsetX, -offsetY);
    }

    // ========================================================================

    public static final class AnimationOverlay {

        /**
         * Label only; it is not used in drawing.
         */
        public final String   description;

        /**
         * Volatile, so a position set from another thread is seen by the next redraw; null hides
         * the overlay.
         */
        public volatile Point2D
                              origin;

        private final Image[] frames;
        private final long    periodNanos;

        /**
         * Cycle start in System.nanoTime units, set at construction or by reset.
         */
        private long          startNanos;

        public AnimationOverlay(final String description, final Point2D origin,
                final int periodMillis, final Image[] frames) {
            this.description = description;
            this.origin = origin;
            // Multiplied as long so that long periods fit. For example, 3000 ms is 3e9 ns, beyond
            // the int range.
            this.periodNanos = periodMillis * 1000L * 1000L;
            this.frames = frames;

            startNanos = System.nanoTime();
        }

        /**
         * Resets animation to the first frame.
         * 
         * @param startNanos
         *            nanosecond marking cycle start
         */
        public void reset(final long startNanos) {
            this.startNanos = startNanos;
        }

        /**
         * Returns frame image associated with specified nanosecond.
         * 
         * @param nanos
         *            nanoseconds
         * @return frame image
         */
        public Image frame(final long nanos) {
            // Maps the elapsed time within one period onto the frame array. For example, with a
            // 1000 ms period, 4 frames and 2.6 s elapsed, the time is 0.6e9 ns into the cycle, and
            // 0.6e9 * 4 / 1e9 = 2 selects frames[2]. The index is in range only when nanos is not
            // earlier than startNanos and the period is positive.
            return frames[(int) ((nanos - startNanos) % periodNanos *
                    frames.length / periodNanos)];
        }
    }

    /**
     * A static image drawn at its origin. Origin and image are volatile and can be replaced from
     * other threads, taking effect at the next redraw; toString gives the description.
     */
    public static final class ImageOverlay {

        public final String  description;

        public volatile Point2D
                             origin;
        public volatile Image
                             image;

        public ImageOverlay(final String description, final Point2D origin,
                final Image image) {
            this.description = description;
            this.origin = origin;
            this.image = image;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
