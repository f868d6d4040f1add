package capture;

import org.bridj.Pointer;
import org.bridj.TypedPointer;

/**
 * CoreVideo CVImageBufferRef, also used as CVPixelBufferRef.
 * BridJ wraps native values of this type through the long constructor.
 */
public final class PixelBuffer extends TypedPointer {

    /**
     * Must stay public with this signature, because BridJ builds return values through it.
     */
    public PixelBuffer(long address) {
        super(address);
    }

    public PixelBuffer(Pointer<?> pointer) {
        super(pointer);
    }
}
