package capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Checks that each parse helper returns the parsed value, or the given fallback when parsing
 * fails. "FFFFFFFF" in hex gives -1, so all 32 bits are kept as a signed int.
 */
class NumberParserTest {

    @Test
    void parsesOrFallsBack() {
        assertEquals(1.5, NumberParser.parseDoubleOr("1.5", 0));
        assertEquals(42, NumberParser.parseDecimalIntOr("42", 0));
        assertEquals(-1, NumberParser.parseHexIntOr("FFFFFFFF", 0));
        assertEquals(7, NumberParser.parseDecimalIntOr("x", 7));
    }
}
