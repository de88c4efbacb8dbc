/*
 * Checks TextDefinitions, which merges the en_US.lang files of several packs and formats entries
 * with arguments. The pack helper wraps one lang text in an in-memory ResourcePack; later packs in
 * the list win on duplicate keys, and lookups of unknown keys give the key back.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextDefinitionsTest {

    private static ResourcePack pack(final String lang) {
        final InMemoryContent content = new InMemoryContent();
        content.put("texts/en_US.lang", lang.getBytes(StandardCharsets.UTF_8));
        return new ResourcePack(content);
    }

    @Test
    void higherPackOverridesAndArgumentsFillPlaceholders() {
        // The second pack starts with a byte-order mark and puts a tab before its trailing
        // comment; both must be stripped, or its key would not match gui.ok and its value would
        // keep the tab.
        final TextDefinitions texts = new TextDefinitions(List.of(
            pack("gui.ok=Okay\ngreeting=Hello %s and %s ## comment\n"),
            pack("\uFEFFgui.ok=Fine\t## override\nswap=%2$s before %1$s, 100%%\n")
        ));
        assertEquals("Fine", texts.translate("gui.ok"));
        assertEquals("Hello Steve and Alex", texts.translate("greeting", "Steve", "Alex"));
        // Here %2$s and %1$s pick arguments by position, so ("a", "b") gives "b before a", and %%
        // becomes one percent sign.
        assertEquals("b before a, 100%", texts.translate("swap", "a", "b"));
    }

    @Test
    void unknownTextStaysAsWritten() {
        final TextDefinitions texts = new TextDefinitions(List.of(pack("a=b")));
        // A string with no entry comes back as written, so its bare % and %s are neither formatted
        // nor rejected.
        assertEquals("50% off %s", texts.translate("50% off %s"));
        assertEquals("missing.key", texts.get("missing.key"));
    }

}
