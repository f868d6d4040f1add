/*
 * Binds the one mfreadwrite.dll entry, with stdcall, that wraps an existing Media Foundation media
 * source in a source reader. BridJ links it when the class first loads.
 */
package com.quanoria.bridj.win.lib;

import capture.MediaAttributes;
import capture.MediaSource;
import capture.SourceReader;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Convention;
import org.bridj.ann.Library;

/**
 * Media Foundation source reader (mfreadwrite.dll).
 */
@Library("mfreadwrite")
@Convention(Convention.Style.StdCall)
public final class MediaFoundationReadWrite {

    static {
        BridJ.register();
    }

    private MediaFoundationReadWrite() {
    }

    /**
     * Returns an HRESULT and writes the new reader through ppSourceReader.
     */
    public static native int MFCreateSourceReaderFromMediaSource(Pointer<MediaSource> pMediaSource, Pointer<MediaAttributes> pAttributes, Pointer<Pointer<SourceReader>> ppSourceReader);
}
