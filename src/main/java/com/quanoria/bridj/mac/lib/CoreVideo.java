/*
 * Reads a CoreVideo pixel buffer's size, format and pixel memory; the memory is reachable only
 * while its base address is locked.
 */
package com.quanoria.bridj.mac.lib;

import capture.PixelBuffer;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.SizeT;
import org.bridj.ann.Library;

@Library("CoreVideo")
public final class CoreVideo {

    static {
        BridJ.register();
    }

    private CoreVideo() {
    }

    public static native SizeT CVPixelBufferGetDataSize(PixelBuffer pixelBuffer);

    public static native SizeT CVPixelBufferGetWidth(PixelBuffer pixelBuffer);

    public static native SizeT CVPixelBufferGetHeight(PixelBuffer pixelBuffer);

    /** An OSType (UInt32) FourCC. */
    public static native int CVPixelBufferGetPixelFormatType(PixelBuffer pixelBuffer);

    /** lockFlags is a CVPixelBufferLockFlags (64-bit); the result a CVReturn. */
    public static native int CVPixelBufferLockBaseAddress(PixelBuffer pixelBuffer, long lockFlags);

    /**
     * Call only between CVPixelBufferLockBaseAddress and CVPixelBufferUnlockBaseAddress, because
     * outside that span the address may not be valid.
     */
    public static native Pointer<?> CVPixelBufferGetBaseAddress(PixelBuffer pixelBuffer);

    /**
     * Pass the same flags that were given to the lock.
     */
    public static native int CVPixelBufferUnlockBaseAddress(PixelBuffer pixelBuffer, long unlockFlags);
}
