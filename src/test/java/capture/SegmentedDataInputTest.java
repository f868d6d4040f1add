package capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Reads through a SegmentedDataInput built over several byte arrays. It checks that multi-byte
 * reads, UTF strings and bulk reads cross segment boundaries, that seek moves to an absolute
 * offset, and that running out of data or seeking past the end fails.
 */
class SegmentedDataInputTest {

    /**
     * Wraps each array as one ByteSlice segment from its start, kept in argument order.
     */
    private static SegmentedDataInput of(final byte[]... parts) {
        final ByteSlice[] slices = new ByteSlice[parts.length];
        for (int i = 0; i < parts.length; i++) {
            slices[i] = new ByteSlice(parts[i]);
        }
        return new SegmentedDataInput(slices);
    }

    @Test
    void readsAcrossSegmentsAndSeeks() throws IOException {
        final SegmentedDataInput in = of(new byte[] {0, 0}, new byte[] {1, 2, 7});
        // readInt takes two bytes from each segment and reads them big-endian: 0, 0, 1, 2 gives
        // 0x102 = 258.
        assertEquals(258, in.readInt());
        assertEquals(7, in.read());
        // Once 7 has been read the data is exhausted, and read returns -1 rather than throwing.
        assertEquals(-1, in.read());
        // seek(1) is absolute, so reading resumes at the second 0 and returns 0, 1, 2 across the
        // boundary.
        in.seek(1);
        final byte[] b = new byte[3];
        assertEquals(3, in.read(b, 0, 3));
        assertArrayEquals(new byte[] {0, 1, 2}, b);
    }

    @Test
    void readUtfLeavesNextByteInPlace() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF writes a two-byte length and then the text, where "h" takes 1 byte and "é" 2.
        // Byte 5 follows.
        out.writeUTF("h\u00e9");
        out.writeByte(5);
        final SegmentedDataInput in = of(bytes.toByteArray());
        assertEquals("h\u00e9", in.readUTF());
        // readUTF must consume exactly the three encoded bytes, so 5 is the next byte.
        assertEquals(5, in.readByte());
    }

    @Test
    void readUtfTakesTheLengthAsUnsigned() throws IOException {
        // 40,000 one-byte characters give a length above 32767, which would be negative as a
        // signed short. The text reads back only if the length is taken as unsigned.
        final String text = "x".repeat(40_000);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        assertEquals(text, of(bytes.toByteArray()).readUTF());
    }

    @Test
    void readSkipsEmptySegment() throws IOException {
        // The empty middle segment must be skipped, not taken as the end of the data.
        final SegmentedDataInput in = of(new byte[] {1}, new byte[0], new byte[] {2});
        assertEquals(1, in.read());
        assertEquals(2, in.read());
    }

    @Test
    void truncatedDataAndBadSeekAreRejected() {
        final SegmentedDataInput in = of(new byte[] {1, 2});
        // Only two bytes exist, so reading four for an int, or three with readFully, throws
        // EOFException.
        assertThrows(EOFException.class, in::readInt);
        assertThrows(EOFException.class, () -> in.readFully(new byte[3]));
        // Offset 3 lies beyond the two bytes, so seek rejects it.
        assertThrows(IllegalArgumentException.class, () -> in.seek(3));
    }
}
