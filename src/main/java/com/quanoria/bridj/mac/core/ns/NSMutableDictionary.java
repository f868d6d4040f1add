package com.quanoria.bridj.mac.core.ns;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSDictionary;
import org.bridj.objc.NSObject;
import org.bridj.objc.Selector;

@Library("Foundation")
public class NSMutableDictionary extends NSDictionary {

    static {
        BridJ.register();
    }

    /**
     * numItems is only a hint and the dictionary grows past it. The result is autoreleased.
     */
    public static native Pointer<NSMutableDictionary> dictionaryWithCapacity(long numItems);

    /**
     * The key may be a CFStringRef: CFString and NSString are toll-free bridged.
     */
    @Selector("setObject:forKey:")
    public native void setObject(Pointer<? extends NSObject> anObject, Pointer<?> aKey);
}
