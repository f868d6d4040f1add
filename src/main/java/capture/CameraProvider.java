/*
 * Lists the video capture devices that the QuickTime capture API reports and wraps each one in a
 * CameraSource. getDevices opens an autorelease pool first and drains it only after the loop, so
 * the native objects returned during enumeration stay valid while the list is built. The audio
 * media-type string is created once, used for every device, and released after the loop.
 */
package capture;

import com.quanoria.bridj.mac.core.ns.NSArray;
import com.quanoria.bridj.mac.core.ns.NSAutoreleasePool;
import com.quanoria.bridj.mac.core.qt.QTCaptureDevice;
import com.quanoria.bridj.mac.lib.CoreFoundation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bridj.BridJ;
import org.bridj.Pointer;

public final class CameraProvider extends BaseCaptureSystem implements CaptureSystem {

  public CameraProvider(String name) {
    super(name);
    // Lowers BridJ logging to severe messages only for the whole process, not just this provider.
    BridJ.setMinLogLevel(Level.SEVERE);
  }

  public List<WebcamDriver> getDevices() {
    // Drained at the end of this method
    Pointer<NSAutoreleasePool> pool = NSAutoreleasePool.new_();
    NSArray deviceArray = QTCaptureDevice.inputDevices().get();
    CfString audioMediaType = CoreFoundation.createCFStringRef("soun");
    List<WebcamDriver> devices = new ArrayList<WebcamDriver>();
    // Devices that are disconnected or that carry audio are skipped, so the returned list can be
    // shorter than this count.
    int count = (int) deviceArray.count();
    for (int i = 0; i < count; i++) {
      Pointer<QTCaptureDevice> deviceRef =
          deviceArray.objectAtIndex(i).as(QTCaptureDevice.class);
      QTCaptureDevice device = deviceRef.get();
      // Filter for connected devices only
      if (device.isConnected() == 0) {
        continue;
      }
      // Filter out audio devices
      if (device.hasMediaType(audioMediaType) != 0) {
        continue;
      }
      devices.add(new CameraSource(device));
    }
    CoreFoundation.CFRelease(audioMediaType);
    pool.get().drain();
    return devices;
  }
}
