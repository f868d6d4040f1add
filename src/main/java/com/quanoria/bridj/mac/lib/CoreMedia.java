package com.quanoria.bridj.mac.lib;

import capture.PixelBuffer;
import capture.SampleBuffer;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;

@Library("CoreMedia")
public final class CoreMedia {

    static {
        BridJ.register();
    }

    private CoreMedia() {
    }

    /**
     * The CMVideoDimensions struct (int32 width, int32 height) comes back by value in one 64-bit
     * register: width in the low 32 bits, height in the high 32 bits.
     */
    public static native long CMVideoFormatDescriptionGetDimensions(Pointer<?> videoDesc);

    /**
     * Returns null when the sample holds no image buffer. The result is not retained for the
     * caller.
     */
    public static native PixelBuffer CMSampleBufferGetImageBuffer(SampleBuffer sbuf);
}
