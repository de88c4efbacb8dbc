/*
 * Checks how ServerFormUi is chosen from the loaded packs: with a pack that ships
 * ui/server_form.json, a simple form resolves to a format 1 scene whose button caption is the
 * translated text, and without that file resolve returns null. The storage helper builds one
 * in-memory pack with a manifest and a lang file, and find searches the resolved scene depth
 * first.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ServerFormUiTest {

    /**
     * One button whose text is the lang key menu.play, so the scene can only show "Play now" if
     * the pack's translations were applied.
     */
    private static final String FORM = "{\"type\": \"form\", \"title\": \"Menu\", \"content\": \"\", \"elements\": [{\"type\": \"button\", \"text\": \"menu.play\"}]}";

    /**
     * The manifest and lang file are always present; only the flag decides whether the pack
     * carries its own form screen.
     */
    private static ResourcePackStorage storage(final boolean customForm) {
        final InMemoryContent content = new InMemoryContent();
        content.putString("manifest.json", "{\"header\": {\"uuid\": \"forms\"}}");
        content.putString("texts/en_US.lang", "menu.play=Play now\n");
        if (customForm) {
            content.putString("ui/server_form.json", """
                {"namespace": "server_form",
                 // Comments are allowed in pack JSON.
                 "main_screen_content": {"type": "panel", "controls": [
                   {"title": {"type": "label", "text": "#title_text"}},
                   {"buttons": {"type": "grid", "grid_item_template": "server_form.form_button", "collection_name": "form_buttons"}}]},
                 "form_button": {"type": "button", "$pressed_button_name": "button.form_button_click", "controls": [
                   {"caption": {"type": "label", "text": "#form_button_text"}}]}}""");
        }
        return new ResourcePackStorage(List.of(new ResourcePack(content)));
    }

    /**
     * Returns the first node, in pre-order, that has the key, or null when none does; the node
     * itself is checked before its children.
     */
    private static JsonObject find(final JsonObject node, final String key) {
        if (node.has(key)) return node;
        for (final JsonElement child : node.getAsJsonArray("children")) {
            final JsonObject found = find(child.getAsJsonObject(), key);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    void packFormScreenGivesSceneWithTranslatedButton() {
        final JsonObject scene = storage(true).getServerFormUi().resolve(JsonParser.parseString(FORM).getAsJsonObject());
        assertNotNull(scene);
        assertEquals(1, scene.get("format").getAsInt());
        // The button is found as the first node with an action key; 0 is the index of the form's
        // first button.
        final JsonObject button = find(scene.getAsJsonObject("root"), "action");
        assertEquals(0, button.get("action").getAsInt());
        final JsonObject caption = find(button, "text");
        assertEquals("Play now", caption.get("text").getAsString());
        // Besides plain text, the caption carries a text component, which the test only expects to
        // be present.
        assertNotNull(caption.get("text_component"));
        // The fallback section repeats the buttons with the translated text as well.
        assertEquals("Play now", scene.getAsJsonObject("fallback").getAsJsonArray("buttons").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void packWithoutFormScreenLeavesFormsToTheClient() {
        // No server_form.json means no scene at all: null tells the caller to show the form
        // another way.
        assertNull(storage(false).getServerFormUi().resolve(JsonParser.parseString(FORM).getAsJsonObject()));
    }

}
