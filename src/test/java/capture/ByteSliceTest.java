package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks that ByteSlice equality and hash depend only on the bytes from its start offset. So {1,
 * 2, 3} equals {9, 1, 2, 3} read from offset 1, while one differing byte breaks equality.
 */
class ByteSliceTest {

    @Test
    void equalContentsAtOtherOffsetsAreEqualAndHashAlike() {
        final ByteSlice a = new ByteSlice(new byte[] {1, 2, 3});
        final ByteSlice b = new ByteSlice(new byte[] {9, 1, 2, 3}, 1);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ByteSlice(new byte[] {1, 2, 4}));
    }
}
