/*
 * Wraps another webcam driver and forwards each call to it with the same arguments and results.
 * Only setParameter is synchronized, so parameter changes made through this wrapper run one at a
 * time, while every other call goes straight through without a lock.
 */
package capture;

import java.util.Map;

/**
 * Simple webcam driver implementation that delegates all calls on the supplied webcam driver.
 */
public final class DelegatingSource implements WebcamDriver {

    private final WebcamDriver delegate;

    /**
     * Configures this webcam driver to wrap the specified driver.
     *
     * @param delegate webcam driver to delegate to.
     */
    public DelegatingSource(WebcamDriver delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public FrameFormat[] getFormats(Object... dependencies) {
        return delegate.getFormats(dependencies);
    }

    @Override
    public State getState() {
        return delegate.getState();
    }

    @Override
    public void open(Map<String, Object> configuration, FrameListener listener) throws Exception, IllegalStateException {
        delegate.open(configuration, listener);
    }

    /**
     * Locks on the wrapper instance. Only setParameter calls that go through this same wrapper are
     * serialized against each other.
     */
    @Override
    public synchronized boolean setParameter(String name, Object... arguments) throws Exception, IllegalStateException {
        return delegate.setParameter(name, arguments);
    }

    @Override
    public void setFrameRate(float framesPerSecond) throws IllegalStateException {
        delegate.setFrameRate(framesPerSecond);
    }

    @Override
    public void startCapture() throws IllegalStateException {
        delegate.startCapture();
    }

    @Override
    public void stopCapture() throws IllegalStateException {
        delegate.stopCapture();
    }

    @Override
    public RawFrame capture() throws IllegalStateException {
        return delegate.capture();
    }

    @Override
    public void close() {
        delegate.close();
    }

}
