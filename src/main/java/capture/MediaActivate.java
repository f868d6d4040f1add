/*
 * Calls into a COM activation object: reads one of its string attributes and creates the object it
 * stands for.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFActivate (IMFAttributes with 30 methods, then its own).
 */
@IID("7FEE9E9A-4A89-47A6-899C-B6A53A70FB67")
public class MediaActivate extends IUnknown {

    /**
     * Index 10 falls inside the inherited attribute slots, which run from 0 to 29.
     */
    @Virtual(10)
    public native int GetAllocatedString(Pointer<Guid> guidKey, Pointer<Pointer<?>> ppwszValue, Pointer<Integer> pcchLength);

    /**
     * Index 30 is the first slot after the inherited ones; riid points at the GUID bytes of the
     * interface wanted in ppv.
     */
    @Virtual(30)
    public native int ActivateObject(Pointer<Byte> riid, Pointer<Pointer<?>> ppv);
}
