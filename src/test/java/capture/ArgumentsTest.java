package capture;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Checks that each Arguments guard throws IllegalArgumentException for a value that breaks its
 * rule. Range and port bounds are inclusive: 10 in [0, 10] and port 65535 pass, while 11 and 65536
 * fail.
 */
class ArgumentsTest {

    private static final Class<IllegalArgumentException> IAE = IllegalArgumentException.class;

    @Test
    void rejectsBadArguments() {
        Arguments.requireIntInRange("a", 10, 0, 10);
        assertThrows(IAE, () -> Arguments.requireIntInRange("a", 11, 0, 10));
        assertThrows(IAE, () -> Arguments.requireLongInRange("a", -1L, 0L, 10L));
        assertThrows(IAE, () -> Arguments.requireNonNull("a", null));
        assertThrows(IAE, () -> Arguments.requireNotEmpty("a", new String[0]));
        // A string holding only a space counts as blank and is rejected.
        assertThrows(IAE, () -> Arguments.requireNonBlank("a", " "));
        assertThrows(IAE, () -> Arguments.requireNonNegative("a", -1L));
        assertThrows(IAE, () -> Arguments.require("a", false));
    }

    @Test
    void portAbove65535IsRejected() {
        Arguments.requireValidPort("port", 65535);
        assertThrows(IAE, () -> Arguments.requireValidPort("port", 65536));
    }
}
