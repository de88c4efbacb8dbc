/*
 * Builds a hover-text string for an item from its NBT data, or returns null when the data cannot
 * be shown that way. custom accepts only a display compound with a Name and optional Lore, plus
 * the lock key, and the enchant and colour keys when a Description is given. It joins an italic
 * coloured name, the description's extra sections and each lore line in italic purple, keeping the
 * text within 32,768 characters. Lore lines holding strict rawtext JSON are flattened to their
 * joined text.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

public final class NativeItemHoverText {

    public static final String RETAINED_TEXT_TAG = "viabedrock:hover_text";

    private static final int MAX_TEXT = 32_768;

    private NativeItemHoverText() {
    }

    public static String custom(final boolean empty, final CompoundTag data) {
        return custom(empty, data, null);
    }

    /**
     * Returns an empty string for an empty item, and the composed text otherwise. It returns null
     * when the data is missing, has any other key or would exceed a limit.
     */
    public static String custom(final boolean empty, final CompoundTag data, final Description description) {
        if (empty) {
            return "";
        }
        if (data == null) {
            return null;
        }
        for (final String key : data.keySet()) {
            // Without a Description only display and minecraft:item_lock are allowed; with one,
            // ench and customColor are allowed as well.
            if (!key.equals("display") && !key.equals("minecraft:item_lock") && (description == null || !key.equals("ench") && !key.equals("customColor"))) {
                return null;
            }
        }
        // A FilteredName alongside Name makes the data unsupported.
        if (!(data.get("display") instanceof final CompoundTag display) || !display.contains("Name") || display.contains("FilteredName")) {
            return null;
        }
        for (final String key : display.keySet()) {
            if (!key.equals("Name") && !key.equals("Lore")) {
                return null;
            }
        }

        // A Name that is not a string tag counts as empty.
        final String name = display.get("Name") instanceof final StringTag value ? value.getValue() : "";
        if (name.length() > MAX_TEXT) {
            return null;
        }
        // Without a Description the name is white and no extra sections are added.
        final String color = description == null ? "\u00A7f" : description.nameColor();
        final String sections = description == null ? "" : description.beforeLore();
        if (color == null || sections == null || color.length() > 16 || sections.length() > MAX_TEXT) {
            return null;
        }
        // For a name Sword without a Description this gives §o§fSword§r before any lore.
        final StringBuilder text = new StringBuilder("\u00A7o").append(color).append(name).append("\u00A7r").append(sections);
        if (text.length() > MAX_TEXT) {
            return null;
        }
        if (display.get("Lore") instanceof final ListTag<?> lore) {
            if (lore.size() > 256) {
                return null;
            }
            for (final Tag entry : lore.getValue()) {
                // Non-string lore entries become empty lines.
                final String line = entry instanceof final StringTag stringEntry ? literalRawText(stringEntry.getValue()) : "";
                // The 5 covers the newline and the four characters of the two formatting codes
                // appended with each line.
                if (line == null || text.length() + line.length() + 5 > MAX_TEXT) {
                    return null;
                }
                text.append('\n').append("\u00A75\u00A7o").append(line);
            }
        }
        return text.toString();
    }

    private static String literalRawText(final String value) {
        if (value.length() > MAX_TEXT) {
            return null;
        }
        // Only text that starts with a brace after leading whitespace is tried as JSON; anything
        // else is kept as it stands.
        if (!value.stripLeading().startsWith("{")) {
            return value;
        }
        try {
            final JsonElement parsed = JsonParser.parseString(value);
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("rawtext")) {
                // Valid JSON without a rawtext key also stays literal.
                return value;
            }
            final JsonElement raw = parsed.getAsJsonObject().get("rawtext");
            if (!raw.isJsonArray()) {
                // A rawtext that is not an array makes the whole item unsupported. So does a
                // component that is anything but a lone string text field.
                return null;
            }
            final StringBuilder result = new StringBuilder();
            for (final JsonElement element : raw.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    return null;
                }
                final JsonObject component = element.getAsJsonObject();
                if (component.size() != 1 || !component.has("text") || !component.get("text").isJsonPrimitive() || !component.get("text").getAsJsonPrimitive().isString()) {
                    return null;
                }
                result.append(component.get("text").getAsString());
                if (result.length() > MAX_TEXT) {
                    return null;
                }
            }
            return result.toString();
        } catch (final RuntimeException ignored) {
            // The server's item string remains literal when it is not strict rawtext.
            return value;
        }
    }

    /**
     * Supplies the name colour code, at most 16 characters, and the sections placed between the
     * name and the lore. A null in either makes custom return null.
     */
    public record Description(String nameColor, String beforeLore) {
    }
}
