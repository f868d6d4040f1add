package com.quanoria.uv.media.java.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanoria.uv.media.core.VideoFrame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoFrameFactoryTest {

    @TempDir
    Path dir;

    @Test
    void savesLoadsAndClonesFrames() throws IOException {
        final VideoFrame frame = new VideoFrame(2, 1, new int[] {0xFF123456, 0xFFABCDEF});
        final File file = dir.resolve("frame.png").toFile();
        VideoFrameFactory.saveAsPng(file, frame);
        // A PNG round trip must keep both opaque ARGB values exactly.
        assertArrayEquals(frame.rgb, VideoFrameFactory.load(file).rgb);
        // clone must copy the pixel array: writing the copy leaves the original unchanged.
        VideoFrameFactory.clone(frame).rgb[0] = 0;
        assertEquals(0xFF123456, frame.rgb[0]);
    }

    @Test
    void loadRejectsUnknownFormat() throws IOException {
        // The .png name alone must not let text load; load has to throw IOException.
        final Path file = Files.writeString(dir.resolve("frame.png"), "not an image");
        assertThrows(IOException.class, () -> VideoFrameFactory.load(file.toFile()));
    }
}
