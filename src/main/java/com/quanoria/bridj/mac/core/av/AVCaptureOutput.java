/*
 * Base type that lets session output methods accept video data outputs.
 */
package com.quanoria.bridj.mac.core.av;

import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("AVFoundation")
public class AVCaptureOutput extends NSObject {
}
