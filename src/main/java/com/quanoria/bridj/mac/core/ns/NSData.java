/*
 * Reads the bytes held by an Objective-C data object.
 */
package com.quanoria.bridj.mac.core.ns;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("Foundation")
public class NSData extends NSObject {

    static {
        BridJ.register();
    }

    public native long length();

    /**
     * Points at length() bytes owned by the data object, valid while it lives.
     */
    public native Pointer<?> bytes();
}
