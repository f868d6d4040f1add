/*
 * Wraps a QTKit capture device as an input for QTCaptureSession.addInput.
 */
package com.quanoria.bridj.mac.core.qt;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;

@Library("QTKit")
public class QTCaptureDeviceInput extends QTCaptureInput {

    static {
        BridJ.register();
    }

    public static native Pointer<QTCaptureDeviceInput> deviceInputWithDevice(Pointer<QTCaptureDevice> device);
}
