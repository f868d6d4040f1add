package capture;

/**
 * Simple wrapper for raw frame data: dimension and pixels.
 * 
 * 
 */
public final class RawFrame {

    /** Frame timestamp. */
    public final long   timestamp;

    /** Frame width. */
    public final int    width;

    /** Frame height. */
    public final int    height;

    /** Frame pixels. */
    public final int[]  pixels;

    /** Attachment (extra info associated with frame). */
    public Object attachment = null;

    /**
     * Constructs a copy of another frame with a new timestamp.
     * 
     * @param timestamp
     *            frame timestamp
     * @param frame
     *            another frame
     */
    public RawFrame(final long timestamp, final RawFrame frame) {
        // The copy shares the other frame's pixel array and attachment object.
        this(timestamp, frame.width, frame.height, frame.pixels,
                frame.attachment);
    }

    /**
     * Constructs new frame without attachment.
     * 
     * @param timestamp
     *            frame timestamp
     * @param width
     *            frame width
     * @param height
     *            frame height
     * @param pixels
     *            frame pixels
     */
    public RawFrame(final long timestamp, final int width, final int height,
            final int[] pixels) {
        this(timestamp, width, height, pixels, null);
    }

    /**
     * Constructs new frame with attachment.
     * 
     * @param timestamp
     *            frame timestamp
     * @param width
     *            frame width
     * @param height
     *            frame height
     * @param pixels
     *            frame pixels
     * @param attachment
     *            associated data
     */
    public RawFrame(final long timestamp, final int width, final int height,
            final int[] pixels, final Object attachment) {
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        // The array is stored as given. Changes made through the caller's reference show up in
        // this frame.
        this.pixels = pixels;
        this.attachment = attachment;
    }

    /**
     * Constructs new frame without timestamp.
     * 
     * @param width
     *            frame width
     * @param height
     *            frame height
     * @param pixels
     *            frame pixels
     */
    public RawFrame(final int width, final int height, final int[] pixels) {
        this(0, width, height, pixels, null);
    }

    /**
     * Constructs new frame without timestamp. Pixels are automatically
     * allocated.
     * 
     * @param width
     *            frame width
     * @param height
     *            frame height
     */
    public RawFrame(final int width, final int height) {
        // The array holds width * height pixels, all zero.
        this(0, width, height, new int[width * height]);
    }

    /**
     * Constructs new frame without timestamp but with attachment.
     * 
     * @param width
     *            frame width
     * @param height
     *            frame height
     * @param pixels
     *            frame pixels
     * @param attachment
     *            associated data
     */
    public RawFrame(final int width, final int height, final int[] pixels,
            final Object attachment) {
        this(0, width, height, pixels, attachment);
    }

    public String toString() {
        // The label says VideoFrame even though the class is RawFrame.
        return "VideoFrame [" + this.width + "x" + this.height + ", "
                + this.timestamp + "]";
    }
}
