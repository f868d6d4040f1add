/*
 * Delivers uncompressed video frames to a delegate, in the pixel format named in its video
 * settings.
 */
package com.quanoria.bridj.mac.core.av;

import com.quanoria.bridj.mac.core.ns.NSMutableDictionary;
import com.quanoria.bridj.mac.delegate.AVCaptureVideoDataOutputSampleBufferDelegate;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.Selector;

@Library("AVFoundation")
public class AVCaptureVideoDataOutput extends AVCaptureOutput {

    static {
        BridJ.register();
    }

    /**
     * Sends the Objective-C new message; new is a Java keyword, hence the trailing underscore.
     */
    public static native Pointer<AVCaptureVideoDataOutput> new_();

    /**
     * The queue is a dispatch_queue_t, as returned by Dispatch.dispatch_get_global_queue.
     */
    @Selector("setSampleBufferDelegate:queue:")
    public native void setSampleBufferDelegate(
            Pointer<AVCaptureVideoDataOutputSampleBufferDelegate> sampleBufferDelegate,
            Pointer<?> sampleBufferCallbackQueue);

    /**
     * The dictionary sets the pixel buffer attributes, such as the pixel format, of the frames
     * that are delivered.
     */
    public native void setVideoSettings(Pointer<NSMutableDictionary> videoSettings);
}
