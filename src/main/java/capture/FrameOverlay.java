package capture;

/**
 * Frame overlay interface.
 *
 */
public interface FrameOverlay {

    /**
     * Draw the overlay.
     *
     * @param frameBuffer
     *            frame buffer to modify (input frame data)
     * @param width
     *            width of the frame
     * @param height
     *            height of the frame
     * @param frameBufferCachable
     *            additional frame buffer
     * @return resulting frame buffer
     */
    int[] drawOverlay(int[] frameBuffer, int width, int height, int[] frameBufferCachable);
}
