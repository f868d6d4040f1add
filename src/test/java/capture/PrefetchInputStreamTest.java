package capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

/**
 * Checks that PrefetchInputStream hands bytes through in order. A bulk read at the end of the
 * source returns only the count it got and then -1. A source that delivers fewer bytes than asked
 * loses none, and a source that reports nothing available at first is still read through to its
 * byte and its end.
 */
class PrefetchInputStreamTest {

    @Test
    void readCountsOnlyBytesReadAtEndOfStream() throws IOException {
        final PrefetchInputStream in = new PrefetchInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertEquals(1, in.read());
        final byte[] b = new byte[4];
        // Four bytes are asked for but only two remain, so 2 is returned and the last two slots
        // keep 0.
        assertEquals(2, in.read(b, 0, 4));
        assertArrayEquals(new byte[] {2, 3, 0, 0}, b);
        assertEquals(-1, in.read(b, 0, 4));
    }

    @Test
    void readKeepsOnlyWhatTheSourceDeliversAndWaitsWhenItReportsNothing() throws IOException {
        // reports all four bytes available but hands out at most two per read
        final PrefetchInputStream shortReads = new PrefetchInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            @Override
            public synchronized int read(final byte[] b, final int off, final int len) {
                // Caps each read at two bytes while available() still reports the full remainder.
                return super.read(b, off, Math.min(2, len));
            }
        });
        // Bytes 1 to 4 must come out in order, with none dropped or repeated across the short
        // reads.
        for (int b = 1; b <= 4; b++) {
            assertEquals(b, shortReads.read());
        }
        // reports 0 available until its first, empty part is passed
        final PrefetchInputStream waiting = new PrefetchInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[] {7})));
        assertEquals(7, waiting.read());
        // After the single byte 7, the end of the sequence must give -1.
        assertEquals(-1, waiting.read());
    }
}
