package capture;

import org.bridj.Pointer;
import org.bridj.TypedPointer;

/**
 * CoreMedia CMSampleBufferRef.
 * BridJ wraps native values of this type through the long constructor.
 */
public final class SampleBuffer extends TypedPointer {

    /**
     * Must stay public with this signature, because BridJ builds return values through it.
     */
    public SampleBuffer(long address) {
        super(address);
    }

    public SampleBuffer(Pointer<?> pointer) {
        super(pointer);
    }
}
