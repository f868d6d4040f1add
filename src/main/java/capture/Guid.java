package capture;

import java.util.Arrays;

import org.bridj.Pointer;
import org.bridj.cpp.com.GUID;

/**
 * A GUID compared by its 16 bytes (BridJ's GUID equality does not cover all of Data4).
 */
public class Guid extends GUID {

    @Override
    public boolean equals(Object other) {
        // Equal Guids also hash alike, since both use the same 16 bytes.
        return other instanceof Guid && Arrays.equals(bytes(), ((Guid) other).bytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes());
    }

    private byte[] bytes() {
        // All 16 bytes, Data1 to Data4, take part.
        return Pointer.getPointer(this).getBytes(16);
    }
}
