package capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PrefetchInputStreamTest {

    @Test
    void readCountsOnlyBytesReadAtEndOfStream() throws IOException {
        final PrefetchInputStream in = new PrefetchInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        assertEquals(1, in.read());
        final byte[] b = new byte[4];
        assertEquals(2, in.read(b, 0, 4));
        assertArrayEquals(new byte[] {2, 3, 0, 0}, b);
        assertEquals(-1, in.read(b, 0, 4));
    }
}
