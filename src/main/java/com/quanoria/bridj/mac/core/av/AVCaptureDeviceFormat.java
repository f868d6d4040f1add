/*
 * Exposes a capture format's description, which CoreMedia.CMVideoFormatDescriptionGetDimensions
 * turns into a width and height.
 */
package com.quanoria.bridj.mac.core.av;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("AVFoundation")
public class AVCaptureDeviceFormat extends NSObject {

    static {
        BridJ.register();
    }

    /** A CMFormatDescriptionRef. */
    public native Pointer<?> formatDescription();
}
