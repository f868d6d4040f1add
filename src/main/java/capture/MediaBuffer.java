/*
 * Gives direct access to a media buffer's bytes between a Lock and the matching Unlock.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFMediaBuffer.
 */
@IID("045FA593-8799-42B8-BC8D-8968C6453507")
public class MediaBuffer extends IUnknown {

    /**
     * The pointer written through ppbBuffer stays valid only until Unlock is called.
     */
    @Virtual(0)
    public native int Lock(Pointer<Pointer<Byte>> ppbBuffer, Pointer<Integer> pcbMaxLength, Pointer<Integer> pcbCurrentLength);

    @Virtual(1)
    public native int Unlock();
}
