package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Round-trips little- and big-endian integers and UTF-8 text through one 12-byte buffer. It also
 * checks that a stream shorter than the requested length ends in an IOException.
 */
class ByteCodecTest {

    @Test
    void writesAndReadsBackNumbersAndUtf8() {
        final byte[] d = new byte[12];
        ByteCodec.writeShortLE(d, 0, 0x1234);
        assertEquals(0x1234, ByteCodec.readShortLE(d, 0));
        ByteCodec.writeIntBE(d, 2, -2);
        assertEquals(-2, ByteCodec.readIntBE(d, 2));
        final String s = "a\u00e9\u20ac";
        // "a", "é" and "€" take 1, 2 and 3 bytes, so the 6 bytes fill offsets 6 to 11.
        assertEquals(6, ByteCodec.writeUtf8(d, 6, s));
        assertEquals(6, ByteCodec.utf8Length(s));
        assertEquals(s, ByteCodec.readUtf8(d, 6, 6));
    }

    @Test
    void truncatedStreamTimesOut() {
        // Only two bytes are available where three are asked for, with a timeout value of 20.
        assertThrows(IOException.class,
                () -> ByteCodec.readBytesWithTimeout(new ByteArrayInputStream(new byte[2]), 3, 20));
    }
}
