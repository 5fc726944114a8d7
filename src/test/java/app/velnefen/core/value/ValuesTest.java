/*
 * Checks the lenient readers in Values. Each one turns null, text, numbers, arrays and lists into
 * the asked type, and falls back to the given default when the input cannot be read, or to empty,
 * zero or false when no default is given.
 */
package app.velnefen.core.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ValuesTest {

    @Test
    void readsTextNumbersAndBlanksAndFallsBackToDefaults() {
        // Null and text.
        assertEquals("", Values.asString(null));
        assertEquals("d", Values.asString(null, "d"));
        // A whole double prints without a fraction, so 3.0 reads as "3". Lists print element by
        // element the same way.
        assertEquals("3", Values.asString(3.0));
        assertEquals("[1, 2.5]", Values.asString(List.of(1L, 2.5)));

        // Literal pins arrive as text: numeric and boolean text is read, anything else gives the default.
        assertEquals(2.5, Values.asDouble(" 2.5 "));
        assertEquals(7.0, Values.asDouble("abc", 7));
        assertEquals(0.0, Values.asDouble(null));
        // asInt truncates rather than rounds, so "3.9" gives 3, not 4.
        assertEquals(3, Values.asInt("3.9"));
        assertEquals(-1, Values.asInt("x", -1));
        // An empty string counts as unreadable, so the default 20 comes back.
        assertEquals(20L, Values.asLong("", 20));
        assertTrue(Values.asBool("Yes"));
        assertFalse(Values.asBool("off", true));
        assertFalse(Values.asBool("0", true));
        // Text that is neither a true word nor a false word leaves the default in place.
        assertTrue(Values.asBool("maybe", true));
        assertTrue(Values.isNumber("-1e3"));
        // A type suffix such as f, and any value that is not text or a number, such as a boolean,
        // is not a number here.
        assertFalse(Values.isNumber("1f"));
        assertFalse(Values.isNumber(true));

        // Blanks.
        assertTrue(Values.isBlank("  "));
        // Zero is a value, not a blank; only empty or whitespace text counts as blank.
        assertFalse(Values.isBlank(0));
        assertEquals(List.of(), Values.asList(""));
        // A single non-list value becomes a one-element list, while an empty string becomes an
        // empty list.
        assertEquals(List.of("5"), Values.asList("5"));
        // Arrays are read as lists, and a null element becomes an empty string.
        assertEquals(List.of("1", ""), Values.asStringList(new Object[] {1L, null}));
        assertEquals(Map.of(), Values.asMap("x"));
        assertEquals("a", Values.firstNonNull(null, "a", "b"));
    }
}
