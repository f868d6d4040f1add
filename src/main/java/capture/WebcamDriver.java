package capture;

import java.util.Map;

/**
 * Video capture driver interface.
 * 
 * 
 */
public interface WebcamDriver {

	/** Default capture width. */
	public static final int DEFAULT_WIDTH = 320;

	/** Default capture height. */
	public static final int DEFAULT_HEIGHT = 240;

	/** Default frame rate. */
	public static final double DEFAULT_FRAME_RATE = 10.0;

	/** Default capture timeout in milliseconds. */
	public static final int DEFAULT_TIMEOUT_MS = 1000;

	/**
	 * Return driver identifier.
	 * 
	 * @return driver identifier
	 */
	public String getId();

	/**
	 * Return the device name.
	 * 
	 * @return device name
	 */
	public String getName();

	/**
	 * Return frame formats supported by this driver.
	 * 
	 * @return array of supported frame formats, or <code>null</code>
	 */
	public FrameFormat[] getFormats(final Object... info);

	/**
	 * Return current driver state.
	 * 
	 * @return driver state
	 */
	public State getState();

	/**
	 * Open the driver.
	 * 
	 * @param parameters
	 *            driver-specific parameters, see {@link PropertyKeys}
	 * @param listener
	 *            frame listener
	 * @throws Exception
	 *             if opening failed
	 * @throws IllegalStateException
	 *             if the driver is in a wrong state
	 */
	public void open(final Map<String, Object> parameters,
			final FrameListener listener) throws Exception,
			IllegalStateException;

	/**
	 * Set driver-specific parameter.
	 * 
	 * @param parameterName
	 *            parameter string name
	 * @param args
	 *            arguments for the parameter
	 * @return <code>true</code> if parameter was set successfully;
	 *         <code>false</code> otherwise
	 * @throws Exception
	 *             if setting the parameter failed
	 * @throws IllegalStateException
	 *             if the driver is in a wrong state
	 */
	public boolean setParameter(String parameterName, Object... args)
			throws Exception, IllegalStateException;

	/**
	 * Set frame rate.
	 * 
	 * @param frameRate
	 *            new frame rate
	 * @throws IllegalStateException
	 *             if the driver is in a wrong state
	 */
	public void setFrameRate(final float frameRate)
			throws IllegalStateException;

	/**
	 * Start delivering frames to the listener.
	 * 
	 * @throws IllegalStateException
	 *             if the driver is in a wrong state
	 */
	public void startCapture() throws IllegalStateException;

	/**
	 * Stop delivering frames.
	 * 
	 * @throws IllegalStateException
	 *             if the driver is in a wrong state
	 */
	public void stopCapture() throws IllegalStateException;

	/**
	 * Capture a single frame.
	 * 
	 * @return captured frame
	 * @throws IllegalStateException
	 *             if the driver is in a wrong state
	 */
	public RawFrame capture() throws IllegalStateException;

	/**
	 * Close the driver.
	 */
	public void close();

	/**
	 * Video driver states.
	 */
	public static enum State {

		DISCONNECTED,

		INIT,

		CAPTURE_SINGLE_FRAME,

		CAPTURE,

		RELEASE;

		/**
		 * Return a copy of the array of video driver states.
		 * 
		 * @return array of video driver states
		 * @see #values()
		 */
		public static State[] all() {
			// values() already returns a new array, so the clone only adds a second copy.
			return values().clone();
		}

		/**
		 * Parse state from its name.
		 * 
		 * @param state
		 *            string representation of the state
		 * @return video driver state for string argument
		 */
		public static State parse(final String state) {
			// An unknown name throws IllegalArgumentException, and a null name throws
			// NullPointerException.
			return Enum.valueOf(State.class, state);
		}
	}

	/**
	 * Video driver frame listener.
	 * 
	 * 
	 */
	public static interface FrameListener {

		/**
		 * Called when a frame with pixel data is received.
		 * 
		 * @param frame
		 *            frame data
		 */
		void onVideoFrame(RawFrame frame);

		/**
		 * Called when a YCbCr 420 frame is received.
		 * 
		 * @param width
		 *            frame width
		 * @param height
		 *            frame height
		 * @param planes
		 *            plane data
		 */
		void onVideoFrameYCbCr420(int width, int height, byte[][] planes);

		/**
		 * Called when no frame was delivered in time.
		 * 
		 * @param timeout
		 *            timeout
		 */
		void onVideoFrameTimeout(long timeout);

		/**
		 * Called with capture information.
		 * 
		 * @param frameRate
		 *            frame rate
		 * @param frameCount
		 *            frame count
		 */
		void onVideoInfo(float frameRate, long frameCount);
	}

	/**
	 * Video driver extended listener with buffer, initialization, configuration,
	 * packet and grab error callbacks.
	 * 
	 * 
	 */
	public static interface ExtendedFrameListener extends FrameListener {

		/**
		 * Return pixel buffer of the given size.
		 * 
		 * @param size
		 *            frame buffer size
		 * @return frame buffer of requested size
		 */
		int[] getBuffer(int size);

		/**
		 * Called before the driver is initialized.
		 */
		void onInitializing();

		/**
		 * Called when the driver failed to initialize.
		 * 
		 * @param t
		 *            occurred error
		 */
		void onInitError(Throwable t);

		/**
		 * Called when the driver is initialized.
		 */
		void onInitialized();

		/**
		 * Called before a configuration operation runs.
		 * 
		 * @param name
		 *            operation name
		 * @param args
		 *            arguments
		 */
		void onConfiguring(String name, Object[] args);

		/**
		 * Called when a configuration operation failed.
		 * 
		 * @param name
		 *            operation name
		 * @param args
		 *            arguments
		 * @param t
		 *            throwable
		 */
		void onConfigureError(String name, Object[] args, Throwable t);

		/**
		 * Called when a configuration operation succeeded.
		 * 
		 * @param name
		 *            operation name
		 * @param args
		 *            arguments
		 */
		void onConfigured(String name, Object[] args);

		/**
		 * Called for each captured packet.
		 * 
		 * @param pixelFormat
		 *            pixel format of the packet
		 * @param data
		 *            packet data
		 * @return result flag
		 */
		boolean onPacket(int pixelFormat, byte[] data);

		/**
		 * Called when grabbing a frame failed.
		 * 
		 * @param cause
		 *            error cause
		 */
		void onGrabError(Throwable cause);
	}

	/**
	 * Listener that does nothing.
	 * 
	 * 
	 */
	public static class NullListener implements ExtendedFrameListener {

		/** Empty constructor. */
		public NullListener() {
		}

		public void onVideoFrame(final RawFrame frame) {
		}

		public void onVideoInfo(final float frameRate, final long frameCount) {
		}

		public void onVideoFrameYCbCr420(final int width, final int height,
				final byte[][] planes) {
		}

		public void onVideoFrameTimeout(final long timeout) {
		}

		public int[] getBuffer(final int size) {
			// A null buffer leaves allocation to the driver.
			return null;
		}

		public void onInitializing() {
		}

		public void onInitError(final Throwable t) {
		}

		public void onInitialized() {
		}

		public void onConfiguring(final String name, final Object[] args) {
		}

		public void onConfigureError(final String name, final Object[] args, Throwable t) {
		}

		public void onConfigured(final String name, final Object[] args) {
		}

		public boolean onPacket(final int pixelFormat, final byte[] data) {
			// Returns true for every packet.
			return true;
		}

		public void onGrabError(final Throwable cause) {
		}
	}

	/**
	 * Util class for storing frame format data.
	 * 
	 * 
	 */
	public static final class FrameFormat {

		/** Frame width. */
		public final int width;

		/** Frame height. */
		public final int height;

		/** Pixel format (FourCC). */
		public final long pixelFormat;

		/** Driver-specific data associated with the format. */
		public Object payload = null;

		/**
		 * Constructs new frame format with pixel format set to zero.
		 * 
		 * @param width
		 *            frame width
		 * @param height
		 *            frame height
		 */
		public FrameFormat(final int width, final int height) {
			this(width, height, 0);
		}

		/**
		 * Constructs new frame format.
		 * 
		 * @param width
		 *            frame width
		 * @param height
		 *            frame height
		 * @param pixelFormat
		 *            pixel format
		 */
		public FrameFormat(final int width, final int height, final long pixelFormat) {
			this.width = width;
			this.height = height;
			this.pixelFormat = pixelFormat;
		}

		/**
		 * Constructs new frame format with additional payload data.
		 * 
		 * @param width
		 *            frame width
		 * @param height
		 *            frame height
		 * @param pixelFormat
		 *            pixel format
		 * @param payload
		 *            driver-specific data
		 */
		public FrameFormat(final int width, final int height,
				final long pixelFormat, final Object payload) {
			this.width = width;
			this.height = height;
			this.pixelFormat = pixelFormat;
			this.payload = payload;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}

			if (obj == this) {
				return true;
			}

			if (!(obj instanceof FrameFormat)) {
				return false;
			}

			final FrameFormat format = (FrameFormat) obj;

			if (this.width != format.width) {
				return false;
			}

			if (this.height != format.height) {
				return false;
			}

			if (this.pixelFormat != format.pixelFormat) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Only the width is hashed. This stays consistent with equals, which compares width,
			// height and pixel format but not payload.
			return this.width;
		}

		@Override
		public String toString() {
			return "FrameFormat ["
					+ this.width
					+ "x"
					+ this.height
					+ ((this.pixelFormat != 0) ? "x" + this.pixelFormat : "")
					+ "]";
		}
	}

	/**
	 * Property keys used in
	 * {@link WebcamDriver#open(Map, FrameListener)} method.
	 * 
	 * 
	 */
	public static final class PropertyKeys {

		/** Keys for frame width, height, format and logger. */
		public static final String WIDTH_KEY = "frame.width",
				HEIGHT_KEY = "frame.height",
				FORMAT_KEY = "frame.format",
				LOGGER_KEY = "logger";

		/** Do not allow instances of this class to be constructed. */
		private PropertyKeys() {
		}
	}
}
