package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks that ArrayMap grows past an initial capacity of 1, keeps insertion order, matches keys by
 * equals and returns the old value on replace or remove.
 */
class ArrayMapTest {

    @Test
    void keepsInsertionOrderAndReplacesByKey() {
        final ArrayMap<String, Integer> map = new ArrayMap<>(1);
        map.put("a", 1);
        map.put("b", 2);
        // A distinct String equal to "a" replaces the entry and returns its old value, 1.
        assertEquals(1, map.put(new String("a"), 3));
        assertEquals(2, map.remove("b"));
        map.put("c", 4);
        assertEquals("{a=3, c=4}", map.toString());
    }
}
