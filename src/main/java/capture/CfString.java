package capture;

import org.bridj.Pointer;
import org.bridj.TypedPointer;

/**
 * CoreFoundation CFStringRef (toll-free bridged with NSString).
 * BridJ wraps native values of this type through the long constructor.
 */
public final class CfString extends TypedPointer {

    public CfString(long address) {
        super(address);
    }

    /**
     * Wraps the address an existing pointer holds.
     */
    public CfString(Pointer<?> pointer) {
        super(pointer);
    }
}
