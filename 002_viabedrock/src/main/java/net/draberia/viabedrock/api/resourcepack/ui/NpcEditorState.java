/*
 * Keeps an editable copy of an NPC's data, with its own cursor for the main page or one action
 * page. Changes go through setText and activate; each real change appends an Update, and
 * drainUpdates hands them over and empties the queue. The source is deep-copied, so the caller's
 * object is never changed. Once closed, setText and activate change nothing.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The NPC editor: the NPC's name, its dialogue text, its actions and its skin. The source holds
 * "response_id", "name", "text", "actions" (objects with "button_name", "text" and "type", 0 for
 * a URL and 1 for commands), "skin" and "skin_count". The main page edits name and text; an
 * action page edits one action. Each change queues an update for the server.
 */
public final class NpcEditorState {

    public static final int NAME = 0;
    public static final int TEXT = 1;
    public static final int ACTION_NAME = 2;
    public static final int ACTION_TEXT = 3;
    /**
     * Indexed by the input constants: name and button name 32 characters, dialogue and commands
     * 1024.
     */
    private static final int[] MAX_LENGTHS = {32, 1024, 32, 1024};
    /**
     * Translation keys of each input's placeholder, in the same order.
     */
    private static final String[] PLACEHOLDERS = {"npcscreen.name", "npcscreen.dialog", "npcscreen.buttonName", "npcscreen.commands"};

    private final JsonObject source;
    private final List<JsonObject> actions = new ArrayList<>();
    private final List<Update> updates = new ArrayList<>();
    private final int skinCount;
    private String name;
    private String text;
    private int skin;
    /**
     * -1 is the main page; otherwise the index of the action being edited.
     */
    private int page = -1;
    private boolean closed;

    public NpcEditorState(final JsonObject source) {
        this.source = source.deepCopy();
        // name and text must be present, since a missing member has nothing to read a string from.
        this.name = source.get("name").getAsString();
        this.text = source.get("text").getAsString();
        this.skin = source.has("skin") ? source.get("skin").getAsInt() : 0;
        this.skinCount = source.has("skin_count") ? source.get("skin_count").getAsInt() : 0;
        if (source.has("actions")) {
            for (final JsonElement action : source.getAsJsonArray("actions")) this.actions.add(action.getAsJsonObject().deepCopy());
        }
        // At most 256 actions and 0 to 256 skins; anything more rejects the whole source.
        if (this.actions.size() > 256 || this.skinCount < 0 || this.skinCount > 256) throw new IllegalArgumentException("NPC editor exceeds its limits");
    }

    public JsonObject source() {
        return this.source;
    }

    public String name() {
        return this.name;
    }

    public String text() {
        return this.text;
    }

    public int skin() {
        return this.skin;
    }

    public int skinCount() {
        return this.skinCount;
    }

    public List<JsonObject> actions() {
        // The list is a copy, but the action objects in it are the editor's own.
        return List.copyOf(this.actions);
    }

    /**
     * The action being edited, or -1 on the main page.
     */
    public int page() {
        return this.page;
    }

    public boolean closed() {
        return this.closed;
    }

    public String placeholderKey(final int input) {
        return PLACEHOLDERS[checked(input)];
    }

    public int maxLength(final int input) {
        return MAX_LENGTHS[checked(input)];
    }

    /**
     * The action inputs read empty on the main page.
     */
    public String text(final int input) {
        return switch (checked(input)) {
            case NAME -> this.name;
            case TEXT -> this.text;
            // ACTION_NAME reads "button_name" and ACTION_TEXT reads "text" of the current action.
            default -> this.page < 0 ? "" : JsonUiProgram.string(this.actions.get(this.page), input == ACTION_NAME ? "button_name" : "text");
        };
    }

    /**
     * Cut to the input's maximum length. False when nothing changed, or for an action input on
     * the main page.
     */
    public boolean setText(final int input, final String value) {
        // A 40-character name is cut to its first 32 characters.
        final String bounded = value.length() > this.maxLength(input) ? value.substring(0, this.maxLength(input)) : value;
        // The comparison uses the cut value, so a longer paste whose first 32 characters equal the
        // current name returns false.
        if (this.closed || bounded.equals(this.text(input)) || input >= ACTION_NAME && this.page < 0) return false;
        switch (input) {
            case NAME -> {
                this.name = bounded;
                this.updates.add(new Update(UpdateType.SET_NAME, bounded, 0));
            }
            case TEXT -> {
                this.text = bounded;
                this.updates.add(new Update(UpdateType.SET_INTERACT_TEXT, bounded, 0));
            }
            default -> {
                // Every action edit queues the whole action list again.
                this.actions.get(this.page).addProperty(input == ACTION_NAME ? "button_name" : "text", bounded);
                this.queueActions();
            }
        }
        return true;
    }

    /**
     * Commands: "close"; "cancel" (one step back); "edit_action", "add_action" and
     * "remove_action" for the actions; "url_action" and "command_action" switch the edited
     * action's type; "skin" selects a skin. Others, and selections out of range, do nothing.
     */
    public void activate(final String command, final int selection) {
        if (this.closed) return;
        switch (command) {
            case "close" -> this.closed = true;
            case "cancel" -> this.cancel();
            case "edit_action" -> {
                // Opening a page queues nothing, and an index outside the list is ignored.
                if (selection >= 0 && selection < this.actions.size()) this.page = selection;
            }
            case "add_action" -> {
                // The same cap as the constructor's. A new action is an empty command action, and
                // its page opens at once.
                if (this.actions.size() >= 256) return;
                final JsonObject action = new JsonObject();
                action.addProperty("button_name", "");
                action.addProperty("text", "");
                action.addProperty("type", 1);
                this.actions.add(action);
                this.page = this.actions.size() - 1;
                this.queueActions();
            }
            case "remove_action" -> {
                if (this.page < 0) return;
                this.actions.remove(this.page);
                // Indices shift after a removal, so the editor returns to the main page.
                this.page = -1;
                this.queueActions();
            }
            case "url_action", "command_action" -> {
                if (this.page < 0) return;
                // The type is queued even when it does not change.
                this.actions.get(this.page).addProperty("type", command.equals("url_action") ? 0 : 1);
                this.queueActions();
            }
            case "skin" -> {
                // Out-of-range indices and the skin already chosen queue nothing.
                if (selection < 0 || selection >= this.skinCount || selection == this.skin) return;
                this.skin = selection;
                this.updates.add(new Update(UpdateType.SET_SKIN, "", selection));
            }
            default -> {
            }
        }
    }

    /**
     * Leaves an action page, or closes the editor from the main page.
     */
    public void cancel() {
        if (this.page >= 0) {
            this.page = -1;
        } else {
            this.closed = true;
        }
    }

    public List<Update> drainUpdates() {
        // The copy is taken before clearing, so a second call right after returns an empty list.
        final List<Update> drained = List.copyOf(this.updates);
        this.updates.clear();
        return drained;
    }

    private void queueActions() {
        final JsonArray actions = new JsonArray();
        this.actions.forEach(actions::add);
        // The data is the JSON text of every action; every update queued in this class carries
        // action index 0.
        this.updates.add(new Update(UpdateType.SET_ACTIONS, actions.toString(), 0));
    }

    private static int checked(final int input) {
        // Only 0 to 3 are valid inputs.
        if (input < NAME || input > ACTION_TEXT) throw new IllegalArgumentException("Unknown NPC editor input " + input);
        return input;
    }

    /**
     * The request types of the NPC request packet that the editor sends.
     */
    public enum UpdateType {
        SET_ACTIONS(0),
        SET_NAME(3),
        SET_SKIN(4),
        SET_INTERACT_TEXT(5);

        private final int value;

        UpdateType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public record Update(UpdateType type, String data, int actionIndex) {
    }

}
