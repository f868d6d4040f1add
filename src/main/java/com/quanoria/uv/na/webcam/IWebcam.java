/*
 * Defines a video source that reports an id, a name and its offered frame formats. It opens with a
 * chosen FrameFormat and a listener, can change format or frame rate, starts and stops capture,
 * returns single frames from capture, and closes. FrameFormat and its screen variant are the value
 * types passed between caller and implementation.
 */
package com.quanoria.uv.na.webcam;

import com.quanoria.uv.media.core.VideoFrame;

public interface IWebcam
{
    public interface IListener
    {
        public void onVideoFrame (final VideoFrame frame);
    }

    /**
     * open is typed to the base IListener, so these callbacks are reachable only when the object
     * passed in also implements IListenerX.
     */
    public interface IListenerX extends IListener
    {
        public void onVideoFrameTimeout (final long millis);

        public void onVideoFrameYCbCr420 (final int width, final int height, final byte planes[][]);

        public void onVideoInfo (final float fps, final long frameCount);
    }

    public static class FrameFormat
    {
        /**
         * The characters are packed first into the lowest byte: 1 << 3, 2 << 3 and 3 << 3 are
         * shifts of 8, 16 and 24 bits, so 'I' sits in bits 0 to 7 and '0' in bits 24 to 31.
         */
        public final static int I420 = 'I'
                                        | ('4' << (1 << 3))
                                        | ('2' << (2 << 3))
                                        | ('0' << (3 << 3));

        public final static int MJPG = 'M'
                                        | ('J' << (1 << 3))
                                        | ('P' << (2 << 3))
                                        | ('G' << (3 << 3));

        /**
         * 0L means no pixel format, and toString then omits it.
         */
        public final long format;

        public final int  width, height;

        public FrameFormat (final int width, final int height)
        {
            this (width, height, 0L);
        }

        public FrameFormat (final int width, final int height, final long format)
        {
            this.width = width;
            this.height = height;
            this.format = format;
        }

        @Override
        public boolean equals (final Object o)
        {
            if(o == null) {
                return false;
            }

            if(o == this) {
                return true;
            }

            if(!(o instanceof FrameFormat)) {
                return false;
            }

            final FrameFormat frameFormat = (FrameFormat) o;
            if(this.width != frameFormat.width) {
                return false;
            }
            if(this.height != frameFormat.height) {
                return false;
            }
            if(this.format != frameFormat.format) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode ()
        {
            // Hashing on width alone keeps the hashes of equal formats equal, since equals
            // requires the same width; 640x480 and 640x360 share a hash.
            return this.width;
        }

        @Override
        public String toString ()
        {
            final StringBuilder sb = new StringBuilder ();
            sb.append ("FrameFormat [").append (this.width).append ("x").append (this.height);
            if(this.format != 0L) {
                // A zero format skips this branch, so 640x480 prints as FrameFormat [640x480];
                // otherwise the long is cast to int and only its low 32 bits reach the conversion.
                sb.append ("x").append (capture.FourCC.fourCCToString ((int) this.format));
            }
            sb.append ("]");

            return sb.toString ();
        }
    }

    /**
     * equals and hashCode are inherited, so x and y take no part in comparison; two equal-sized
     * regions with the same format at different positions are equal.
     */
    public final static class ScreenFrameFormat extends FrameFormat
    {
        public final int x, y;

        public ScreenFrameFormat (final int x, final int y, final int w, final int h)
        {
            this (x, y, w, h, 0L);
        }

        public ScreenFrameFormat (final int x, final int y, final int w, final int h, final long format)
        {
            super (w, h, format);

            this.x = x;
            this.y = y;
        }

        /**
         * Unlike the parent's toString, this one never prints the format.
         */
        @Override
        public String toString ()
        {
            final StringBuilder sb = new StringBuilder ();
            sb.append ("ScreenFrameFormat [");
            sb.append (this.x).append (",").append (this.y).append (" ");
            sb.append (this.width).append ("x").append (this.height);
            sb.append ("]");

            return sb.toString ();
        }
    }

    public String getId ();

    public String getName ();

    public FrameFormat[] getFormats (final Object... arguments);

    public boolean isOpen ();

    public void open (final FrameFormat format, final IListener listener) throws Exception;

    /**
     * Tries to change capture frame format.
     *
     * @return <code>true</code> if format changed; <code>false</code> -
     *         otherwise.
     */
    public boolean setFrameFormat (final FrameFormat frameFormat);

    public void setFrameRate (final float frameRate);

    public void startCapture ();

    public void stopCapture ();

    public VideoFrame capture ();

    public void close ();
}
