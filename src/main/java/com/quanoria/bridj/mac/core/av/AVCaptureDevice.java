/*
 * Lists capture devices and reads each one's connection state, media types, identifiers and
 * formats.
 */
package com.quanoria.bridj.mac.core.av;

import capture.CfString;
import com.quanoria.bridj.mac.core.ns.NSArray;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;
import org.bridj.objc.NSString;

/**
 * The BOOL results come back as bytes, 0 meaning NO.
 */
@Library("AVFoundation")
public class AVCaptureDevice extends NSObject {

    static {
        // Binds this class's native declarations to AVFoundation when the class loads.
        BridJ.register();
    }

    public static native Pointer<NSArray> devices();

    public native byte isConnected();

    public native byte hasMediaType(CfString mediaType);

    public native Pointer<NSString> uniqueID();

    public native Pointer<NSString> localizedName();

    /**
     * Elements are format objects whose formatDescription yields their dimensions through
     * CoreMedia.
     */
    public native Pointer<NSArray> formats();
}
