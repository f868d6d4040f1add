/*
 * Runs a video device on its own capture thread and drives a pluggable VideoDriver through
 * initialization, configuration, continuous or single-frame grabbing, and release. Callers on
 * other threads steer the thread by writing its volatile state or by queueing one pending
 * Operation, and the thread polls for these on every pass. The thread reports back through a chain
 * of listeners: StatusCallback turns init and configure callbacks into the results that open and
 * setParameter wait for, FrameRecorder keeps the latest frame, and ListenerAdapter stands in for
 * plain FrameListeners. A driver must be set before open, and open must succeed before the control
 * methods, which otherwise throw IllegalStateException. publishFrame and takeFrame give subclasses
 * a one-slot handoff of raw bytes between threads.
 */
package capture;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for diverse video device implementations.
 */
public abstract class AbstractVideoDevice implements WebcamDriver {
    /**
     * A deferred configuration step: the capture thread reads its name and arguments for the
     * listener callbacks, then calls apply on its own thread between captures.
     */
    public static interface Operation {
        String getName();

        Object[] getArguments();

        void apply() throws Exception;
    }

    /**
     * Backend for a device. initialize, grabFrame and close are called only from the capture
     * thread, while getFrameSizes and createOperation run on the caller's thread.
     */
    public static interface VideoDriver {
        void initialize(Map<String, Object> props) throws Exception;

        FrameFormat[] getFrameSizes(Object... args);

        /**
         * A null result makes setParameter return false; requireProperty turns that null into an
         * exception instead.
         */
        Operation createOperation(String name, Object... args) throws Exception;

        /**
         * Returns nothing, so results reach the caller only through the given listener.
         */
        void grabFrame(long ts, ExtendedFrameListener callback);

        void close();
    }

    /**
     * Common names for properties that may be supported by webcam driver.
     */
    public static final class PropertyNames {
        /**
         * Camera frame size property name.
         */
        public static final String FRAME_SIZE = "frameSize";

        /**
         * Camera frame size and format property name.
         */
        public static final String FRAME_SIZE_AND_FORMAT = "frameSizeAndFormat";

        private PropertyNames() {
        }
    }

    /**
     * Stored in initResult or configResult when a step finished without error; a Throwable stored
     * there instead is rethrown by waitForResult.
     */
    private static final String SUCCESS = "success";

    private final String id;
    private final String name;

    /**
     * Must be set through setDriver before getFormats or open is called; open hands it to the
     * capture thread.
     */
    private VideoDriver driver = null;

    /**
     * Non-null from open until close or an initialization failure; getState and ensureInitialized
     * treat null as not opened.
     */
    private volatile CaptureThread captureThread = null;
    /**
     * One-slot handoff from setParameter to the capture thread, which applies the operation and
     * sets this back to null.
     */
    private volatile Operation pendingOperation = null;

    /**
     * Null means the step is still pending; StatusCallback stores SUCCESS or the thrown error, and
     * waitForResult polls until the value is non-null.
     */
    private final AtomicReference<Object> initResult = new AtomicReference<Object>();
    private final AtomicReference<Object> configResult = new AtomicReference<Object>();

    /**
     * Latest frame bytes published by a subclass, or null once taken.
     */
    private final AtomicReference<byte[]> frameData = new AtomicReference<byte[]>();
    private final Object frameLock = new Object();

    protected AbstractVideoDevice(String id) {
        this(id, id);
    }

    protected AbstractVideoDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    protected void setDriver(VideoDriver driver) {
        this.driver = driver;
    }

    /**
     * Lets a plain FrameListener act as an ExtendedFrameListener: frame, timeout and info
     * callbacks are forwarded, errors are printed to standard error, lifecycle callbacks do
     * nothing, and getBuffer returns null so StatusCallback allocates a buffer.
     */
    final class ListenerAdapter implements ExtendedFrameListener {
        private final FrameListener listener;

        public ListenerAdapter(FrameListener listener) {
            this.listener = listener;
        }

        @Override
        public int[] getBuffer(int size) {
            return null;
        }

        @Override
        public void onInitializing() {
        }

        @Override
        public void onInitError(Throwable t) {
            logError("init", t);
        }

        @Override
        public void onInitialized() {
        }

        @Override
        public void onConfiguring(String name, Object[] args) {
        }

        @Override
        public void onConfigureError(String name, Object[] args, Throwable t) {
            logError("configure", t);
        }

        @Override
        public void onConfigured(String name, Object[] args) {
        }

        @Override
        public boolean onPacket(int pixelFormat, byte[] data) {
            // Returns true for every packet without looking at it.
            return true;
        }

        @Override
        public void onGrabError(Throwable t) {
            logError("frame", t);
        }

        private void logError(String operation, Throwable t) {
            System.err.println("Video capture " + operation + " " + t);
            t.printStackTrace();
        }

        @Override
        public void onVideoFrame(RawFrame frame) {
            listener.onVideoFrame(frame);
        }

        @Override
        public void onVideoFrameYCbCr420(int width, int height, byte[][] planes) {
            listener.onVideoFrameYCbCr420(width, height, planes);
        }

        @Override
        public void onVideoFrameTimeout(long timeout) {
            listener.onVideoFrameTimeout(timeout);
        }

        @Override
        public void onVideoInfo(float frameRate, long frameCount) {
            listener.onVideoInfo(frameRate, frameCount);
        }
    }

    /**
     * Owns the driver's lifecycle on a dedicated thread. It initializes the driver, loops until
     * the state becomes RELEASE while handling single-frame requests, pending operations and a
     * paced capture loop, and finally closes the driver.
     */
    final class CaptureThread implements Runnable {
        private final VideoDriver driver;
        private final Map<String, Object> properties;
        private final FrameRecorder callback;

        /**
         * Target frames per second, used as the divisor in pacing; the outer setFrameRate rejects
         * values at or below zero.
         */
        private volatile double frameRate = DEFAULT_FRAME_RATE;
        private volatile State state = State.DISCONNECTED;

        /**
         * Makes the capture loop reset its pacing window at the next frame, which is how a new
         * frame rate takes effect.
         */
        private volatile boolean restartPacing = false;
        /**
         * State restored after a pending operation has been applied; written by setPaused.
         */
        private volatile State pendingState = null;

        /**
         * Monitor on which captureSingleFrame waits and which the capture thread notifies after a
         * single-frame grab.
         */
        private final Object stateLock = new Object();

        public CaptureThread(VideoDriver driver, Map<String, Object> properties, ExtendedFrameListener callback) {
            this.driver = driver;
            this.properties = properties;
            this.callback = new FrameRecorder(callback);
        }

        /**
         * The listener the driver sees. It forwards every callback and keeps the last frame given
         * to onVideoFrame, so captureSingleFrame can return it.
         */
        final class FrameRecorder implements ExtendedFrameListener {
            private final ExtendedFrameListener callback;
            /**
             * Null until the driver delivers a first frame.
             */
            private RawFrame lastFrame = null;

            public FrameRecorder(ExtendedFrameListener callback) {
                this.callback = callback;
            }

            public RawFrame getLastFrame() {
                return lastFrame;
            }

            @Override
            public int[] getBuffer(int size) {
                return callback.getBuffer(size);
            }

            @Override
            public void onInitializing() {
                callback.onInitializing();
            }

            @Override
            public void onInitError(Throwable t) {
                callback.onInitError(t);
            }

            @Override
            public void onInitialized() {
                callback.onInitialized();
            }

            @Override
            public void onConfiguring(String name, Object[] args) {
                callback.onConfiguring(name, args);
            }

            @Override
            public void onConfigureError(String name, Object[] args, Throwable t) {
                callback.onConfigureError(name, args, t);
            }

            @Override
            public void onConfigured(String name, Object[] args) {
                callback.onConfigured(name, args);
            }

            @Override
            public boolean onPacket(int pixelFormat, byte[] data) {
                return callback.onPacket(pixelFormat, data);
            }

            @Override
            public void onGrabError(Throwable t) {
                callback.onGrabError(t);
            }

            @Override
            public void onVideoFrame(RawFrame frame) {
                // The field is assigned while the argument is evaluated, before the call, so it is
                // updated even if the listener throws.
                callback.onVideoFrame(lastFrame = frame);
            }

            @Override
            public void onVideoFrameYCbCr420(int width, int height, byte[][] planes) {
                callback.onVideoFrameYCbCr420(width, height, planes);
            }

            @Override
            public void onVideoFrameTimeout(long timeout) {
                callback.onVideoFrameTimeout(timeout);
            }

            @Override
            public void onVideoInfo(float frameRate, long frameCount) {
                callback.onVideoInfo(frameRate, frameCount);
            }
        }

        public State getState() {
            return state;
        }

        /**
         * restartPacing makes the running capture loop adopt the new rate at its next frame
         * instead of dividing the accumulated count by the old one.
         */
        public void setFrameRate(float rate) {
            this.frameRate = rate;
            restartPacing = true;
        }

        /**
         * The capture thread enters its paced loop on its next poll, within about 10 ms.
         */
        public void startCapture() {
            state = State.CAPTURE;
        }

        /**
         * Switching to INIT ends the inner capture loop after its current frame. pendingState
         * holds the state to restore once a pending operation completes: the current state when
         * pausing, otherwise CAPTURE.
         */
        public void setPaused(boolean paused) {
            // operation will be executed after paused
            this.pendingState = paused ? state : State.CAPTURE;
            state = State.INIT;
        }

        /**
         * Blocks the caller until the capture thread has grabbed a frame in CAPTURE_SINGLE_FRAME
         * state, then puts back the previous state.
         */
        public RawFrame captureSingleFrame() {
            // If in capture state then return last frame
            if (state == State.CAPTURE) {
                // May be null if no frame has reached onVideoFrame yet.
                return callback.getLastFrame();
            }

            // Saved before switching so the state can be put back once the grab is done.
            final State lastState = this.state;
            state = State.CAPTURE_SINGLE_FRAME;
            synchronized (stateLock) {
                try {
                    // Woken by notifyAll in run after grabFrame returns or fails; an interrupt
                    // also ends the wait.
                    stateLock.wait();
                } catch (Exception e) {
                    // Ignored
                }
            }
            // Until this line runs, the capture thread stays in CAPTURE_SINGLE_FRAME and grabs
            // again on each outer pass.
            this.state = lastState;
            return callback.getLastFrame();
        }

        /**
         * The run loop sees RELEASE at its next outer pass and closes the driver; the capture loop
         * also exits because the state is no longer CAPTURE.
         */
        public void release() {
            state = State.RELEASE;
        }

        @Override
        public void run() {
            // initialize
            state = State.DISCONNECTED;
            callback.onInitializing();
            try {
                // Runs on the capture thread while open is blocked in waitForResult.
                driver.initialize(properties);
            } catch (Throwable t) {
                // Through StatusCallback this stores the error in initResult, so open rethrows it;
                // clearing captureThread lets open be called again.
                callback.onInitError(t);
                // Release capture thread
                captureThread = null;
                return;
            }
            // INIT is the idle state: nothing is grabbed until a caller asks for capture or for a
            // single frame.
            state = State.INIT;
            callback.onInitialized();

            // handle state transitions
            while (state != State.RELEASE) {
                // Grabs one frame and wakes captureSingleFrame; the state is left unchanged here,
                // so the waiting caller restores it.
                if (state == State.CAPTURE_SINGLE_FRAME) {
                    try {
                        driver.grabFrame(System.nanoTime(), callback);
                    } catch (Throwable t) {
                        callback.onGrabError(t);
                    }
                    synchronized (stateLock) {
                        stateLock.notifyAll();
                    }
                }

                // Applied between grabs on this thread, so configuration and grabbing never
                // overlap; afterwards the state saved by setPaused is restored, which resumes
                // capture if it was running.
                if (pendingOperation != null) {
                    final String name = pendingOperation.getName();
                    final Object[] args = pendingOperation.getArguments();
                    try {
                        callback.onConfiguring(name, args);
                        // The onConfigured or onConfigureError callback sets configResult through
                        // StatusCallback, which releases the waiting setParameter.
                        pendingOperation.apply();
                        callback.onConfigured(name, args);
                    } catch (Throwable t) {
                        callback.onConfigureError(name, args, t);
                    }
                    pendingOperation = null;
                    state = pendingState;
                }

                // Pacing counters are reset on every outer pass, so each entry into CAPTURE starts
                // a fresh window.
                long capturedFrames = 0;
                long accumulatedFrameCount = 0;
                long startTime = 0,
                     deltaTime = 0;
                double lastFrameRate = 0;
                restartPacing = true;
                // Paced loop: it aims for accumulatedFrameCount frames in accumulatedFrameCount /
                // frameRate seconds since startTime and sleeps off the difference.
                while (state == State.CAPTURE) {
                    // capture frame
                    final long timestamp = System.nanoTime();
                    // Starts a new window at this frame and snapshots frameRate, so a concurrent
                    // change cannot alter the divisor mid-window.
                    if (restartPacing) {
                        restartPacing = false;
                        startTime = timestamp;
                        accumulatedFrameCount = 0;
                        lastFrameRate = frameRate;
                    }
                    try {
                        // A grab error is reported and the loop carries on, so one failed frame
                        // does not stop capture.
                        driver.grabFrame(timestamp, callback);
                    } catch (Throwable t) {
                        callback.onGrabError(t);
                    }
                    capturedFrames++;

                    accumulatedFrameCount++;
                    deltaTime = System.nanoTime() - startTime;
                    // accumulated frame count / total currentTime = desired frame rate
                    double calculatedTime = (accumulatedFrameCount * 1E9d / lastFrameRate);
                    // Example at 25 fps: after the first frame calculatedTime is 40,000,000 ns; if
                    // 5 ms have passed, waitTime is (40e6 - 5e6) / 1e6 = 35 ms. When grabbing runs
                    // behind, the value goes negative and the 10 ms floor applies.
                    int waitTime = (int) ((calculatedTime - deltaTime) / 1E6);
                    // reserve min 10 ms for user interaction
                    waitTime = Math.max(waitTime, 10);
                    // Every 64th frame the window restarts and the measured rate is reported,
                    // counting the wait about to be slept. Example: 64 frames over 2.5 s plus a 40
                    // ms wait give 64e9 / 2.54e9, about 25.2 fps.
                    if ((capturedFrames & 63L) == 0) {
                        restartPacing = true;
                        final float realVideoRate = (float) (accumulatedFrameCount * 1E9d / (deltaTime + waitTime * 1000000L));
                        callback.onVideoInfo(realVideoRate, capturedFrames);
                    }
                    Threads.sleepQuietly(waitTime);
                }
                // While idle, the outer loop polls for state changes every 10 ms.
                Threads.sleepQuietly(10);
            }
            // Reached only after release, so the driver is closed on the same thread that
            // initialized it.
            driver.close();
            state = State.DISCONNECTED;
        }
    }

    /**
     * Returns identifier of the grabber associated with this device.
     *
     * @return unique identifier of the grabber associated with this device
     */
    public String getId() {
        return id;
    }

    /**
     * User-friendly name of the grabber device.
     *
     * @return human-readable name of the video grabber underlying the associated video device(s).
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve supported frame formats of the video device.
     *
     * @return frame formats of the video device
     */
    public FrameFormat[] getFormats(Object... params) {
        return driver.getFrameSizes(params);
    }

    /**
     * Return current state of associated video source
     */
    public State getState() {
        return captureThread == null ? State.DISCONNECTED : captureThread.getState();
    }

    /**
     * Synchronized and rejecting a second open, so a device has at most one capture thread until
     * close. The listener chain is StatusCallback around the caller's listener (adapted if
     * needed), with FrameRecorder added inside CaptureThread.
     */
    public synchronized void open(Map<String, Object> props, FrameListener rawCallback) throws Exception, IllegalStateException {
        // Sanity check
        if (captureThread != null) {
            throw new IllegalStateException("Video device is initialized already");
        }

        // Initialize
        initResult.set(null);
        ExtendedFrameListener cb = rawCallback instanceof ExtendedFrameListener ? (ExtendedFrameListener) rawCallback : new ListenerAdapter(rawCallback);
        captureThread = new CaptureThread(driver, props, new StatusCallback(cb));
        final Thread thread = new Thread(captureThread, "video-device-capture-" + name);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
        // Blocks until the thread reports success or an error, or about 15 s pass; after an
        // initialization error the thread has already cleared captureThread.
        waitForResult("Video device initialization", initResult);
    }


    /**
     * Configure video device parameter. Device configuration will be paused, operation will be executed and
     * device will be resumed automatically.
     *
     * @param propertyName parameter name
     * @param args         operation arguments
     * @throws IllegalStateException device if uninitialized or fatally failed
     * @throws Exception             configuration failure
     */
    public synchronized boolean setParameter(String propertyName, Object... args) throws Exception, IllegalStateException {
        // Ensure initialized
        ensureInitialized();
        // Prepare operation
        configResult.set(null);
        // Created on the caller's thread; only apply runs on the capture thread. configResult was
        // cleared above, so only this operation's outcome ends the wait.
        final Operation operation = driver.createOperation(propertyName, args);
        if (operation == null) {
            return false;
        }
        // Set paused, then initiate operation, so the capture thread restores the state saved here
        captureThread.setPaused(true);
        // Published after setPaused, so the capture thread restores the state saved there once it
        // has applied the operation on its next pass.
        pendingOperation = operation;
        // Wait for the operation within timeout
        waitForResult("Video device configuration (" + propertyName + ")", configResult);
        return true;
    }

    /**
     * For createOperation implementations that must fail on an unknown property instead of
     * returning null.
     */
    protected static Operation requireProperty(String propertyName, Operation operation) throws Exception {
        if (operation == null) {
            throw new Exception("Property '" + propertyName + "' is not supported");
        }
        return operation;
    }

    /**
     * Zero would make the pacing divisor zero. An unopened device throws IllegalStateException
     * before the rate is checked.
     */
    public void setFrameRate(float rate) throws IllegalStateException {
        // Ensure initialized
        ensureInitialized();
        if (rate <= 0) {
            throw new IllegalArgumentException("Negative or zero frame rate value");
        }
        captureThread.setFrameRate(rate);
    }

    /**
     * Start frame capture
     *
     * @throws IllegalStateException device if uninitialized or fatally failed
     */
    public void startCapture() throws IllegalStateException {
        // Ensure initialized
        ensureInitialized();
        captureThread.startCapture();
    }

    /**
     * Stop frame capture
     *
     * @throws IllegalStateException device if uninitialized or fatally failed
     */
    public void stopCapture() throws IllegalStateException {
        // Ensure initialized
        ensureInitialized();
        // Sets INIT, which ends the capture loop after the current frame.
        captureThread.setPaused(false);
    }

    /**
     * Capture single frame
     *
     * @return captured frame
     * @throws IllegalStateException device if uninitialized or fatally failed
     */
    public RawFrame capture() throws IllegalStateException {
        // Ensure initialized
        ensureInitialized();
        // Blocks until the capture thread has grabbed a frame, unless capture is already running.
        return captureThread.captureSingleFrame();
    }

    /**
     * Supplies the name and arguments reported to listeners; subclasses implement apply. The
     * arguments array is stored as given.
     */
    public abstract class AbstractOperation implements Operation {
        private final String name;
        private final Object[] arguments;

        public AbstractOperation(String name, Object[] args) {
            this.name = name;
            this.arguments = args;
        }

        public final String getName() {
            return name;
        }

        public final Object[] getArguments() {
            return arguments;
        }
    }

    /**
     * Reported under FRAME_SIZE_AND_FORMAT whatever property name was requested; the target size
     * is kept in frameSize for apply.
     */
    public abstract class FrameSizeOperation extends AbstractOperation {
        protected final FrameFormat frameSize;

        public FrameSizeOperation(FrameFormat size, Object... args) {
            super(PropertyNames.FRAME_SIZE_AND_FORMAT, args);
            this.frameSize = size;
        }
    }

    /**
     * Release associated video source
     */
    public synchronized void close() {
        // Closing an unopened device does nothing.
        if (captureThread == null) {
            return;
        }
        captureThread.release();
        // Cleared at once, so getState reports DISCONNECTED and open may run again while the old
        // thread is still leaving its loop.
        captureThread = null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof WebcamDriver)) {
            return false;
        }
        // Equality is by id against any WebcamDriver, matching hashCode below.
        return getId().equals(((WebcamDriver) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * Wraps the user listener and turns callbacks into results for waitForResult. onInitialized and
     * onInitError close the initialization wait, onConfigured and onConfigureError close the
     * configuration wait, because the capture thread fires exactly these around initialize and
     * around a pending operation.
     */
    final class StatusCallback implements ExtendedFrameListener {
        private final ExtendedFrameListener callback;

        public StatusCallback(ExtendedFrameListener callback) {
            this.callback = callback;
        }

        @Override
        public int[] getBuffer(int size) {
            // A null buffer from the listener, which ListenerAdapter always returns, is replaced
            // by a fresh array of the requested size on each call.
            final int[] buffer = callback.getBuffer(size);
            return buffer == null ? new int[size] : buffer;
        }

        @Override
        public void onInitializing() {
            callback.onInitializing();
        }

        @Override
        public void onInitError(Throwable t) {
            callback.onInitError(t);
            initResult.set(t);
        }

        @Override
        public void onInitialized() {
            callback.onInitialized();
            initResult.set(SUCCESS);
        }

        @Override
        public void onConfiguring(String name, Object[] args) {
            callback.onConfiguring(name, args);
        }

        @Override
        public void onConfigureError(String name, Object[] args, Throwable t) {
            callback.onConfigureError(name, args, t);
            configResult.set(t);
        }

        @Override
        public void onConfigured(String name, Object[] args) {
            callback.onConfigured(name, args);
            configResult.set(SUCCESS);
        }

        @Override
        public boolean onPacket(int pixelFormat, byte[] data) {
            return callback.onPacket(pixelFormat, data);
        }

        @Override
        public void onGrabError(Throwable t) {
            callback.onGrabError(t);
        }

        @Override
        public void onVideoFrame(RawFrame frame) {
            callback.onVideoFrame(frame);
        }

        @Override
        public void onVideoFrameYCbCr420(int width, int height, byte[][] planes) {
            callback.onVideoFrameYCbCr420(width, height, planes);
        }

        @Override
        public void onVideoFrameTimeout(long timeout) {
            callback.onVideoFrameTimeout(timeout);
        }

        @Override
        public void onVideoInfo(float frameRate, long frameCount) {
            callback.onVideoInfo(frameRate, frameCount);
        }
    }

    /**
     * Clears the lowest bit: 641 becomes 640, 480 stays 480, and -3 becomes -4.
     */
    protected static int roundDownToEven(int val) {
        return val & 0xfffffffe;
    }

    /**
     * Missing values default to 320x240 and to the template's pixel format; values present must be
     * Numbers.
     */
    protected FrameFormat createFrameSize(FrameFormat template, Object... args) {
        // Example: args (641, 481) give 640x480 with the template's pixel format; a third argument
        // overrides that format.
        int width = roundDownToEven(args.length > 0 ? ((Number) args[0]).intValue() : DEFAULT_WIDTH);
        int height = roundDownToEven(args.length > 1 ? ((Number) args[1]).intValue() : DEFAULT_HEIGHT);
        long pixelFormat = args.length > 2 ? ((Number) args[2]).longValue() : template.pixelFormat;
        return new FrameFormat(width, height, pixelFormat);
    }

    /**
     * Missing or non-numeric values fall back to the defaults, with format 0, and sizes are
     * rounded down to even.
     */
    protected FrameFormat readFrameSize(Map<String, Object> props) {
        int width = roundDownToEven(toIntOrDefault(props.get(PropertyKeys.WIDTH_KEY), DEFAULT_WIDTH));
        int height = roundDownToEven(toIntOrDefault(props.get(PropertyKeys.HEIGHT_KEY), DEFAULT_HEIGHT));
        int format = toIntOrDefault(props.get(PropertyKeys.FORMAT_KEY), 0);
        return new FrameFormat(width, height, format);
    }

    private void ensureInitialized() throws IllegalStateException {
        if (captureThread == null) {
            throw new IllegalStateException("Video device is not initialized yet");
        }
    }

    /**
     * A non-Number value fails the cast, and the catch turns that into the default.
     */
    private static int toIntOrDefault(Object val, int defValue) {
        if (val == null) {
            return defValue;
        }
        try {
            return ((Number) val).intValue();
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Overwrites any unconsumed frame, so only the latest one is kept, then wakes takeFrame.
     */
    protected final void publishFrame(byte[] data) {
        frameData.set(data);
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
    }

    /**
     * Waits in 20 ms slices until a frame is present, so a notify sent before the wait began costs
     * at most one slice. It then returns the frame and empties the slot, so each frame is taken
     * once. It blocks with no limit if nothing is published.
     */
    protected final byte[] takeFrame() {
        do {
            synchronized (frameLock) {
                try {
                    frameLock.wait(20L);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        } while (frameData.get() == null);
        return frameData.getAndSet(null);
    }

    private void waitForResult(String message, AtomicReference<Object> result) throws Exception {
        // The check fails only once the counter drops below zero, so 1501 sleeps of 10 ms, roughly
        // 15 s, pass before a timeout exception is stored.
        long remainingPolls = 300 * 5;
        do {
            if (remainingPolls-- < 0) {
                result.set(new Exception(message + " timeout exception"));
            } else {
                Threads.sleepQuietly(10);
            }
        } while (result.get() == null);
        final Object value = result.get();
        // Exceptions are rethrown as they are; other Throwables such as Errors are wrapped.
        if (value instanceof Exception) {
            throw (Exception) value;
        }
        if (value instanceof Throwable) {
            throw new Exception((Throwable) value);
        }
    }
}
