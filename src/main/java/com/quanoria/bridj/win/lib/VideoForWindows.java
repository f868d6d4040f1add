/*
 * Binds Video for Windows capture from avicap32.dll, plus SendMessageW and DestroyWindow from
 * user32.dll, and maps the native structs a capture window hands back. The WM_CAP_ codes are sent
 * with SendMessageW to a window made by capCreateCaptureWindowW. Frames arrive in FrameCallback as
 * a VideoHeader, and the format comes back starting with a BitmapInfoHeader.
 */
package com.quanoria.bridj.win.lib;

import org.bridj.BridJ;
import org.bridj.Callback;
import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Convention;
import org.bridj.ann.Field;
import org.bridj.ann.Library;
import org.bridj.ann.Ptr;

/**
 * Video for Windows capture (avicap32.dll) and the window calls it needs (user32.dll).
 */
@Library("avicap32")
@Convention(Convention.Style.StdCall)
public final class VideoForWindows {

    static {
        BridJ.register();
    }

    /**
     * Passed as dwStyle so that the capture window is created as a child of hwndParent.
     */
    public static final int WS_CHILD = 0x40000000;

    /** WM_CAP_START is WM_USER (0x400). */
    public static final int WM_CAP_SET_CALLBACK_FRAME = 0x400 + 5;
    /**
     * Each code is WM_USER plus its capture offset; for example, connect is 0x400 + 10 = 0x40A.
     */
    public static final int WM_CAP_DRIVER_CONNECT = 0x400 + 10;
    public static final int WM_CAP_DRIVER_DISCONNECT = 0x400 + 11;
    public static final int WM_CAP_GET_VIDEOFORMAT = 0x400 + 44;
    public static final int WM_CAP_SET_VIDEOFORMAT = 0x400 + 45;
    public static final int WM_CAP_GRAB_FRAME_NOSTOP = 0x400 + 61;

    private VideoForWindows() {
    }

    /**
     * Fills the wide-character name and version buffers for the driver at wDriverIndex. A nonzero
     * result means a driver exists at that index.
     */
    public static native int capGetDriverDescriptionW(int wDriverIndex, Pointer<Character> lpszName, int cbName, Pointer<Character> lpszVer, int cbVer);

    public static native Pointer<?> capCreateCaptureWindowW(Pointer<Character> lpszWindowName, int dwStyle, int x, int y, int nWidth, int nHeight, Pointer<?> hwndParent, int nID);

    @Library("user32")
    @Ptr
    public static native long SendMessageW(Pointer<?> hWnd, int msg, @Ptr long wParam, @Ptr long lParam);

    @Library("user32")
    public static native int DestroyWindow(Pointer<?> hWnd);

    /**
     * CAPVIDEOCALLBACK, set with WM_CAP_SET_CALLBACK_FRAME.
     */
    @Convention(Convention.Style.StdCall)
    public abstract static class FrameCallback extends Callback<FrameCallback> {
        /**
         * The pointer-sized return matches the LRESULT of the native callback.
         */
        @Ptr
        public abstract long apply(Pointer<?> hWnd, Pointer<VideoHeader> lpVHdr);
    }

    /**
     * The leading fields of VIDEOHDR.
     */
    public static class VideoHeader extends StructObject {
        /**
         * Only the leading three fields are mapped. lpData points at the frame bytes, and
         * dwBytesUsed counts how many of them are valid.
         */
        @Field(0)
        public Pointer<Byte> lpData;
        @Field(1)
        public int dwBufferLength;
        @Field(2)
        public int dwBytesUsed;
    }

    /**
     * BITMAPINFOHEADER, the start of the format WM_CAP_GET_VIDEOFORMAT returns.
     */
    public static class BitmapInfoHeader extends StructObject {
        /**
         * Field indexes follow BITMAPINFOHEADER order. By the bitmap convention, a positive
         * biHeight means rows are stored bottom-up.
         */
        @Field(0)
        public int biSize;
        @Field(1)
        public int biWidth;
        @Field(2)
        public int biHeight;
        @Field(3)
        public short biPlanes;
        @Field(4)
        public short biBitCount;
        @Field(5)
        public int biCompression;
        @Field(6)
        public int biSizeImage;
        @Field(7)
        public int biXPelsPerMeter;
        @Field(8)
        public int biYPelsPerMeter;
        @Field(9)
        public int biClrUsed;
        @Field(10)
        public int biClrImportant;
    }
}
