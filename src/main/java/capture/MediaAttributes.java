package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFAttributes. Virtual indices count from the first method after IUnknown's three.
 */
@IID("2CD2D921-C447-44A7-A13C-4ADABFC247E3")
public class MediaAttributes extends IUnknown {

    /**
     * Only this slot is bound, but the unbound methods before it still count toward its index.
     */
    @Virtual(21)
    public native int SetGUID(Pointer<Guid> guidKey, Pointer<Guid> guidValue);
}
