/*
 * Type-only binding used as the target of error out parameters.
 */
package com.quanoria.bridj.mac.core.ns;

import org.bridj.ann.Library;
import org.bridj.objc.NSObject;

@Library("Foundation")
public class NSError extends NSObject {
}
