/*
 * Binds MFEnumDeviceSources from mf.dll with stdcall and builds four device-source attribute keys
 * as native GUID pointers. The static block registers the native method first, and the keys are
 * then parsed in declaration order as the class loads, so callers can pass them straight into
 * attribute calls.
 */
package com.quanoria.bridj.win.lib;

import capture.Guid;
import capture.MediaActivate;
import capture.MediaAttributes;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Convention;
import org.bridj.ann.Library;
import org.bridj.cpp.com.COMRuntime;

/**
 * Media Foundation device enumeration (mf.dll) and the device source attribute keys.
 */
@Library("mf")
@Convention(Convention.Style.StdCall)
public final class MediaFoundation {

    static {
        BridJ.register();
    }

    public static final Pointer<Guid> MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE = guid("C60AC5FE-252A-478F-A0EF-BC8FA5F7CAD3");
    public static final Pointer<Guid> MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_GUID = guid("8AC3587A-4AE7-42D8-99E0-0A6013EEF90F");
    public static final Pointer<Guid> MF_DEVSOURCE_ATTRIBUTE_FRIENDLY_NAME = guid("60D0E559-52F8-4FA2-BBCE-ACDB34A8EC01");
    public static final Pointer<Guid> MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_SYMBOLIC_LINK = guid("58F0AAD8-22BF-4F8A-BB3D-D2C4978C6E2F");

    private MediaFoundation() {
    }

    /**
     * Parses the GUID text into native memory through BridJ's COM runtime and retypes that pointer
     * as a Guid struct. Each constant keeps its own pointer to the parsed bytes.
     */
    private static Pointer<Guid> guid(String value) {
        return COMRuntime.parseGUID(value).as(Guid.class);
    }

    /**
     * Returns an HRESULT. On success the activate array is written through pppSourceActivate and
     * its length through pcSourceActivate.
     */
    public static native int MFEnumDeviceSources(Pointer<MediaAttributes> pAttributes, Pointer<Pointer<Pointer<MediaActivate>>> pppSourceActivate, Pointer<Integer> pcSourceActivate);
}
