/*
 * Builds a QTKit capture session from inputs and outputs, then starts and stops the flow of
 * frames.
 */
package com.quanoria.bridj.mac.core.qt;

import com.quanoria.bridj.mac.core.ns.NSError;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;
import org.bridj.objc.Selector;

@Library("QTKit")
public class QTCaptureSession extends NSObject {

    static {
        BridJ.register();
    }

    public static native Pointer<QTCaptureSession> new_();

    /**
     * The selector adds the error: part that the Java name lacks; 0 means failure, with the
     * NSError stored through errorPtr.
     */
    @Selector("addInput:error:")
    public native byte addInput(Pointer<QTCaptureInput> input, Pointer<Pointer<NSError>> errorPtr);

    @Selector("addOutput:error:")
    public native byte addOutput(Pointer<QTCaptureOutput> output, Pointer<Pointer<NSError>> errorPtr);

    public native void startRunning();

    public native void stopRunning();
}
