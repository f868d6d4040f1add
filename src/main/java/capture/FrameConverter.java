package capture;

import capture.WebcamDriver.ExtendedFrameListener;
import capture.WebcamDriver.FrameFormat;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Frame helper shared by the capture backends: splits the bytes a device delivers into planes,
 * turns them into ARGB pixels, scales them to the requested size and hands them to the listener.
 * Pixel formats are FourCC codes as in {@link FourCC}.
 */
public final class FrameConverter {

    private FrameConverter() {
    }

    public static boolean isPackedYuv(int fourcc) {
        return isYuyv(fourcc) || fourcc == FourCC.FOURCC_UYVY || fourcc == FourCC.FOURCC_2VUY;
    }

    private static boolean isYuyv(int fourcc) {
        // These four share the byte order Y0 U Y1 V; convertFrame relies on that.
        return fourcc == FourCC.FOURCC_YUYV || fourcc == FourCC.FOURCC_YUY2
                || fourcc == FourCC.FOURCC_YUV2 || fourcc == FourCC.FOURCC_SVUY;
    }

    /**
     * Turns a big-endian four character code, as Core Video reports it ('2vuy'), into the FourCC
     * of {@link FourCC}; 'yuvs' already is {@link FourCC#FOURCC_SVUY}.
     */
    public static int mapPixelFormat(long pixelFormatType) {
        final int code = (int) pixelFormatType;
        // Every other code has its four bytes swapped, e.g. '2vuy' read as 0x32767579 becomes
        // 0x79757632.
        return code == FourCC.FOURCC_SVUY ? code : Integer.reverseBytes(code);
    }

    /**
     * Y, U and V planes for YUV formats (4:2:2 for the packed ones, 4:2:0 for the others); null for
     * the RGB layouts and JPEG, which are converted straight from the bytes.
     */
    public static byte[][] allocatePlanes(int width, int height, int fourcc) {
        // Example 640x480: Y 307200 bytes; U and V 153600 each for 4:2:2, 76800 each for 4:2:0.
        // Odd sizes are truncated.
        final int size = width * height;
        if (isPackedYuv(fourcc)) {
            return new byte[][] { new byte[size], new byte[size / 2], new byte[size / 2] };
        }
        switch (fourcc) {
        case FourCC.FOURCC_I420:
        case FourCC.FOURCC_YU12:
        case FourCC.FOURCC_YV12:
        case FourCC.FOURCC_NV12:
        case FourCC.FOURCC_NV21:
            return new byte[][] { new byte[size], new byte[size / 4], new byte[size / 4] };
        }
        // Callers must not index planes for these formats.
        return null;
    }

    /**
     * YCbCr 4:2:0 planes of the size frames are delivered at.
     */
    public static byte[][] createScaledPlanes(byte[][] planes, FrameFormat from, FrameFormat to) {
        // planes and from are not used; the result is always 4:2:0 at the target size, whatever
        // the delivered format.
        return allocatePlanes(to.width, to.height, FourCC.FOURCC_I420);
    }

    /**
     * A scaler from the delivered to the requested size, or null when they are the same.
     */
    public static FrameScaler newScaler(FrameFormat from, FrameFormat to) {
        // A null scaler makes convertFrame deliver the frame at its delivered size.
        if (from.width == to.width && from.height == to.height) {
            return null;
        }
        return new FrameScaler(from.width, from.height, to.width, to.height);
    }

    public static Collection<FrameFormat> newFrameFormatList() {
        // Duplicates are dropped and the first-seen order is kept.
        return new LinkedHashSet<FrameFormat>();
    }

    public static Map<Long, FrameFormat[]> toArrayMap(Map<Long, Collection<FrameFormat>> formats) {
        final Map<Long, FrameFormat[]> map = new ArrayMap<Long, FrameFormat[]>(formats.size());
        for (Map.Entry<Long, Collection<FrameFormat>> e : formats.entrySet()) {
            map.put(e.getKey(), e.getValue().toArray(new FrameFormat[0]));
        }
        return map;
    }

    /**
     * The requested size in the requested pixel format when one is offered, otherwise in the
     * first pixel format offered.
     */
    public static FrameFormat closestFormatInMap(FrameFormat wanted, Map<Long, FrameFormat[]> formats) {
        long fourcc = wanted.pixelFormat;
        // Falls back to the first key; an empty map throws NoSuchElementException. The size is
        // taken from wanted unchecked.
        if (!formats.containsKey(fourcc)) {
            fourcc = formats.keySet().iterator().next();
        }
        return new FrameFormat(wanted.width, wanted.height, fourcc);
    }

    /**
     * The offered format whose size is nearest to the wanted one.
     */
    public static FrameFormat closestFormat(FrameFormat wanted, FrameFormat[] offered) {
        FrameFormat best = null;
        long bestDistance = Long.MAX_VALUE;
        for (FrameFormat f : offered) {
            // Example: wanted 640x480, offered 800x600: 172800 + 160 = 172960. The width term
            // separates equal areas such as 640x480 and 480x640; on a tie the earlier format wins,
            // and an empty array gives null.
            final long distance = Math.abs((long) f.width * f.height - (long) wanted.width * wanted.height)
                    + Math.abs(f.width - wanted.width);
            if (distance < bestDistance) {
                best = f;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Converts the delivered bytes to ARGB, scales them when a scaler is given, and hands the
     * frame to the listener; scaledPlanes, when given, also receive it as YCbCr 4:2:0.
     */
    public static void convertFrame(long timestamp, FrameFormat format, byte[] data, int[] pixels, Object[] frameArgs,
            byte[][] planes, byte[][] scaledPlanes, FrameScaler scaler, ExtendedFrameListener listener) {
        // pixels is reused for every frame, so a frame that fails to decode keeps the previous
        // content.
        RawFrame frame = new RawFrame(timestamp, format.width, format.height, pixels, frameArgs);
        convertFrame(frame, data, format.pixelFormat, planes);
        if (scaler != null) {
            // The scaled frame replaces the original, so scaledPlanes must have the target size.
            frame = scaler.scale(frame);
        }
        deliver(frame, scaledPlanes, listener);
    }

    /**
     * Fills the frame's pixels from the bytes of one frame in the given pixel format.
     */
    public static void convertFrame(RawFrame frame, byte[] data, long pixelFormat, byte[][] planes) {
        final int fourcc = (int) pixelFormat;
        final int size = frame.width * frame.height;
        if (isPackedYuv(fourcc)) {
            // Y0 U Y1 V, or U Y0 V Y1 for UYVY
            final int y = isYuyv(fourcc) ? 0 : 1;
            final int u = 1 - y;
            // 4 bytes hold 2 pixels; p counts pairs, e.g. 153600 pairs and 614400 bytes at
            // 640x480.
            for (int i = 0, p = 0; p < size / 2; i += 4, p++) {
                planes[0][2 * p] = data[i + y];
                planes[0][2 * p + 1] = data[i + y + 2];
                planes[1][p] = data[i + u];
                planes[2][p] = data[i + u + 2];
            }
            YuvConverter.decodeYuv422Limited(frame, planes);
            return;
        }
        switch (fourcc) {
        case FourCC.FOURCC_I420:
        case FourCC.FOURCC_YU12:
        case FourCC.FOURCC_YV12:
            // I420 and YU12 store U before V; YV12 stores V first, so its first chroma block goes
            // to plane 2.
            final int first = fourcc == FourCC.FOURCC_YV12 ? 2 : 1;
            System.arraycopy(data, 0, planes[0], 0, size);
            System.arraycopy(data, size, planes[first], 0, size / 4);
            // The second chroma block starts after Y and one quarter block, e.g. 307200 + 76800 =
            // 384000 at 640x480.
            System.arraycopy(data, size + size / 4, planes[3 - first], 0, size / 4);
            YuvConverter.decodeYuv420Into(frame, planes);
            return;
        case FourCC.FOURCC_NV12:
        case FourCC.FOURCC_NV21:
            // After Y, NV12 interleaves U,V and NV21 V,U.
            final int uOffset = fourcc == FourCC.FOURCC_NV12 ? 0 : 1;
            System.arraycopy(data, 0, planes[0], 0, size);
            for (int p = 0; p < size / 4; p++) {
                planes[1][p] = data[size + 2 * p + uOffset];
                planes[2][p] = data[size + 2 * p + 1 - uOffset];
            }
            YuvConverter.decodeYuv420Into(frame, planes);
            return;
        case FourCC.FOURCC_RGB1:
            YuvConverter.unpackRgb332(frame, data, 0);
            return;
        case FourCC.FOURCC_R444:
            YuvConverter.unpackArgb4444(frame, data, 0);
            makeOpaque(frame.pixels, size);
            return;
        case FourCC.FOURCC_RGBO:
            YuvConverter.unpackRgb555(frame, data, 0);
            return;
        case FourCC.FOURCC_RGBP:
            YuvConverter.unpackRgb565(frame, data, 0);
            return;
        case FourCC.FOURCC_RGBQ:
            YuvConverter.unpackRgb555BigEndian(frame, data, 0);
            return;
        case FourCC.FOURCC_RGBR:
            YuvConverter.unpackRgb565BigEndian(frame, data, 0);
            return;
        case FourCC.FOURCC_BGR3:
            YuvConverter.unpackBgr24(frame, data, 0);
            return;
        case FourCC.FOURCC_RGB3:
            YuvConverter.unpackRgb24(frame, data, 0);
            return;
        case FourCC.FOURCC_BGR4:
            YuvConverter.unpackBgra32(frame, data, 0);
            makeOpaque(frame.pixels, size);
            return;
        case FourCC.FOURCC_RGB4:
            YuvConverter.unpackArgb32(frame, data, 0);
            return;
        case FourCC.FOURCC_MJPG:
        case FourCC.FOURCC_JPEG:
            try {
                PixelFiller.fill(frame.pixels, new ByteSlice(data));
            } catch (Exception e) {
                // A frame that does not decode leaves the previous pixels.
            }
            return;
        }
    }

    /**
     * Hands on a frame of RGB pixels, made opaque; yuvBuffers, when given, also receive it as
     * YCbCr 4:2:0 (Y plane, then U, then V).
     */
    public static void deliverRgbFrame(long timestamp, int width, int height, int[] argb, byte[][] yuvBuffers,
            ExtendedFrameListener listener) {
        // Changes the caller's array in place.
        makeOpaque(argb, width * height);
        deliver(new RawFrame(timestamp, width, height, argb), yuvBuffers, listener);
    }

    /**
     * Sets the alpha of the first count pixels to 0xFF: the fourth byte of a camera's 32-bit RGB,
     * like the top bits of its 4-4-4 layout, is padding.
     */
    private static void makeOpaque(int[] argb, int count) {
        for (int i = 0; i < count; i++) {
            // Only the alpha byte is forced on; RGB bits are unchanged.
            argb[i] |= 0xFF000000;
        }
    }

    /**
     * The YCbCr planes are filled before the ARGB frame is handed on, since listeners may draw on
     * its pixels.
     */
    private static void deliver(RawFrame frame, byte[][] yuvBuffers, ExtendedFrameListener listener) {
        if (yuvBuffers != null) {
            // Filled before either listener call, so drawing on the pixels cannot change the YCbCr
            // output.
            toYuv420(frame, yuvBuffers);
        }
        listener.onVideoFrame(frame);
        if (yuvBuffers != null) {
            listener.onVideoFrameYCbCr420(frame.width, frame.height, yuvBuffers);
        }
    }

    /**
     * BT.601 limited range; each chroma sample is the mean of a 2x2 block.
     */
    private static void toYuv420(RawFrame frame, byte[][] planes) {
        final int width = frame.width;
        final int[] pixels = frame.pixels;
        for (int i = 0; i < width * frame.height; i++) {
            final int c = pixels[i];
            // Example: white gives (220 * 255 + 128 >> 8) + 16 = 235; black gives 16.
            planes[0][i] = (byte) (((66 * ((c >> 16) & 0xff) + 129 * ((c >> 8) & 0xff) + 25 * (c & 0xff) + 128) >> 8) + 16);
        }
        // An odd last row or column gets no chroma sample.
        for (int y = 0, p = 0; y < frame.height / 2; y++) {
            for (int x = 0; x < width / 2; x++, p++) {
                int r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    final int c = pixels[(2 * y + k / 2) * width + 2 * x + k % 2];
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // r, g and b are sums of four pixels, so the shift is 10 rather than 8 and +512
                // rounds; mid-grey (each sum 512) gives 128.
                planes[1][p] = (byte) (((-38 * r - 74 * g + 112 * b + 512) >> 10) + 128);
                planes[2][p] = (byte) (((112 * r - 94 * g - 18 * b + 512) >> 10) + 128);
            }
        }
    }
}
