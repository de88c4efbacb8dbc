/*
 * Checks TextUtil's raw text resolution and its conversion of section-sign codes into styled text
 * components. Translations come from a lookup function, so each test passes a small map or the
 * identity.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextUtilTest {

    @Test
    void rawTextTranslatesWithNestedArguments() {
        final Map<String, String> language = Map.of("commands.give", "Gave %s to %s", "item.apple", "Apple");
        final String raw = "{\"rawtext\":[{\"text\":\"> \"},{\"translate\":\"commands.give\",\"with\":{\"rawtext\":[{\"translate\":\"item.apple\"},{\"text\":\"Steve\"}]}}]}";
        // The with list holds its own rawtext, which is resolved first; its two parts then fill
        // the two %s of "Gave %s to %s".
        assertEquals("> Gave Apple to Steve", TextUtil.resolveRawText(raw, key -> language.getOrDefault(key, key)));
        // Input that is not valid raw text JSON comes back unchanged instead of raising an error.
        assertEquals("{not rawtext", TextUtil.resolveRawText("{not rawtext", key -> key));
    }

    @Test
    void sectionCodesBecomeStyledComponents() {
        // The map gives the colour for code g, and l adds bold; both sides are parsed back to
        // JSON, so key order in the output does not matter.
        assertEquals(JsonParser.parseString("{\"text\":\"Hi\",\"color\":\"#112233\",\"bold\":true}"),
            JsonParser.parseString(TextUtil.textComponentToGson(TextUtil.stringToTextComponent("\u00A7g\u00A7lHi", Map.of('g', 0x112233))).toString()));
    }
}
