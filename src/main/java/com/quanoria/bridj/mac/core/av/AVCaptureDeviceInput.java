/*
 * Wraps a capture device as an input that a session can add.
 */
package com.quanoria.bridj.mac.core.av;

import com.quanoria.bridj.mac.core.ns.NSError;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.Selector;

@Library("AVFoundation")
public class AVCaptureDeviceInput extends AVCaptureInput {

    static {
        BridJ.register();
    }

    /**
     * The explicit selector adds the error: part; on failure the result is null and outError
     * receives the NSError.
     */
    @Selector("deviceInputWithDevice:error:")
    public static native Pointer<AVCaptureDeviceInput> deviceInputWithDevice(Pointer<AVCaptureDevice> device,
            Pointer<Pointer<NSError>> outError);
}
