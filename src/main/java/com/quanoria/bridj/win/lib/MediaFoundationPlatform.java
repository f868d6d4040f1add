package com.quanoria.bridj.win.lib;

import capture.MediaAttributes;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Convention;
import org.bridj.ann.Library;

/**
 * Media Foundation platform functions (mfplat.dll).
 */
@Library("mfplat")
@Convention(Convention.Style.StdCall)
public final class MediaFoundationPlatform {

    static {
        // Binds the native methods below to mfplat.dll; the link is made on first call, which is
        // where a missing DLL shows.
        BridJ.register();
    }

    /** MF_VERSION for Windows 7 and later: MF_SDK_VERSION 2, MF_API_VERSION 0x70. */
    private static final int MF_VERSION = 0x00020070;

    /**
     * No MFSTARTUP flags: the full startup, sockets included.
     */
    private static final int MFSTARTUP_FULL = 0;

    private MediaFoundationPlatform() {
    }

    /**
     * Starts Media Foundation. False when MFStartup fails or mfplat.dll is missing (Windows N
     * editions, or any other platform).
     */
    public static boolean startup() {
        try {
            // An HRESULT of zero or more (S_OK, S_FALSE) is success.
            return MFStartup(MF_VERSION, MFSTARTUP_FULL) >= 0;
        } catch (UnsatisfiedLinkError e) {
            // Thrown on the first native call when mfplat.dll can't be loaded.
            return false;
        }
    }

    public static native int MFStartup(int version, int flags);

    /**
     * Each successful MFStartup needs a matching MFShutdown.
     */
    public static native int MFShutdown();

    public static native int MFCreateAttributes(Pointer<Pointer<MediaAttributes>> ppMFAttributes, int cInitialSize);
}
