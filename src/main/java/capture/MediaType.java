/*
 * Reads a media type's attributes, either by key or as its major type.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFMediaType (IMFAttributes with 30 methods, then its own).
 */
@IID("44AE0FA8-EA31-4109-8D2E-4CAE4997C555")
public class MediaType extends IUnknown {

    /**
     * Fills a PROPVARIANT; its vt field tells which union member of VariantStruct holds the value.
     */
    @Virtual(0)
    public native int GetItem(Pointer<Guid> guidKey, Pointer<VariantStruct> pValue);

    @Virtual(30)
    public native int GetMajorType(Pointer<Guid> pguidMajorType);
}
