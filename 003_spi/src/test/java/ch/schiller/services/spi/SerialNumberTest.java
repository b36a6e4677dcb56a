/*
 * Checks that SerialNumber reads a four-digit group and a six-digit sequence joined by a dot,
 * writes them back with their zero padding, and compares by value. It also checks that any other
 * text is rejected.
 */
package ch.schiller.services.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SerialNumberTest {

    @Test
    void parsesFormatsAndComparesSerialNumbers() {
        final SerialNumber parsed = new SerialNumber("0123.004567");
        assertEquals(123, parsed.getNumberGroup());
        assertEquals(4567, parsed.getSequenceNumber());
        assertEquals("0123", parsed.getNumberGroupAsString());
        assertEquals("004567", parsed.getSequenceNumberAsString());
        assertEquals("0123.004567", parsed.getAsString());

        // The numeric constructor must equal the parsed instance and share its hash code, so the
        // padding of 123 to "0123" is done when formatting, not kept from the input text.
        final SerialNumber built = new SerialNumber(123, 4567);
        assertEquals(parsed, built);
        assertEquals(parsed.hashCode(), built.hashCode());
        assertNotEquals(parsed, new SerialNumber(123, 4568));
    }

    @Test
    void rejectsBadText() {
        // Each case breaks one rule: null, empty, a three-digit group, a five-digit sequence, a
        // dash instead of the dot, a trailing space, and letters. String.valueOf labels the
        // failing case, including null.
        for (final String bad : new String[] {null, "", "123.004567", "0123.04567", "0123-004567", "0123.004567 ",
                "abcd.efghij"}) {
            assertThrows(IllegalArgumentException.class, () -> new SerialNumber(bad), String.valueOf(bad));
        }
    }
}
