package capture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

/**
 * Overlay that draws a single line of text into frame pixels.
 */
public final class TextOverlay implements FrameOverlay {

    /**
     * Pure black would be lost because renderText keeps only nonzero pixels, and black stores as 0
     * in a TYPE_INT_RGB raster. Blue 1 is used instead so black text still shows.
     */
    private static final Color SUBSTITUTE_BLACK = new Color(0x00, 0x00, 0x01);

    private String    text         = "";
    private Color     color        = SUBSTITUTE_BLACK;
    /**
     * Stays null until renderText accepts some text. drawOverlay dereferences it, so drawing needs
     * non-empty text first.
     */
    private Dimension textSize     = null;
    private Point     position     = null;
    /**
     * Each entry is an offset into a row-major grid that is textSize.width pixels wide and 20 rows
     * high. For example, with a width of 40, offset 85 is row 2, column 5.
     */
    private int[]     pixelIndices = null;

    /**
     * These hold the frame size of the last draw, -1 before the first. A size change after that
     * recomputes the default position.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    public TextOverlay() {
        this("default");
    }

    public TextOverlay(final String text) {
        this.setText(text);
    }

    public TextOverlay(final String text, final Color color) {
        this.setTextColored(text, color);
    }

    public TextOverlay(final String text, final Color color, final boolean flipVertically) {
        this.renderText(text, color, flipVertically);
    }

    /**
     * Sets new text color.
     * <p/>
     * Black color is substituted with an almost-black color.
     * Null values are replaced with white color.
     */
    public void setColor(final Color color) {
        // Null becomes white and black becomes SUBSTITUTE_BLACK. Any other color is kept as given.
        this.color = (color == null)
            ? Color.WHITE
            : Color.BLACK.equals(color) ? SUBSTITUTE_BLACK : color;
    }

    public void setText(final String text) {
        this.renderText(text, Color.WHITE, false);
    }

    public void setTextColored(final String text, final Color color) {
        this.renderText(text, color, true);
    }

    /**
     * Set new text to render. Null, empty or unchanged text is ignored.
     * <p/>
     * When flipVertically is set, the rendered text is flipped vertically.
     * The overlay position is reset afterwards.
     */
    public void renderText(final String str, final Color color, final boolean flipVertically) {

        // This test runs before the color is applied, so passing the same text with a new color
        // changes nothing.
        if ((str == null) || (str.length() == 0) || this.text.equals(str)) {
            return;
        }

        this.text = str;
        this.setColor(color);

        // The text is drawn once into a scratch image 20 high with baseline 15, 320 wide or as
        // wide as the text if that is wider. Only the text's own width is kept from it.
        BufferedImage image    = new BufferedImage(320, 20, BufferedImage.TYPE_INT_RGB);
        Graphics      graphics = image.getGraphics();

        this.textSize = graphics
            .getFontMetrics()
                .getStringBounds(str, graphics)
                    .getBounds()
                        .getSize();

        if (this.textSize.width > image.getWidth()) {
            image    = new BufferedImage(this.textSize.width, 20, BufferedImage.TYPE_INT_RGB);
            graphics = image.getGraphics();
        }

        graphics.setColor(this.color);
        graphics.drawString(this.text, 0, 15);

        // A null position makes the next drawOverlay put the text at the frame's top right.
        this.position = null;

        // The raster is cropped to the text width so that the row stride of the offsets equals
        // textSize.width.
        Raster r = image.getData(new Rectangle(0, 0, this.textSize.width, image.getHeight()));

        if (flipVertically) {

            // This maps row y to row 19 - y, which flips the text upside down within its 20-pixel
            // band.
            final AffineTransform transform = new AffineTransform();

            transform.translate(0, image.getHeight());
            transform.scale(1, -1);

            r = new AffineTransformOp(transform, null).filter(r, null);
        }

        if (r.getDataBuffer() instanceof DataBufferInt) {

            final int[] data = ((DataBufferInt)r.getDataBuffer()).getData();
            int         p    = 0;

            this.pixelIndices = new int[data.length];

            for (int idx = 0; idx < data.length; ++idx) {

                // Any nonzero sample counts as text, and zero counts as background.
                if (data[idx] != 0) {
                    this.pixelIndices[p++] = idx;
                }
            }

            // The collected offsets are trimmed to the p entries found, so the array has no
            // trailing zeros.
            if (p == 0) {
                this.pixelIndices = new int[0];
            } else if (p >= 1) {
                final int[] a = new int[p];

                System.arraycopy(this.pixelIndices, 0, a, 0, a.length);
                this.pixelIndices = a;
            }

            return;
        }

        // A raster that does not use an int buffer yields an overlay that draws nothing.
        this.pixelIndices = new int[0];
    }

    /** Set the overlay position */
    public void setPosition(final Point position) {
        this.position = position;
    }

    /**
     * The position plus the text extent must lie inside the frame. Otherwise the write runs past
     * the array or wraps into the next row.
     */
    public int[] drawOverlay(int[] frameBuffer, final int width, final int height,
                             final int[] frameBufferCachable) {

        // A default position is recomputed when none is set or the frame size changed since the
        // last draw, placing the text 5 pixels from the right edge on the top row.
        if ((this.position == null) || ((this.lastWidth != -1)
                && ((this.lastWidth != width) || (this.lastHeight != height)))) {
            this.position = new Point(width - this.textSize.width - 5, 0);
        }
        this.lastWidth = width;
        this.lastHeight = height;

        // Only the pixels of the glyphs are overwritten, and all of them get one opaque color.
        final int rgb       = this.color.getRGB();

        for (int i = 0; i < this.pixelIndices.length; i++) {

            final int idx = this.pixelIndices[i];
            final int y = idx / this.textSize.width;
            final int x = idx - (y * this.textSize.width);

            frameBuffer[(this.position.y + y) * width + (this.position.x + x)] = rgb;
        }

        return frameBuffer;
    }
}
