package com.quanoria.bridj.mac.lib;

import capture.CfString;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.FoundationLibrary;

@Library("CoreFoundation")
public final class CoreFoundation {

    static {
        BridJ.register();
    }

    private CoreFoundation() {
    }

    /**
     * A new CFString with the UTF-8 text of the Java string (BridJ's CFStringCreateWithBytes
     * binding), owned by the caller, who releases it with CFRelease.
     */
    public static CfString createCFStringRef(String string) {
        return new CfString(FoundationLibrary.pointerToNSString(string));
    }

    /**
     * Returns cf with its count raised. Balance every call with CFRelease.
     */
    public static native Pointer<?> CFRetain(Pointer<?> cf);

    /**
     * cf must not be null, because CoreFoundation crashes on a null release.
     */
    public static native void CFRelease(Pointer<?> cf);
}
