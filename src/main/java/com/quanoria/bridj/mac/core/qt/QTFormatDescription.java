/*
 * Reads a QTKit format description: its four-character format type and its QuickTime sample
 * description bytes.
 */
package com.quanoria.bridj.mac.core.qt;

import com.quanoria.bridj.mac.core.ns.NSData;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("QTKit")
public class QTFormatDescription extends NSObject {

    static {
        BridJ.register();
    }

    /**
     * The sample description is in this NSData; read it with length() and bytes().
     */
    public native Pointer<NSData> quickTimeSampleDescription();

    /** A FourCharCode (UInt32). */
    public native int formatType();
}
