/*
 * Lists the streams that a media source presents, with each stream's descriptor and selection
 * flag.
 */
package capture;

import org.bridj.Pointer;
import org.bridj.ann.Virtual;
import org.bridj.cpp.com.IID;
import org.bridj.cpp.com.IUnknown;

/**
 * IMFPresentationDescriptor (IMFAttributes with 30 methods, then its own).
 */
@IID("03CB2711-24D7-4DB6-A17F-F3A7A479A536")
public class PresentationDescriptor extends IUnknown {

    @Virtual(30)
    public native int GetStreamDescriptorCount(Pointer<Integer> pdwDescriptorCount);

    /**
     * Index 31 follows GetStreamDescriptorCount; dwIndex runs from 0 to that count minus one, and
     * pfSelected is set nonzero when the stream is selected.
     */
    @Virtual(31)
    public native int GetStreamDescriptorByIndex(int dwIndex, Pointer<Integer> pfSelected, Pointer<Pointer<StreamDescriptor>> ppDescriptor);
}
