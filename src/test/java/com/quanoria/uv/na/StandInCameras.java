package com.quanoria.uv.na;

import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

/**
 * Test helper: writes pictures for the stand-in camera of stubs/, which the build points BridJ and
 * the folder variable at.
 */
public final class StandInCameras {

    public static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

    private StandInCameras() {
    }

    /**
     * Camera 0 shows red left of blue, camera 1 green above white; returns the folder.
     */
    public static Path setUp() throws IOException {
        assumeBridJ();
        // Without this variable the test is skipped, not failed.
        assumeTrue(System.getenv("V4L2_STANDIN_DIR") != null, "the stand-in camera is set up by the Maven build");
        final Path dir = Paths.get(System.getenv("V4L2_STANDIN_DIR"));
        Files.createDirectories(dir);
        writePicture(dir.resolve("video0.ppm"), RED, BLUE, true);
        writePicture(dir.resolve("video1.ppm"), GREEN, WHITE, false);
        return dir;
    }

    /**
     * WebcamFactory always builds the platform's capture system, which needs BridJ's native library.
     */
    public static void assumeBridJ() {
        // An assumption, so on Arm Linux the tests are skipped rather than failed.
        assumeFalse("aarch64".equals(System.getProperty("os.arch")), "BridJ 0.7.0 has no native library for Arm Linux");
    }

    /**
     * A 64x48 binary PPM: first colour on the left (or top) half, second on the other.
     */
    public static void writePicture(Path file, int first, int second, boolean leftRight) throws IOException {
        // Binary PPM header: magic P6, width and height, maximum sample 255; three bytes (R, G, B)
        // per pixel follow.
        final byte[] header = "P6\n64 48\n255\n".getBytes();
        final byte[] data = new byte[header.length + 64 * 48 * 3];
        System.arraycopy(header, 0, data, 0, header.length);
        for (int i = 0; i < 64 * 48; i++) {
            // Pixel i is at x = i % 64, y = i / 64; the halves split at column 32 or row 24.
            final boolean isFirst = leftRight ? i % 64 < 32 : i / 64 < 24;
            final int c = isFirst ? first : second;
            for (int k = 0; k < 3; k++) {
                // Shifts 16, 8 and 0 take the red, green and blue bytes and drop alpha; 0xFF0000FF
                // gives 00 00 FF.
                data[header.length + 3 * i + k] = (byte) (c >> (16 - 8 * k));
            }
        }
        Files.write(file, data);
    }

    /**
     * Expected colour of the picture at a pixel of a frame of the given size.
     */
    public static int expected(int first, int second, boolean leftRight, int x, int y, int width, int height) {
        // Splits at half of any frame size, so one picture serves frames of 320x240 and 640x480.
        return (leftRight ? x < width / 2 : y < height / 2) ? first : second;
    }

    public static boolean near(int a, int b, int tolerance) {
        // Compares the blue, green and red bytes only; alpha at shift 24 is ignored.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Polls until the value is there or ten seconds have passed.
     */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 200 tries of 50 ms make ten seconds. Null means "not yet", so callers turn a boolean
        // check into "" or null and assert the result is non-null.
        for (int i = 0; i < 200; i++) {
            final T v = value.get();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
