/*
 * Lists the connected AVFoundation capture devices that do not report the audio media type, and
 * wraps each one as an AvCaptureDevice driver. The native calls run inside an autorelease pool
 * that is drained before the list is returned.
 */
package capture;

import com.quanoria.bridj.mac.core.av.AVCaptureDevice;
import com.quanoria.bridj.mac.core.ns.NSArray;
import com.quanoria.bridj.mac.core.ns.NSAutoreleasePool;
import com.quanoria.bridj.mac.lib.CoreFoundation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bridj.BridJ;
import org.bridj.Pointer;

/**
 * AVFoundation capture system.
 */
public final class AvDeviceList extends BaseCaptureSystem implements CaptureSystem {

    /**
     * Configures this capture system and limits BridJ logging to severe messages.
     *
     * @param id capture system id.
     */
    public AvDeviceList(String id) {
        super(id);
        BridJ.setMinLogLevel(Level.SEVERE);
    }

    @Override
    public List<WebcamDriver> getDevices() {
        // Drained at the end of the method, after the drivers have been built.
        final Pointer<NSAutoreleasePool> autoreleasePool = NSAutoreleasePool.new_();
        final NSArray array = AVCaptureDevice.devices().get();
        // This CFString is created here and released after the loop.
        final CfString audioMediaType = CoreFoundation.createCFStringRef("soun");

        final List<WebcamDriver> drivers = new ArrayList<WebcamDriver>();
        final int size = (int) array.count();
        for (int i = 0; i < size; i++) {
            final AVCaptureDevice device = array.objectAtIndex(i).as(AVCaptureDevice.class).get();
            // isConnected must be nonzero and hasMediaType must be zero for the audio type.
            // Devices that report audio are therefore skipped.
            if ((device.isConnected() != 0) && (device.hasMediaType(audioMediaType) == 0)) {
                drivers.add(new AvCaptureDevice(device));
            }
        }

        CoreFoundation.CFRelease(audioMediaType);
        autoreleasePool.get().drain();
        return drivers;
    }

}
