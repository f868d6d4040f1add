package com.quanoria.bridj.mac.delegate;

import org.bridj.objc.ObjCDelegate;

/**
 * The QTKit informal delegate protocol of QTCaptureDecompressedVideoOutput. A Java ObjCProxy
 * answering captureOutput:didOutputVideoFrame:withSampleBuffer:fromConnection: is passed as a
 * Pointer of this type.
 */
public interface QTCaptureDecompressedVideoOutputDelegate extends ObjCDelegate {
}
