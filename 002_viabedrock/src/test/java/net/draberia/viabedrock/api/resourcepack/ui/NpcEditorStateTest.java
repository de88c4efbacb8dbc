/*
 * Checks that NpcEditorState turns edits made through its inputs and commands into queued NPC
 * request updates, and how cancel steps back through its pages. Each accepted edit adds one
 * Update, and drainUpdates returns them all in order.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpcEditorStateTest {

    @Test
    void editsBecomeTheNpcRequestUpdates() {
        final NpcEditorState editor = new NpcEditorState(JsonParser.parseString("{\"name\": \"Guide\", \"text\": \"Hi\", \"skin_count\": 3, \"actions\": []}").getAsJsonObject());
        assertFalse(editor.setText(NpcEditorState.ACTION_NAME, "Go")); // No action is open
        // Opening a new action adds an empty action of type 1, and that becomes the first
        // SET_ACTIONS update.
        editor.activate("add_action", 0);
        assertTrue(editor.setText(NpcEditorState.ACTION_NAME, "Go"));
        // The 40-character name is cut to 32 characters in its SET_NAME update.
        editor.setText(NpcEditorState.NAME, "N".repeat(40));
        editor.activate("skin", 3); // Out of range
        // Skin 2 is accepted because the state says there are 3 skins, valid indices 0 to 2; the
        // rejected index 3 above queues nothing.
        editor.activate("skin", 2);

        // Every action edit sends the whole action list again as JSON, so the two SET_ACTIONS
        // updates differ only in the button name.
        assertEquals(List.of(
                new NpcEditorState.Update(NpcEditorState.UpdateType.SET_ACTIONS, "[{\"button_name\":\"\",\"text\":\"\",\"type\":1}]", 0),
                new NpcEditorState.Update(NpcEditorState.UpdateType.SET_ACTIONS, "[{\"button_name\":\"Go\",\"text\":\"\",\"type\":1}]", 0),
                new NpcEditorState.Update(NpcEditorState.UpdateType.SET_NAME, "N".repeat(32), 0),
                new NpcEditorState.Update(NpcEditorState.UpdateType.SET_SKIN, "", 2)), editor.drainUpdates());
        // The first cancel leaves the open action and goes back to page -1; only the second cancel
        // closes the editor.
        editor.cancel();
        assertEquals(-1, editor.page());
        editor.cancel();
        assertTrue(editor.closed());
    }

}
