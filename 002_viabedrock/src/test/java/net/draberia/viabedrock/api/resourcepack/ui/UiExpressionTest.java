/*
 * Checks UiExpression, which evaluates the expressions used in UI bindings against a map of named
 * values. The cases cover operator order and grouping, string subtraction, comparison with and,
 * not and <, and the inputs it must refuse.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UiExpressionTest {

    @Test
    void bindingsAndOperatorsEvaluate() {
        final Map<String, com.viaversion.viaversion.libs.gson.JsonElement> values = Map.of("#count", new JsonPrimitive(3), "$name", new JsonPrimitive("chest"));
        // Minus groups from the left: (8 - 2) - 1 = 5, where grouping from the right would give 8
        // - 1 = 7.
        assertEquals(5, UiExpression.evaluate("8 - 2 - 1", values).getAsInt());
        // Multiplication binds tighter, so #count = 3 gives 1 + 6 = 7 and not (1 + 3) * 2 = 8.
        assertEquals(7, UiExpression.evaluate("1 + #count * 2", values).getAsInt());
        // A group closes after a space and inside another group alike.
        assertEquals(9, UiExpression.evaluate("(1 + 2 ) * 3", values).getAsInt());
        assertEquals(6, UiExpression.evaluate("2 * ((1 + 2))", values).getAsInt());
        // Subtracting a string removes each of its occurrences: "banana" loses both "an", leaving
        // "ba".
        assertEquals("ba", UiExpression.text(UiExpression.evaluate("'banana' - 'an'", values)));
        assertTrue(UiExpression.truth(UiExpression.evaluate("$name = 'chest' and not (#count < 2)", values)));
        // A string and a number are never equal, even when the text reads as that number.
        assertFalse(UiExpression.truth(UiExpression.evaluate("'0' = 0", values)));
    }

    @Test
    void malformedInputIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> UiExpression.evaluate("'open", Map.of()));
        // An unclosed quote and a division by zero both fail with IllegalArgumentException instead
        // of giving a value.
        assertThrows(IllegalArgumentException.class, () -> UiExpression.evaluate("1 / 0", Map.of()));
    }
}
