/*
 * Turns raw frame bytes into 0xAARRGGBB ints in RawFrame.pixels, either by unpacking packed RGB
 * layouts of one to four bytes per pixel or by converting three planar luma/chroma arrays. Each
 * planar decoder picks one of two lookup-table sets, built once at class load, and passes it to a
 * shared converter for its subsampling pattern. That converter takes red, green and blue offsets
 * from the two chroma tables, adds them to each covered pixel's luma and clamps each channel. The
 * unpackers and decoders write in place into frame.pixels, which must already hold width*height
 * entries. Two helpers also reduce a colour to grey with fixed integer weights.
 */
package capture;

public final class YuvConverter {
  // Per-format pixel unpackers into raw ARGB pixels.
  public static int[] newIntArray(int width, int height) {
    // The product is computed in int, giving one slot per pixel in the row-major order that every
    // converter here indexes.
    return new int[width * height];
  }

  public static int[][] newIntMatrix(int count, int width, int height) {
    // Each row gets its own newly allocated array, so the count buffers share no storage, and a
    // count of zero yields an empty outer array.
    int[][] matrix = new int[count][];
    for (int row = 0; row < matrix.length; row++) {
      matrix[row] = newIntArray(width, height);
    }
    return matrix;
  }

  /**
   * Reads one byte per pixel from offset on, so src needs offset + width*height bytes. The top
   * three, middle three and low two bits become the high bits of red, green and blue, and the
   * remaining bits stay zero, so byte 0xFF gives 0xFFE0E0C0 rather than white.
   */
  public static void unpackRgb332(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int value = src[offset + p] & 0xff;
      pixels[p] = -0x1000000 + ((value & 0xE0) << 16)
          + ((value & 0x1C) << 11)
          + ((value & 0x03) << 6);
    }
  }

  /**
   * Two bytes per pixel, with the second byte holding the alpha and red nibbles and the first
   * holding green and blue. Each nibble moves to the top of its 8-bit channel, so bytes 0x34, 0x12
   * give 0x10203040, and alpha comes from the data instead of being forced opaque.
   */
  public static void unpackArgb4444(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 1);
      int value0 = src[index + 0] & 0xff;
      int value1 = src[index + 1] & 0xff;
      // Shifting alpha by 24 sets the sign bit when it is 8 or more, but the four terms occupy
      // disjoint bits, so the sum still forms the intended bit pattern.
      pixels[p] = ((value1 & 0xF0) << 24)
          + ((value1 & 0x0F) << 20)
          + ((value0 & 0xF0) << 8)
          + ((value0 & 0x0F) << 4);
    }
  }

  /**
   * Treats the two bytes as a 16-bit word with the second byte high: bits 10..14 red, 5..9 green,
   * 0..4 blue, and the top bit ignored. Each 5-bit field is shifted to the top of its channel,
   * leaving its low three bits zero.
   */
  public static void unpackRgb555(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 1);
      int value0 = src[index + 0] & 0xff;
      int value1 = src[index + 1] & 0xff;
      pixels[p] = -0x1000000 + ((value1 & 0x7C) << 17)
          + (((value1 & 0x03) << 3) + ((value0 & 0xE0) >> 5) << 11)
          + ((value0 & 0x1F) << 3);
    }
  }

  /**
   * Same little-endian word as unpackRgb555 but split 5/6/5, so red is the top five bits of the
   * second byte and green takes three bits from each byte.
   */
  public static void unpackRgb565(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 1);
      int value0 = src[index + 0] & 0xff;
      int value1 = src[index + 1] & 0xff;
      // 6-bit green lands in bits 10..15
      pixels[p] = -0x1000000 + ((value1 & 0xF8) << 16)
          + (((value1 & 0x07) << 3) + ((value0 & 0xE0) >> 5) << 10)
          + ((value0 & 0x1F) << 3);
    }
  }

  /**
   * Matches unpackRgb555 except that the first byte holds the high bits, so value0 and value1 swap
   * roles.
   */
  public static void unpackRgb555BigEndian(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 1);
      int value0 = src[index + 0] & 0xff;
      int value1 = src[index + 1] & 0xff;
      pixels[p] = -0x1000000 + ((value0 & 0x7C) << 17)
          + (((value0 & 0x03) << 3) + ((value1 & 0xE0) >> 5) << 11)
          + ((value1 & 0x1F) << 3);
    }
  }

  /**
   * Matches unpackRgb565 with the first byte holding the high bits.
   */
  public static void unpackRgb565BigEndian(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 1);
      int value0 = src[index + 0] & 0xff;
      int value1 = src[index + 1] & 0xff;
      pixels[p] = -0x1000000 + ((value0 & 0xF8) << 16)
          + (((value0 & 0x07) << 3) + ((value1 & 0xE0) >> 5) << 10)
          + ((value1 & 0x1F) << 3);
    }
  }

  /**
   * Three bytes per pixel stored blue, green, red, so src needs offset + 3*width*height bytes, and
   * alpha is forced to 0xFF.
   */
  public static void unpackBgr24(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + 3 * p;
      pixels[p] = -0x1000000
          + ((src[index + 2] & 0xff) << 16)
          + ((src[index + 1] & 0xff) << 8)
          + ((src[index + 0] & 0xff) << 0);
    }
  }

  /**
   * Same as unpackBgr24 with red stored first.
   */
  public static void unpackRgb24(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + 3 * p;
      pixels[p] = -0x1000000
          + ((src[index + 0] & 0xff) << 16)
          + ((src[index + 1] & 0xff) << 8)
          + ((src[index + 2] & 0xff) << 0);
    }
  }

  /**
   * Four bytes per pixel in blue, green, red, alpha order, so alpha is taken from the fourth byte.
   */
  public static void unpackBgra32(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 2);
      pixels[p] = ((src[index + 3] & 0xff) << 24)
          + ((src[index + 2] & 0xff) << 16)
          + ((src[index + 1] & 0xff) << 8)
          + ((src[index + 0] & 0xff) << 0);
    }
  }

  /**
   * Bytes already arrive in alpha, red, green, blue order, so they are concatenated unchanged.
   */
  public static void unpackArgb32(RawFrame frame, byte[] src, int offset) {
    int[] pixels = frame.pixels;
    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int index = offset + (p << 2);
      pixels[p] = ((src[index + 0] & 0xff) << 24)
          + ((src[index + 1] & 0xff) << 16)
          + ((src[index + 2] & 0xff) << 8)
          + ((src[index + 3] & 0xff) << 0);
    }
  }

  // Public planar YUV converters.
  public static void decodeYuv410Limited(RawFrame frame, byte[][] planes) {
    // planes must be the Y, U and V arrays in that order, with U and V holding one sample per 4x4
    // pixel block.
    convertYuv410Blocks(frame, planes, limitedTables);
  }

  /**
   * Same layout as decodeYuv410Limited, but with fullTables, which take luma as it is instead of
   * rescaling it.
   */
  public static void decodeYuv410Full(RawFrame frame, byte[][] planes) {
    convertYuv410Blocks(frame, planes, fullTables);
  }

  /**
   * U and V hold one sample for every four horizontally adjacent pixels.
   */
  public static void decodeYuv411Limited(RawFrame frame, byte[][] planes) {
    convertYuv411Pixels(frame, planes, limitedTables);
  }

  public static void decodeYuv411Full(RawFrame frame, byte[][] planes) {
    convertYuv411Pixels(frame, planes, fullTables);
  }

  /**
   * Returns the same frame it was given once its pixels are filled, with U and V holding one
   * sample per 2x2 block.
   */
  public static RawFrame decodeYuv420Into(RawFrame frame, byte[][] planes) {
    return convertYuv420Rows(frame, planes, limitedTables);
  }

  public static RawFrame decodeYuv420FullInto(RawFrame frame, byte[][] planes) {
    return convertYuv420Rows(frame, planes, fullTables);
  }

  /**
   * U and V hold one sample per horizontal pixel pair.
   */
  public static void decodeYuv422Limited(RawFrame frame, byte[][] planes) {
    convertYuv422Pixels(frame, planes, limitedTables);
  }

  public static void decodeYuv422Full(RawFrame frame, byte[][] planes) {
    convertYuv422Pixels(frame, planes, fullTables);
  }

  /**
   * U and V are full resolution, one sample per pixel.
   */
  public static void decodeYuv444Limited(RawFrame frame, byte[][] planes) {
    convertYuv444Pixels(frame, planes, limitedTables);
  }

  public static void decodeYuv444Full(RawFrame frame, byte[][] planes) {
    convertYuv444Pixels(frame, planes, fullTables);
  }

  /**
   * Row 0 maps a luma byte to a scaled luma that stretches 16..235 onto 0..255 (235 gives
   * floor(254.916 + 0.5) = 255), and values outside that range go negative or above 255 for the
   * converters to clamp. Rows 1 and 2 each pack two signed 16-bit offsets into one int: the high
   * half is blue (row 1) or red (row 2), and the low half is that sample's share of green.
   */
  private static int[][] buildLimitedTables() {
    int[][] tables = new int[3][256];
    for (int value = 0; value < 256; value++) {
      // Math.floor(x + 0.5) rounds half up, so byte 0 gives floor(-18.124) = -19.
      tables[0][value] = (int) Math.floor(1.164 * (value - 16) + 0.5);
      // The low half is masked to 0xffff so that a negative value cannot borrow from the high
      // half. For byte 200 the halves are 115 and -59, and vv >> 16 and the short cast of the low
      // half recover them exactly.
      tables[2][value] = (((short) Math.floor(1.596 * (value - 128) + 0.5)) << 16)
          + (((short) Math.floor(-0.813 * (value - 128) + 0.5)) & 0xffff);
      tables[1][value] = (((short) Math.floor(2.017 * (value - 128) + 0.5)) << 16)
          + (((short) Math.floor(-0.392 * (value - 128) + 0.5)) & 0xffff);
    }
    return tables;
  }

  /**
   * Luma passes through unchanged and chroma uses smaller factors, with the same packing as
   * buildLimitedTables, so byte 200 in row 2 packs red 101 and green -51.
   */
  private static int[][] buildFullTables() {
    int[][] tables = new int[3][256];
    for (int value = 0; value < 256; value++) {
      tables[0][value] = value;
      tables[2][value] = (((short) Math.floor(1.4 * (value - 128) + 0.5)) << 16)
          + (((short) Math.floor(-0.711 * (value - 128) + 0.5)) & 0xffff);
      tables[1][value] = (((short) Math.floor(1.765 * (value - 128) + 0.5)) << 16)
          + (((short) Math.floor(-0.343 * (value - 128) + 0.5)) & 0xffff);
    }
    return tables;
  }

  /**
   * Assumes width and height are multiples of 4, so each chroma row maps onto four full pixel
   * rows. p walks U and V linearly, while y0pos..y3pos write four consecutive pixel rows. After
   * one chroma row each cursor has moved one row width, and the outer step adds 3*width more,
   * which lands it four rows down: with width 8, y0pos goes 0, 8, 32.
   */
  private static void convertYuv410Blocks(RawFrame frame, byte[][] planes, int[][] tables) {
    int[] pixels = frame.pixels;
    byte[] yPlane = planes[0];
    byte[] uPlane = planes[1];
    byte[] vPlane = planes[2];
    int[] yTable = tables[0];
    int[] uTable = tables[1];
    int[] vTable = tables[2];

    // Each chroma sample covers a 4x4 block spread over four consecutive rows.
    for (int p = 0, y0pos = 0, y1pos = frame.width, y2pos = frame.width * 2, y3pos = frame.width * 3, total = frame.width * frame.height / 16, samplesPerRow = frame.width / 4; p < total; y0pos += 3 * frame.width, y1pos += 3 * frame.width, y2pos += 3 * frame.width, y3pos += 3 * frame.width) {
      // There are width/4 chroma samples per row. Each sample writes a 4-pixel run in each of the
      // four rows.
      for (int i = 0; i < samplesPerRow; i++, p++) {
        // Red and blue come from the high halves of the V and U entries, and green is the sum of
        // both low halves; these three offsets serve all 16 pixels of the block.
        int uv = uTable[uPlane[p] & 0xff];
        int vv = vTable[vPlane[p] & 0xff];
        short r = (short) (vv >> 16);
        int g = (short) (uv & 0xffff) + (short) (vv & 0xffff);
        short b = (short) (uv >> 16);

        int y;
        y = yTable[yPlane[y0pos] & 0xff];
        // Channels are joined by addition onto -0x1000000, which is alpha 0xFF, so each clamped
        // value must stay within 0..255 or it would spill into the neighbouring channel.
        pixels[y0pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y0pos] & 0xff];
        pixels[y0pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y0pos] & 0xff];
        pixels[y0pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y0pos] & 0xff];
        pixels[y0pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);

        // y1pos, y2pos and y3pos move in step with y0pos, each one row further down, so the four
        // groups of writes fill the four rows of the block.
        y = yTable[yPlane[y1pos] & 0xff];
        pixels[y1pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y1pos] & 0xff];
        pixels[y1pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y1pos] & 0xff];
        pixels[y1pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y1pos] & 0xff];
        pixels[y1pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);

        y = yTable[yPlane[y2pos] & 0xff];
        pixels[y2pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y2pos] & 0xff];
        pixels[y2pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y2pos] & 0xff];
        pixels[y2pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y2pos] & 0xff];
        pixels[y2pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);

        y = yTable[yPlane[y3pos] & 0xff];
        pixels[y3pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y3pos] & 0xff];
        pixels[y3pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y3pos] & 0xff];
        pixels[y3pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[y3pos] & 0xff];
        pixels[y3pos++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
      }
    }
  }

  /**
   * One chroma sample covers four consecutive pixels: p walks U and V, i walks Y and pixels four
   * steps per sample, and there are width*height/4 samples. Row boundaries are not tracked, so
   * width must be a multiple of 4 for each group to stay within one row.
   */
  private static void convertYuv411Pixels(RawFrame frame, byte[][] planes, int[][] tables) {
    int[] pixels = frame.pixels;
    byte[] yPlane = planes[0];
    byte[] uPlane = planes[1];
    byte[] vPlane = planes[2];
    int[] yTable = tables[0];
    int[] uTable = tables[1];
    int[] vTable = tables[2];

    for (int p = 0, i = 0, total = frame.width * frame.height / 4; p < total; p++) {
      int uv = uTable[uPlane[p] & 0xff];
      int vv = vTable[vPlane[p] & 0xff];
      short r = (short) (vv >> 16);
      int g = (short) (uv & 0xffff) + (short) (vv & 0xffff);
      short b = (short) (uv >> 16);
      int y0 = yTable[yPlane[i] & 0xff];
      pixels[i++] = -0x1000000
          + (ColorMath.clamp(y0 + r) << 16)
          + (ColorMath.clamp(y0 + g) << 8)
          + (ColorMath.clamp(y0 + b) << 0);
      int y1 = yTable[yPlane[i] & 0xff];
      pixels[i++] = -0x1000000
          + (ColorMath.clamp(y1 + r) << 16)
          + (ColorMath.clamp(y1 + g) << 8)
          + (ColorMath.clamp(y1 + b) << 0);
      int y2 = yTable[yPlane[i] & 0xff];
      pixels[i++] = -0x1000000
          + (ColorMath.clamp(y2 + r) << 16)
          + (ColorMath.clamp(y2 + g) << 8)
          + (ColorMath.clamp(y2 + b) << 0);
      int y3 = yTable[yPlane[i] & 0xff];
      pixels[i++] = -0x1000000
          + (ColorMath.clamp(y3 + r) << 16)
          + (ColorMath.clamp(y3 + g) << 8)
          + (ColorMath.clamp(y3 + b) << 0);
    }
  }

  /**
   * i0 and i1 write two adjacent pixel rows at once, and each chroma sample covers two pixels in
   * each, so width and height must be even. Returns the frame it was given.
   */
  public static RawFrame convertYuv420Rows(RawFrame frame, byte[][] planes, int[][] tables) {
    int[] pixels = frame.pixels;
    byte[] yPlane = planes[0];
    byte[] uPlane = planes[1];
    byte[] vPlane = planes[2];
    int[] yTable = tables[0];
    int[] uTable = tables[1];
    int[] vTable = tables[2];

    // Because * binds tighter than >>, total is (width*height) >> 2. After the inner loop i0 has
    // reached the start of the second row, so i0 = i1 (now at the third row) and i1 += width move
    // on one row pair: with width 4, i0,i1 go 0,4 then 8,12.
    for (int p = 0, total = frame.width * frame.height >> 2, samplesPerRow = frame.width >> 1, i0 = 0, i1 = frame.width; p < total; i0 = i1, i1 += frame.width) {
      // There are width/2 chroma samples per row. Each sample writes 2 pixels in each of the two
      // rows.
      for (int i = 0; i < samplesPerRow; i++, p++) {
        int uv = uTable[uPlane[p] & 0xff];
        int vv = vTable[vPlane[p] & 0xff];
        short r = (short) (vv >> 16);
        int g = (short) (uv & 0xffff) + (short) (vv & 0xffff);
        short b = (short) (uv >> 16);

        // The top pair uses row i0 and the bottom pair row i1, and all four share one set of
        // chroma offsets.
        int y = yTable[yPlane[i0] & 0xff];
        pixels[i0++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[i0] & 0xff];
        pixels[i0++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[i1] & 0xff];
        pixels[i1++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
        y = yTable[yPlane[i1] & 0xff];
        pixels[i1++] = -0x1000000
            + (ColorMath.clamp(y + r) << 16)
            + (ColorMath.clamp(y + g) << 8)
            + (ColorMath.clamp(y + b) << 0);
      }
    }
    return frame;
  }

  /**
   * One chroma sample covers a horizontal pixel pair: p walks U and V while i walks Y and pixels
   * two steps per sample, over width*height/2 samples, so width must be even.
   */
  private static void convertYuv422Pixels(RawFrame frame, byte[][] planes, int[][] tables) {
    int[] pixels = frame.pixels;
    byte[] yPlane = planes[0];
    byte[] uPlane = planes[1];
    byte[] vPlane = planes[2];
    int[] yTable = tables[0];
    int[] uTable = tables[1];
    int[] vTable = tables[2];

    for (int p = 0, i = 0, total = frame.width * frame.height / 2; p < total; p++) {
      int uv = uTable[uPlane[p] & 0xff];
      int vv = vTable[vPlane[p] & 0xff];
      short r = (short) (vv >> 16);
      int g = (short) (uv & 0xffff) + (short) (vv & 0xffff);
      short b = (short) (uv >> 16);
      int y0 = yTable[yPlane[i] & 0xff];
      pixels[i++] = -0x1000000
          + (ColorMath.clamp(y0 + r) << 16)
          + (ColorMath.clamp(y0 + g) << 8)
          + (ColorMath.clamp(y0 + b) << 0);
      int y1 = yTable[yPlane[i] & 0xff];
      pixels[i++] = -0x1000000
          + (ColorMath.clamp(y1 + r) << 16)
          + (ColorMath.clamp(y1 + g) << 8)
          + (ColorMath.clamp(y1 + b) << 0);
    }
  }

  /**
   * Chroma is full resolution, so a single index p addresses Y, U, V and pixels alike.
   */
  private static void convertYuv444Pixels(RawFrame frame, byte[][] planes, int[][] tables) {
    int[] pixels = frame.pixels;
    byte[] yPlane = planes[0];
    byte[] uPlane = planes[1];
    byte[] vPlane = planes[2];
    int[] yTable = tables[0];
    int[] uTable = tables[1];
    int[] vTable = tables[2];

    for (int p = 0, total = frame.width * frame.height; p < total; p++) {
      int uv = uTable[uPlane[p] & 0xff];
      int vv = vTable[vPlane[p] & 0xff];
      short r = (short) (vv >> 16);
      int g = (short) (uv & 0xffff) + (short) (vv & 0xffff);
      short b = (short) (uv >> 16);
      int y = yTable[yPlane[p] & 0xff];
      pixels[p] = -0x1000000
          + (ColorMath.clamp(y + r) << 16)
          + (ColorMath.clamp(y + g) << 8)
          + (ColorMath.clamp(y + b) << 0);
    }
  }

  /**
   * The three weights sum to 1023 and the sum is shifted right by 10, so pure white gives 255*1023
   * >> 10 = 254, not 255. Alpha is kept from the input, and red, green and blue are all set to the
   * grey value.
   */
  public static final int toGrayBt601(int color) {
    // Shifting and then masking with 0xff isolates each channel even when alpha sets the sign bit.
    int gray = ColorMath.clamp((((color >> 16) & 0xff) * 306 + ((color >> 8) & 0xff) * 601 + (color & 0xff) * 116) >> 10);
    return color & 0xff000000 | gray << 16 | gray << 8 | gray;
  }

  /**
   * Same scheme with other weights, which also sum to 1023, so white again maps to 254.
   */
  public static final int toGrayBt709(int color) {
    int gray = ColorMath.clamp((((color >> 16) & 0xff) * 217 + ((color >> 8) & 0xff) * 732 + (color & 0xff) * 74) >> 10);
    return color & 0xff000000 | gray << 16 | gray << 8 | gray;
  }

  /**
   * Built once at class initialization and shared by every planar decode; no code in this class
   * writes to them afterwards.
   */
  private static final int[][] limitedTables = buildLimitedTables();
  private static final int[][] fullTables = buildFullTables();

  /**
   * The class holds only static members, so the private constructor prevents instances.
   */
  private YuvConverter() {
  }
}
