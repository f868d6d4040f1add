package capture;

import org.bridj.Pointer;
import org.bridj.cpp.com.IUnknown;

/**
 * HRESULT checks and COM reference release.
 */
public final class ComHelper {

    private ComHelper() {
    }

    /**
     * Throws when the HRESULT has its failure bit set.
     */
    public static void checkResult(String operation, int hresult) {
        // A negative signed HRESULT has its top bit set; success codes such as S_FALSE (1) pass.
        if (hresult < 0) {
            throw new IllegalStateException(operation + " failed: HRESULT 0x" + Integer.toHexString(hresult));
        }
    }

    public static void release(Pointer<? extends IUnknown> object) {
        if (object != null) {
            object.get().Release();
        }
    }

    public static void release(IUnknown object) {
        if (object != null) {
            object.Release();
        }
    }

    /**
     * Releases the object an out-parameter points to, if any, and frees the out-parameter.
     */
    public static <T extends IUnknown> void releasePointer(Pointer<Pointer<T>> pointer) {
        release(pointer.get());
        // Frees only the out-parameter's memory; the object it held was released just above.
        pointer.release();
    }
}
