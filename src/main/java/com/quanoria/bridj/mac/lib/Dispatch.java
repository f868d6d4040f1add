package com.quanoria.bridj.mac.lib;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.ann.Ptr;

/**
 * libdispatch, reached through libSystem, which re-exports it.
 */
@Library("System")
public final class Dispatch {

    static {
        // Binds the native methods below to libSystem; without it they fail with
        // UnsatisfiedLinkError when called.
        BridJ.register();
    }

    private Dispatch() {
    }

    /** Returns a dispatch_queue_t. */
    public static native Pointer<?> dispatch_get_global_queue(@Ptr long identifier, @Ptr long flags);
}
