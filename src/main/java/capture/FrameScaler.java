/*
 * Scales a RawFrame to a fixed output size with bilinear interpolation in Java 2D. The constructor
 * derives per-axis scale factors from the source and target sizes and preallocates the output
 * image. Each scale call filters into that same image and returns a frame that refers to the same
 * buffer array, keeping the input's timestamp and attachment.
 */
package capture;

import com.quanoria.uv.media.java.video.VideoFrameFactory;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public final class FrameScaler {
    private final AffineTransformOp transform;
    private final int[] buffer;
    private final BufferedImage image;
    private final int width;
    private final int height;

    public FrameScaler(int sourceWidth, int sourceHeight, int width, int height) {
        this.width = width;
        this.height = height;
        buffer = new int[width * height];
        image = VideoFrameFactory.toBufferedImage(width, height, buffer);
        // The cast avoids integer division; for example, 640 to 320 gives 0.5.
        final double scaleX = (double) width / sourceWidth;
        final double scaleY = (double) height / sourceHeight;
        this.transform = new AffineTransformOp(AffineTransform.getScaleInstance(scaleX, scaleY), AffineTransformOp.TYPE_BILINEAR);
    }

    public RawFrame scale(RawFrame frame) {
        // software scaling
        final BufferedImage source = VideoFrameFactory.toBufferedImage(frame.width, frame.height, frame.pixels);
        transform.filter(source, image);
        return new RawFrame(frame.timestamp, width, height, buffer, frame.attachment);
    }
}
