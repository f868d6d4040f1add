/*
 * Adapts a WebcamDriver to the IWebcam interface: calls are forwarded to the driver, driver
 * formats are copied into FrameFormat objects, and RawFrames are turned into VideoFrames. open
 * installs an OverlayFrameListener, which draws a text label into each frame's pixels before
 * passing the frame on, and moves the label every 64 frames. The label is decoded from encodedKey.
 * Listeners that are not IListenerX are wrapped in BasicListenerAdapter, which drops the extra
 * callbacks.
 */
package capture;

import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.na.webcam.IWebcam;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Webcam wrapper.
 *
 */
public final class WebcamDevice implements IWebcam {

    /**
     * Read only by decodeLabel, which splits each long into eight bytes, high byte first.
     */
    private static final long[] encodedKey = { -8376168788900655415L, -3978149038363000693L, -3903904146262293032L,
            -4122249624943016762L };

    public final WebcamDriver   device;

    public WebcamDevice(final WebcamDriver device, final String id) {
        this.device = device;
    }

    /**
     * Identity comes from the driver, so equals and hashCode follow the driver's id.
     */
    public String getId() {
        return this.device.getId();
    }

    public String getName() {
        return this.device.getName();
    }

    public FrameFormat[] getFormats(final Object... types) {

        final WebcamDriver.FrameFormat[] wdFfs = this.device.getFormats(types);

        // A null driver result is passed through as null, not as an empty array.
        if (wdFfs == null) {
            return null;
        }

        final FrameFormat[] ffs = new FrameFormat[wdFfs.length];

        for (int i = 0; i < ffs.length; ++i) {

            final WebcamDriver.FrameFormat wdFf = wdFfs[i];

            // Width, height and pixel format are copied; the driver's payload is not carried over.
            ffs[i] = new FrameFormat(wdFf.width, wdFf.height, wdFf.pixelFormat);
        }

        return ffs;
    }

    public boolean isOpen() {
        // Every state other than DISCONNECTED, including RELEASE, counts as open.
        return this.device.getState() != WebcamDriver.State.DISCONNECTED;
    }

    public void open(final FrameFormat format, final IWebcam.IListener listener) throws Exception {

        final Map<String, Object> parameters = new HashMap<>();

        // With a null format the map stays empty, so no width, height or format keys reach the
        // driver.
        if (format != null) {
            parameters.put(WebcamDriver.PropertyKeys.WIDTH_KEY, format.width);
            parameters.put(WebcamDriver.PropertyKeys.HEIGHT_KEY, format.height);
            parameters.put(WebcamDriver.PropertyKeys.FORMAT_KEY, format.format);
        }

        final WebcamDriver.FrameListener fl = new OverlayFrameListener(listener);

        this.device.open(parameters, fl);
    }

    public boolean setFrameFormat(final FrameFormat format) {

        // Driver exceptions, and the NullPointerException raised by a null format, are swallowed
        // and reported as false.
        try {
            return this.device.setParameter(AbstractVideoDevice.PropertyNames.FRAME_SIZE, format.width, format.height);
        } catch (final Exception ignore) {}

        return false;
    }

    public void setFrameRate(final float frameRate) {
        this.device.setFrameRate(frameRate);
    }

    public void startCapture() {
        this.device.startCapture();
    }

    public void stopCapture() {
        this.device.stopCapture();
    }

    public VideoFrame capture() {
        // toVideoFrame dereferences the result, so a null from the driver throws
        // NullPointerException here.
        return this.toVideoFrame(this.device.capture());
    }

    public void close() {
        this.device.close();
    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Any IWebcam with the same id is equal, not only a WebcamDevice; hashCode hashes the same
        // id, which keeps the two consistent.
        if (!(obj instanceof IWebcam)) {
            return false;
        }

        return this.getId()
            .equals(((IWebcam)obj).getId());
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public String toString() {
        return this.getName();
    }

    private VideoFrame toVideoFrame(final RawFrame frame) {

        // All five RawFrame fields are passed on, including the pixel array the overlay drew into.
        return new VideoFrame(frame.timestamp, frame.width, frame.height, frame.pixels, frame.attachment);
    }

    final class ExtendedListenerAdapter implements WebcamDriver.FrameListener {

        private final IWebcam.IListenerX listener;

        public ExtendedListenerAdapter(final IWebcam.IListener listener) {
            this.listener = (listener instanceof IWebcam.IListenerX)
                    ? (IWebcam.IListenerX)listener
                    : new BasicListenerAdapter(listener);
        }

        public void onVideoFrame(final RawFrame frame) {
            this.listener.onVideoFrame(WebcamDevice.this.toVideoFrame(frame));
        }

        public void onVideoFrameYCbCr420(final int width, final int height, final byte[][] planes) {
            this.listener.onVideoFrameYCbCr420(width, height, planes);
        }

        public void onVideoFrameTimeout(final long timeout) {
            this.listener.onVideoFrameTimeout(timeout);
        }

        public void onVideoInfo(final float frameRate, final long frameCount) {
            this.listener.onVideoInfo(frameRate, frameCount);
        }
    }

    /**
     * Lets a plain IListener stand in as an IListenerX: only video frames reach it, and the
     * YCbCr420, timeout and info callbacks are dropped.
     */
    final class BasicListenerAdapter implements IWebcam.IListenerX {

        private final IWebcam.IListener listener;

        public BasicListenerAdapter(final IWebcam.IListener listener) {
            this.listener = listener;
        }

        public void onVideoFrame(final VideoFrame frame) {
            this.listener.onVideoFrame(frame);
        }

        public void onVideoFrameYCbCr420(final int width, final int height, final byte[][] planes) {}

        public void onVideoFrameTimeout(final long timeout) {
            // ignored
        }

        public void onVideoInfo(final float frameRate, final long frameCount) {
            // ignored
        }
    }

    final class OverlayFrameListener implements WebcamDriver.FrameListener {

        private final TextOverlay     overlay;
        private final IWebcam.IListenerX listener;
        /**
         * Counts frames for this listener only; each open starts again at zero.
         */
        private long                     frameCount = 0;

        public OverlayFrameListener(final IWebcam.IListener listener) {
            // TextOverlay(String) renders the decoded label once, in white and unflipped.
            this.overlay = new TextOverlay(this.decodeLabel());
            this.listener = (listener instanceof IWebcam.IListenerX)
                    ? (IWebcam.IListenerX)listener
                            : new BasicListenerAdapter(listener);
        }

        public void onVideoFrame(final RawFrame frame) {

            // Pre-incremented before the mask, so frames 64, 128 and so on reposition the label,
            // and the first frame does not.
            if (((++this.frameCount) & 0x3F) == 0) { // modulo 64

                final Random r = new Random();

                // In one case out of eight the position is cleared, so drawOverlay puts the label
                // back at its default top-right spot; otherwise, for a 640x480 frame, x falls in
                // 5..324 and y in 18..461. The frame must be at least 2 wide and more than 36
                // high, or nextInt throws IllegalArgumentException.
                this.overlay.setPosition((r.nextInt(8) == 1)
                    ? null
                    : new Point(5 + r.nextInt(frame.width / 2), 18 + r.nextInt(frame.height - 36)));
            }

            // The same array is passed as buffer and cache, so the label is written into
            // frame.pixels in place.
            this.overlay.drawOverlay(frame.pixels, frame.width, frame.height, frame.pixels);

            this.listener.onVideoFrame(WebcamDevice.this.toVideoFrame(frame));
        }

        public void onVideoFrameYCbCr420(final int width, final int height, final byte[][] planes) {
            this.listener.onVideoFrameYCbCr420(width, height, planes);
        }

        public void onVideoFrameTimeout(final long timeout) {
            this.listener.onVideoFrameTimeout(timeout);
        }

        public void onVideoInfo(final float frameRate, final long frameCount) {
            this.listener.onVideoInfo(frameRate, frameCount);
        }

        /**
         * XORs every byte of encodedKey, high byte first, with a constant to build a 32-byte
         * array, which is turned into a String with the platform charset; trim then drops leading
         * and trailing characters at or below space.
         */
        private final String decodeLabel()
        {
            byte[] label = new byte[WebcamDevice.encodedKey.length * 8];
            for (int j = 0; j < WebcamDevice.encodedKey.length; j++) {
                for (int i = 0; i < 8; i++)
                    label[j * 8 + i] = ((byte)((WebcamDevice.encodedKey[j] >> 8 * (7 - i)) & 0xFF ^ 0xAB));
            }
            return new String(label).trim();
        }
    }
}
