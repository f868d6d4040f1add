/*
 * Runs WebcamFactory's Linux capture path against camera pictures written by StandInCameras into
 * the folder named by V4L2_STANDIN_DIR. The tests cover listing, capturing and checking the
 * picture, changing size, closing and reopening, and wrapper equality. They also cover copying the
 * bundled DirectShow library, and the polling that reports cameras as picture files appear and
 * disappear. Frames reach the test through listeners that store into an AtomicReference or a
 * queue, and await polls for up to ten seconds.
 */
package com.quanoria.uv.na;

import static com.quanoria.uv.na.StandInCameras.BLUE;
import static com.quanoria.uv.na.StandInCameras.RED;
import static com.quanoria.uv.na.StandInCameras.await;
import static com.quanoria.uv.na.StandInCameras.expected;
import static com.quanoria.uv.na.StandInCameras.near;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quanoria.uv.media.core.VideoFrame;
import com.quanoria.uv.media.java.video.VideoFrameFactory;
import com.quanoria.uv.na.webcam.IWebcam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Linux path through the stand-in camera, as the program calls it.
 */
class WebcamFactoryV4l2Test {

    private static String names(List<IWebcam> webcams) {
        // Joins the names with commas so that a whole camera list can be compared as one string.
        return webcams.stream().map(IWebcam::getName).collect(Collectors.joining(", "));
    }

    @Test
    void capturesThePictureResizesClosesAndReopens() throws Exception {
        // This is skipped without BridJ or the folder variable. Otherwise it writes camera 0 as
        // red left of blue and camera 1 as green above white.
        StandInCameras.setUp();
        final List<IWebcam> webcams = WebcamFactory.getWebcams();
        assertEquals("Stand-in camera 0, Stand-in camera 1", names(webcams));

        final IWebcam webcam = webcams.get(0);
        final AtomicReference<VideoFrame> last = new AtomicReference<VideoFrame>();
        // Stores a copy of each frame so that the checks read one fixed frame.
        webcam.open(new IWebcam.FrameFormat(320, 240), frame -> last.set(VideoFrameFactory.clone(frame)));
        webcam.startCapture();
        final VideoFrame frame = await(last::get);
        assertEquals(320, frame.width);
        assertEquals(240, frame.height);
        int differing = 0;
        for (int i = 0; i < frame.rgb.length; i++) {
            // At 320 columns, columns 0 to 159 should be red and the rest blue, within 12 per
            // channel.
            if (!near(frame.rgb[i], expected(RED, BLUE, true, i % 320, i / 320, 320, 240), 12)) {
                differing++;
            }
        }
        // the picture, with the overlay's text drawn on a small part of it
        assertTrue(differing > 0 && differing < frame.rgb.length / 10, differing + " pixels differ");

        // A true result means the new size was applied.
        assertTrue(webcam.setFrameFormat(new IWebcam.FrameFormat(640, 480)));
        // Frames of the old size may still arrive, so this waits for one that is 640 wide.
        final VideoFrame large = await(() -> last.get().width == 640 ? last.get() : null);
        assertNotNull(large);
        assertEquals(480, large.height);
        // On row 400, column 20 lies in the red left half and column 620 in the blue right half.
        assertTrue(near(large.rgb[400 * 640 + 20], RED, 12) && near(large.rgb[400 * 640 + 620], BLUE, 12));
        // Asking for the current size again returns false.
        assertFalse(webcam.setFrameFormat(new IWebcam.FrameFormat(640, 480)), "an unchanged size is not applied");

        webcam.close();
        // The first pause lets any frame already under way land. After clearing, the 500 ms wait
        // then shows that no frame comes after close.
        Thread.sleep(300);
        last.set(null);
        Thread.sleep(500);
        assertNull(last.get(), "no frames after close");
        assertFalse(webcam.isOpen());

        // The camera reopens at the first size with a new listener.
        webcam.open(new IWebcam.FrameFormat(320, 240), frame2 -> last.set(frame2));
        webcam.startCapture();
        assertNotNull(await(last::get), "frames after reopening");
        webcam.close();
    }

    @Test
    void wrappersOfTheSameCameraAreEqualAndHashAlike() throws Exception {
        StandInCameras.setUp();
        // Two separate getWebcams calls give two wrappers for camera 0, and these must compare
        // equal and share a hash code.
        final IWebcam first = WebcamFactory.getWebcams().get(0), again = WebcamFactory.getWebcams().get(0);
        assertEquals(first, again);
        assertEquals(first.hashCode(), again.hashCode());
    }

    @Test
    void copiesLibjitsisDirectShowLibrary(@TempDir Path dir) throws Exception {
        // The test runs only on 64-bit JVMs.
        assumeTrue("64".equals(System.getProperty("sun.arch.data.model")), "only the 64-bit library is shipped");
        final Path file = dir.resolve("jitsi.dll");
        assertTrue(WebcamFactory.copyJitsiLibraryToFile(file.toFile()));
        // The copied file must match the bundled resource byte for byte.
        assertArrayEquals(WebcamFactory.class.getResourceAsStream("/win32-x86-64/jndirectshow.dll").readAllBytes(), Files.readAllBytes(file));
    }

    @Test
    void pollingReportsCamerasArrivalsAndRemovals() throws Exception {
        final Path dir = StandInCameras.setUp();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final WebcamFactory factory = new WebcamFactory();
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            // Polling reports the full list once, then reports each camera that arrives or is
            // removed.
            factory.start(scheduler, new WebcamFactory.ListenerAdapter() {
                @Override
                public void onWebcams(String driverId, List<IWebcam> webcams) {
                    events.add("webcams: " + names(webcams));
                }

                @Override
                public void onWebcamArrival(String driverId, List<IWebcam> webcams, IWebcam arrived) {
                    events.add("arrival: " + arrived.getName());
                }

                @Override
                public void onWebcamRemoval(String driverId, List<IWebcam> webcams, IWebcam removed) {
                    events.add("removal: " + removed.getName());
                }
            });
            assertEquals("webcams: Stand-in camera 0, Stand-in camera 1", events.poll(10, TimeUnit.SECONDS));
            // Writing video2.ppm adds a third camera, which the next event must report as an
            // arrival.
            StandInCameras.writePicture(dir.resolve("video2.ppm"), RED, RED, true);
            assertEquals("arrival: Stand-in camera 2", events.poll(10, TimeUnit.SECONDS));
            // Deleting the file must be reported as the removal of that camera.
            Files.delete(dir.resolve("video2.ppm"));
            assertEquals("removal: Stand-in camera 2", events.poll(10, TimeUnit.SECONDS));
        } finally {
            // The factory is released before the scheduler stops. Deleting video2.ppm leaves the
            // folder with its two cameras even if an assertion failed.
            factory.release();
            scheduler.shutdownNow();
            Files.deleteIfExists(dir.resolve("video2.ppm"));
        }
    }
}
