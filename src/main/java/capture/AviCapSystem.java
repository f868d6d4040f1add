/*
 * Lists the installed Video for Windows capture drivers and wraps each one as a device whose
 * driver captures through an avicap capture window. configure stores an optional AWT parent for
 * those windows, so it must run before a driver's initialize to take effect. initialize creates
 * the window, connects the driver, negotiates the frame format and installs a frame callback. Each
 * grabFrame sends a grab message; the callback runs before the send returns and copies the frame
 * into frameBytes, which grabFrame then converts and scales to the requested size. close undoes
 * these steps in reverse order.
 */
package capture;

import com.quanoria.bridj.win.lib.VideoForWindows;
import com.quanoria.bridj.win.lib.VideoForWindows.BitmapInfoHeader;
import com.quanoria.bridj.win.lib.VideoForWindows.VideoHeader;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.jawt.JAWTUtils;

/**
 * Video for Windows capture through avicap32: one device per installed capture driver.
 */
public final class AviCapSystem extends BaseCaptureSystem {

    /**
     * Parent for capture windows, read by each driver's initialize; a value that is not an AWT
     * Component, including null, leaves the windows without a parent.
     */
    private Object parentComponent = null;

    public AviCapSystem(String id) {
        super(id);

        // A process-wide BridJ setting that keeps only severe log messages, so it affects all
        // BridJ use, not only this system.
        BridJ.setMinLogLevel(Level.SEVERE);
    }

    @Override
    public void configure(Map<String, Object> options) {
        // Each call replaces the parent, so a map without the key sets it back to null.
        parentComponent = options.get(CaptureOptions.OptionKeys.WINDOWS_PARENT_COMPONENT);
    }

    /**
     * An index whose description query returns nonzero becomes a device, with the index as its id
     * and the description as its name; indexes with no driver are skipped, so ids can have gaps.
     */
    public List<WebcamDriver> getDevices() {
        final List<WebcamDriver> devices = new ArrayList<WebcamDriver>();
        final Pointer<Character> name = Pointer.allocateChars(80);
        final Pointer<Character> version = Pointer.allocateChars(80);
        // Video for Windows numbers its drivers 0 to 9.
        for (int i = 0; i < 10; i++) {
            // The description is written into name as a wide C string of at most 80 characters;
            // both buffers are reused for every index and freed only after the loop.
            if (VideoForWindows.capGetDriverDescriptionW(i, name, 80, version, 80) != 0) {
                devices.add(new AviCapDevice(i, name.getWideCString()));
            }
        }
        name.release();
        version.release();
        return devices;
    }

    final class AviCapDevice extends AbstractVideoDevice {
        AviCapDevice(int index, String name) {
            super(String.valueOf(index), name);
            setDriver(new AviCapDriver(index));
        }

        /**
         * Holds the window and native format buffer from initialize, plus the conversion buffers
         * that setFrameSize rebuilds whenever the format changes.
         */
        final class AviCapDriver implements VideoDriver {
            private final int index;
            /**
             * Null until initialize and again after close; every send goes to this window.
             */
            private Pointer<?> window = null;
            /**
             * Native buffer sized by the driver's own format size; readVideoFormat overwrites it
             * and setFrameSize edits it in place.
             */
            private Pointer<Byte> videoFormat = null;
            private FrameFormat format = null;
            private FrameScaler scaler = null;
            private int[] pixels = null;
            private byte[][] planes = null;
            private byte[][] scaledPlanes = null;
            /**
             * Written by the callback and read by grabFrame on the same thread; null until the
             * first frame arrives and again after close.
             */
            private byte[] frameBytes = null;
            private boolean bottomUp = false;

            /** Called by WM_CAP_GRAB_FRAME_NOSTOP on this thread, before SendMessage returns. */
            private final VideoForWindows.FrameCallback callback = new VideoForWindows.FrameCallback() {
                @Override
                public long apply(Pointer<?> hWnd, Pointer<VideoHeader> lpVHdr) {
                    final VideoHeader header = lpVHdr.get();
                    final int length = header.dwBytesUsed;
                    // Reallocated only when the frame size changes, so steady capture reuses one
                    // array.
                    if ((frameBytes == null) || (frameBytes.length != length)) {
                        frameBytes = new byte[length];
                    }
                    if (bottomUp) {
                        // uncompressed DIB rows run bottom to top
                        final int stride = length / format.height;
                        for (int y = 0; y < format.height; y++) {
                            header.lpData.getBytesAtOffset((long) (format.height - 1 - y) * stride, frameBytes, y * stride, stride);
                        }
                    } else {
                        header.lpData.getBytesAtOffset(0L, frameBytes, 0, length);
                    }
                    return 1;
                }
            };

            AviCapDriver(int index) {
                this.index = index;
            }

            @Override
            public void initialize(Map<String, Object> props) throws Exception {
                final FrameFormat wanted = readFrameSize(props);
                // With no component the handle is 0, and the window is created without WS_CHILD
                // and without a parent, at the wanted size.
                final long parent = parentComponent instanceof Component ? JAWTUtils.getNativePeerHandle((Component) parentComponent) : 0L;
                window = VideoForWindows.capCreateCaptureWindowW(Pointer.pointerToWideCString(getName()), parent != 0L ? VideoForWindows.WS_CHILD : 0,
                        0, 0, wanted.width, wanted.height, Pointer.pointerToAddress(parent, Byte.class, null), 0);
                if (window == null) {
                    throw new Exception("capCreateCaptureWindow failed for " + getName());
                }
                // A zero result is treated as failure to connect this driver index.
                if (send(VideoForWindows.WM_CAP_DRIVER_CONNECT, index, 0L) == 0L) {
                    throw new Exception("Failed to connect capture driver " + index);
                }
                // With both parameters zero the message returns the byte size of the driver's
                // format structure, which sizes the buffer used by readVideoFormat.
                videoFormat = Pointer.allocateBytes(send(VideoForWindows.WM_CAP_GET_VIDEOFORMAT, 0L, 0L));
                // Has to run after the buffer is allocated, because it reads and writes the
                // driver's format through that buffer.
                setFrameSize(wanted);
                // The callback is installed last, when format, scaler and buffers exist for the
                // first grab to use.
                send(VideoForWindows.WM_CAP_SET_CALLBACK_FRAME, 0L, Pointer.getPointer(callback).getPeer());
            }

            /**
             * Asks the driver for the size, then works with the format it actually keeps and
             * scales that to the requested size.
             */
            private void setFrameSize(FrameFormat wanted) {
                final BitmapInfoHeader header = readVideoFormat();
                header.biWidth = wanted.width;
                header.biHeight = wanted.height;
                // For example, 640 * 480 * 24 / 8 = 921600 bytes.
                header.biSizeImage = wanted.width * wanted.height * header.biBitCount / 8;
                // Copies the changed Java fields into the native buffer before it is sent back to
                // the driver.
                BridJ.writeToNative(header);
                send(VideoForWindows.WM_CAP_SET_VIDEOFORMAT, videoFormat.getValidBytes(), videoFormat.getPeer());

                // Read back because the driver may keep a size or depth other than the one asked
                // for; frames arrive in this format.
                final BitmapInfoHeader actual = readVideoFormat();
                // BI_RGB (0) frames have no FourCC; 24- and 32-bit DIB pixels are stored B, G, R,
                // 16-bit ones as little-endian X1R5G5B5
                final long fourcc = actual.biCompression != 0 ? actual.biCompression & 0xFFFFFFFFL
                        : actual.biBitCount == 32 ? FourCC.FOURCC_BGR4
                        : actual.biBitCount == 16 ? FourCC.FOURCC_RGBO : FourCC.FOURCC_BGR3;
                // Only uncompressed DIBs with a positive height are stored bottom to top; a
                // negative height means top-down rows, which is why the absolute value is taken.
                bottomUp = actual.biCompression == 0 && actual.biHeight > 0;
                format = new FrameFormat(actual.biWidth, Math.abs(actual.biHeight), fourcc);
                final FrameFormat target = new FrameFormat(wanted.width, wanted.height, fourcc);
                // Null when the driver kept the wanted size, so no scaling is done.
                scaler = FrameConverter.newScaler(format, target);
                pixels = new int[format.width * format.height];
                planes = FrameConverter.allocatePlanes(format.width, format.height, (int) fourcc);
                scaledPlanes = FrameConverter.createScaledPlanes(planes, format, target);
            }

            /**
             * Overwrites the whole buffer with the driver's current format and returns a struct
             * view of its start.
             */
            private BitmapInfoHeader readVideoFormat() {
                send(VideoForWindows.WM_CAP_GET_VIDEOFORMAT, videoFormat.getValidBytes(), videoFormat.getPeer());
                return videoFormat.as(BitmapInfoHeader.class).get();
            }

            /**
             * Synchronous send; window must already be set by initialize.
             */
            private long send(int message, long wParam, long lParam) {
                return VideoForWindows.SendMessageW(window, message, wParam, lParam);
            }

            @Override
            public FrameFormat[] getFrameSizes(Object... args) {
                // Video for Windows does not list formats; this is the one in use.
                return format == null ? null : new FrameFormat[] { format };
            }

            @Override
            public Operation createOperation(String name, Object... args) throws Exception {
                FrameSizeOperation operation = null;
                // Both property names get the same operation; any other name passes null to
                // requireProperty.
                if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(name) || PropertyNames.FRAME_SIZE_AND_FORMAT.equalsIgnoreCase(name)) {
                    operation = new FrameSizeOperation(createFrameSize(format, args), args) {
                        @Override
                        public void apply() {
                            // Renegotiates on the live window; the callback sizes frameBytes
                            // itself on the next frame.
                            setFrameSize(frameSize);
                        }
                    };
                }
                return requireProperty(name, operation);
            }

            @Override
            public void grabFrame(long timestamp, ExtendedFrameListener listener) {
                // On success the callback has already filled frameBytes with this frame; a failed
                // grab or no frame yet delivers nothing to the listener.
                if (send(VideoForWindows.WM_CAP_GRAB_FRAME_NOSTOP, 0L, 0L) != 0L && frameBytes != null) {
                    FrameConverter.convertFrame(timestamp, format, frameBytes, pixels, new Object[] { format.pixelFormat, frameBytes, planes },
                            planes, scaledPlanes, scaler, listener);
                }
            }

            @Override
            public void close() {
                // The callback is removed first, then the driver is disconnected before the window
                // is destroyed; the format buffer is freed only after the last send.
                send(VideoForWindows.WM_CAP_SET_CALLBACK_FRAME, 0L, 0L);
                send(VideoForWindows.WM_CAP_DRIVER_DISCONNECT, 0L, 0L);
                VideoForWindows.DestroyWindow(window);
                videoFormat.release();
                window = null;
                frameBytes = null;
            }
        }
    }
}
