/*
 * Gives a QTKit sample buffer's raw bytes, their length and their format.
 */
package com.quanoria.bridj.mac.core.qt;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("QTKit")
public class QTSampleBuffer extends NSObject {

    static {
        BridJ.register();
    }

    public native long lengthForAllSamples();

    public native Pointer<QTFormatDescription> formatDescription();

    /**
     * Points at lengthForAllSamples() bytes owned by the sample buffer.
     */
    public native Pointer<?> bytesForAllSamples();
}
