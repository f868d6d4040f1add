/*
 * Lists QTKit capture devices, reads their state, identity and formats, and opens or closes one.
 */
package com.quanoria.bridj.mac.core.qt;

import capture.CfString;
import com.quanoria.bridj.mac.core.ns.NSArray;
import com.quanoria.bridj.mac.core.ns.NSError;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;
import org.bridj.objc.NSString;

/**
 * The BOOL results come back as bytes, 0 meaning NO.
 */
@Library("QTKit")
public class QTCaptureDevice extends NSObject {

    static {
        BridJ.register();
    }

    public static native Pointer<NSArray> inputDevices();

    public native byte isConnected();

    public native byte hasMediaType(CfString mediaType);

    public native Pointer<NSString> uniqueID();

    public native Pointer<NSString> localizedDisplayName();

    /**
     * Elements are QTFormatDescription objects.
     */
    public native Pointer<NSArray> formatDescriptions();

    /**
     * Returns 0 on failure and stores the NSError through errorPtr; pair each successful open with
     * close.
     */
    public native byte open(Pointer<Pointer<NSError>> errorPtr);

    public native void close();
}
