/*
 * Reads the elements of an Objective-C array by index.
 */
package com.quanoria.bridj.mac.core.ns;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("Foundation")
public class NSArray extends NSObject {

    static {
        BridJ.register();
    }

    public native long count();

    /**
     * The index runs from 0 to count() minus one; elements come back as untyped objects.
     */
    public native Pointer<NSObject> objectAtIndex(long index);
}
