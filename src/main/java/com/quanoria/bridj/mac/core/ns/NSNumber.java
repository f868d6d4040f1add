package com.quanoria.bridj.mac.core.ns;

/**
 * BridJ's NSNumber under this package's name; numberWithInt is inherited from it.
 */
public class NSNumber extends org.bridj.objc.NSNumber {
}
