/*
 * Delivers decompressed video frames from a QTKit session to a delegate, in the pixel format its
 * attributes ask for.
 */
package com.quanoria.bridj.mac.core.qt;

import com.quanoria.bridj.mac.core.ns.NSMutableDictionary;
import com.quanoria.bridj.mac.delegate.QTCaptureDecompressedVideoOutputDelegate;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;

@Library("QTKit")
public class QTCaptureDecompressedVideoOutput extends QTCaptureOutput {

    static {
        BridJ.register();
    }

    public static native Pointer<QTCaptureDecompressedVideoOutput> new_();

    /**
     * Frames reach the delegate's didOutputVideoFrame callback as they arrive.
     */
    public native void setDelegate(Pointer<QTCaptureDecompressedVideoOutputDelegate> delegate);

    public native void setPixelBufferAttributes(Pointer<NSMutableDictionary> pixelBufferAttributes);
}
