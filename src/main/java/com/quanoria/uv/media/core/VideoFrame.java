/*
 * Holds one picture as an int array of ARGB pixels, with its width, height and timestamp and a
 * changeable attachment slot. The shorter constructors delegate to the full one, using 0 for the
 * timestamp and null for the attachment.
 */
package com.quanoria.uv.media.core;

/**
 * Video frame: ARGB pixels with their size, timestamp and optional attachment.
 */
public final class VideoFrame {

    public final long   timestamp;

    public final int    width;

    public final int    height;

    /**
     * The array is kept as given, not copied, so later writes to it by the caller show in the
     * frame.
     */
    public final int[]  rgb;

    /**
     * This is the only field that can be reassigned after construction.
     */
    public Object attachment = null;

    public VideoFrame(final long timestamp, final int width, final int height,
            final int[] rgb, final Object attachment) {
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.rgb = rgb;
        this.attachment = attachment;
    }

    public VideoFrame(final long timestamp, final int width, final int height, final int[] rgb) {
        this(timestamp, width, height, rgb, null);
    }

    public VideoFrame(final int width, final int height, final int[] rgb) {
        this(0, width, height, rgb, null);
    }
}
