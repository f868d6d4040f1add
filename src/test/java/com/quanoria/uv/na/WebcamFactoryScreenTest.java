/*
 * Captures the desktop through WebcamFactory and compares the frames with a known picture. The
 * picture is an undecorated full-screen Frame painted in 100-pixel tiles, and colour(x, y) gives
 * the tile colour for any screen point. showPicture shows the Frame and waits, via Robot, until
 * the screen shows it. differing counts the frame pixels that do not match the tiles at a given
 * offset. One test checks the whole-screen source together with its YCbCr 4:2:0 planes. The other
 * checks a region source that follows a DesktopRegionSelection's bounds.
 */
package com.quanoria.uv.na;

import static com.quanoria.uv.na.StandInCameras.await;
import static com.quanoria.uv.na.StandInCameras.near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import capture.RawFrame;
import capture.YuvConverter;
import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.java.swing.DesktopRegionSelection;
import com.quanoria.uv.media.java.video.VideoFrameFactory;
import com.quanoria.uv.na.webcam.IWebcam;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop as a webcam, under Xvfb, with a known picture on the screen.
 */
class WebcamFactoryScreenTest {

    /**
     * Set by showPicture and disposed by hidePicture, so it is shared by both tests.
     */
    private static Frame picture;

    /** 100-pixel tiles, each of its own colour. */
    private static int colour(int x, int y) {
        // Red steps by 50 per tile column and green by 70 per tile row, each modulo 256, and blue
        // stays 0x80. For example, (250, 350) falls in tile (2, 3), giving red 100 and green 210,
        // so the colour is 0xFF64D280.
        return 0xFF000080 | (x / 100 * 50 % 256) << 16 | (y / 100 * 70 % 256) << 8;
    }

    @BeforeAll
    static void showPicture() throws Exception {
        // Both tests build capture sources through WebcamFactory, so the class is skipped where
        // BridJ's native library is absent.
        StandInCameras.assumeBridJ();
        final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getBounds();
        picture = new Frame() {
            @Override
            public void paint(Graphics g) {
                for (int x = 0; x < screen.width; x += 100) {
                    for (int y = 0; y < screen.height; y += 100) {
                        g.setColor(new Color(colour(x, y)));
                        g.fillRect(x, y, 100, 100);
                    }
                }
            }
        };
        picture.setUndecorated(true);
        picture.setBounds(screen);
        picture.setVisible(true);
        final Robot robot = new Robot();
        // await returns null if the tile colour at (250, 350) is not on screen within ten seconds,
        // which fails the assertion. The empty string only marks success.
        assertNotNull(await(() -> robot.getPixelColor(250, 350).getRGB() == colour(250, 350) ? "" : null));
    }

    @AfterAll
    static void hidePicture() {
        picture.dispose();
    }

    /** Pixels of a frame that differ from the screen at the given offset. */
    private static int differing(int[] pixels, int width, int height, int x0, int y0, int tolerance) {
        int n = 0;
        for (int i = 0; i < width * height; i++) {
            // Frame pixel i sits at column i % width and row i / width. Adding x0 and y0 turns
            // that into the screen point whose tile colour is expected.
            if (!near(pixels[i], colour(x0 + i % width, y0 + i / width), tolerance)) {
                n++;
            }
        }
        return n;
    }

    @Test
    void screenSourceDeliversTheScreenAndItsYCbCrPlanes() throws Exception {
        // The CONVERT_SCREEN_CAPTURE_TO_YCBCR420 argument is what brings onVideoFrameYCbCr420
        // callbacks along with RGB frames.
        final IWebcam screen = WebcamFactory.getWebcams(WebcamFactory.CONVERT_SCREEN_CAPTURE_TO_YCBCR420).get(0);
        final IWebcam.FrameFormat size = screen.getFormats()[0];
        final AtomicReference<VideoFrame> frame = new AtomicReference<VideoFrame>();
        final AtomicReference<RawFrame> decoded = new AtomicReference<RawFrame>();
        screen.open(size, new IWebcam.IListenerX() {
            public void onVideoFrame(VideoFrame f) {
                // Keeps a copy so that the assertions read one fixed frame.
                frame.set(VideoFrameFactory.clone(f));
            }

            public void onVideoFrameYCbCr420(int width, int height, byte[][] planes) {
                // Decodes the planes back to RGB pixels so they can be compared with the tiles.
                decoded.set(YuvConverter.decodeYuv420Into(new RawFrame(width, height), planes));
            }

            public void onVideoFrameTimeout(long millis) {
            }

            public void onVideoInfo(float fps, long frames) {
            }
        });
        screen.startCapture();
        try {
            final VideoFrame f = await(frame::get);
            final RawFrame yuv = await(decoded::get);
            assertEquals(size.width, f.width);
            // At most a twentieth of the pixels may differ exactly from the tiles, which leaves
            // room for the overlay.
            assertTrue(differing(f.rgb, f.width, f.height, 0, 0, 0) < f.rgb.length / 20, "the screen, with the overlay");
            // Every decoded pixel must lie within 6 per channel of its tile, which allows for
            // rounding in the colour conversion.
            assertEquals(0, differing(yuv.pixels, yuv.width, yuv.height, 0, 0, 6), "YCbCr planes decode to the screen");
        } finally {
            screen.close();
        }
    }

    @Test
    void regionSourceFollowsTheSelection() throws Exception {
        final DesktopRegionSelection selection = new DesktopRegionSelection();
        final IWebcam region = WebcamFactory.getWebcams(selection).get(0);
        assertEquals("Region", region.getName());
        final AtomicReference<VideoFrame> frame = new AtomicReference<VideoFrame>();
        // No format is given, so the region source's frame size comes from the selection.
        region.open(null, f -> frame.set(VideoFrameFactory.clone(f)));
        region.startCapture();
        try {
            for (Rectangle r : new Rectangle[] { new Rectangle(100, 100, 320, 240), new Rectangle(300, 200, 320, 240) }) {
                // After each bounds change, a frame of the new width must arrive within ten
                // seconds with under a tenth of its pixels away from the tiles at that offset.
                selection.setBounds(r.x, r.y, r.width, r.height);
                assertNotNull(await(() -> frame.get() != null && frame.get().width == r.width
                        && differing(frame.get().rgb, r.width, r.height, r.x, r.y, 0) < r.width * r.height / 10 ? "" : null),
                        "captures " + r);
            }
            selection.setVisible(true);
            // Point (380, 198) lies two rows above the top edge of the 300, 200 region and within
            // its width, so once the selection is visible it must be red.
            final Robot robot = new Robot();
            // the top border, above the region
            assertNotNull(await(() -> robot.getPixelColor(380, 198).equals(Color.RED) ? "" : null));
        } finally {
            // The capture is closed before its selection window is disposed.
            region.close();
            selection.dispose();
        }
    }
}
