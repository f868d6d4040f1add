/*
 * Drives a capture session: inputs and outputs are added between beginConfiguration and
 * commitConfiguration, then startRunning begins the flow of frames and stopRunning ends it.
 */
package com.quanoria.bridj.mac.core.av;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

/**
 * The BOOL results come back as bytes, 0 meaning NO.
 */
@Library("AVFoundation")
public class AVCaptureSession extends NSObject {

    static {
        BridJ.register();
    }

    public static native Pointer<AVCaptureSession> new_();

    /**
     * Check this first, because AVFoundation raises an exception when addInput gets an input it
     * cannot take.
     */
    public native byte canAddInput(Pointer<AVCaptureInput> input);

    public native void addInput(Pointer<AVCaptureInput> input);

    public native byte canAddOutput(Pointer<AVCaptureOutput> output);

    public native void addOutput(Pointer<AVCaptureOutput> output);

    public native void startRunning();

    public native void stopRunning();

    public native void beginConfiguration();

    public native void commitConfiguration();
}
