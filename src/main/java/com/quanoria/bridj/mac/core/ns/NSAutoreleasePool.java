package com.quanoria.bridj.mac.core.ns;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

/**
 * Same binding as org.bridj.objc.NSAutoreleasePool, which cannot be extended here: a subclass
 * cannot hide its static new_() with a Pointer to the subclass.
 */
@Library("Foundation")
public class NSAutoreleasePool extends NSObject {

    static {
        BridJ.register();
    }

    public static native Pointer<NSAutoreleasePool> new_();

    /**
     * drain releases the pool itself, so the pointer must not be used afterwards.
     */
    public native void drain();
}
