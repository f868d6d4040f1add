/*
 * Base type that lets session input methods accept device inputs.
 */
package com.quanoria.bridj.mac.core.qt;

import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("QTKit")
public class QTCaptureInput extends NSObject {
}
