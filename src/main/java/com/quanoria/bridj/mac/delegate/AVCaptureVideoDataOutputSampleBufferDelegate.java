package com.quanoria.bridj.mac.delegate;

import org.bridj.objc.ObjCDelegate;

/**
 * The AVFoundation protocol of AVCaptureVideoDataOutput's sample buffer delegate. A Java ObjCProxy
 * answering captureOutput:didOutputSampleBuffer:fromConnection: is passed as a Pointer of this
 * type.
 */
public interface AVCaptureVideoDataOutputSampleBufferDelegate extends ObjCDelegate {
}
