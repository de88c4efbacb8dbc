/*
 * Parses the optional text_inputs array of an action form scene into per-input placeholders and
 * length limits, stores the text typed into each slot, and packs the answers into an NBT payload.
 * parse builds an instance only when the scene declares inputs. The Inputs methods then read and
 * write slots by index, each index checked against the slot count. response reports every value
 * together with which slots were ever set.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Holds the optional text answers of an action form.
 */
final class BedrockActionFormText implements NativeUiController.Inputs {
    /**
     * Entries stay null until setText assigns them, so an untouched slot can be told apart from
     * one set to an empty string.
     */
    private final String[] values;
    private final String[] placeholders;
    private final int[] limits;

    private BedrockActionFormText(final String[] placeholders, final int[] limits) {
        values = new String[limits.length];
        this.placeholders = placeholders;
        this.limits = limits;
    }

    /** Returns null when the scene has no text inputs. */
    static BedrockActionFormText parse(final String source) {
        final JsonObject scene = JsonParser.parseString(source).getAsJsonObject();
        if (!scene.has("text_inputs")) {
            return null;
        }
        final JsonArray inputs = scene.getAsJsonArray("text_inputs");
        // Between 1 and 16 entries are accepted; an empty array or more than 16 entries rejects
        // the whole scene instead of returning null.
        if (inputs.isEmpty() || inputs.size() > 16) {
            throw new IllegalArgumentException("Invalid action form text inputs");
        }
        final String[] placeholders = new String[inputs.size()];
        final int[] limits = new int[inputs.size()];
        for (int index = 0; index < inputs.size(); index++) {
            final JsonObject input = inputs.get(index).getAsJsonObject();
            // intValueExact throws on fractional or out-of-int-range numbers, so a max_length of
            // 12.5 fails here; the limit must also lie in 0..100 inclusive.
            final int limit = input.get("max_length").getAsBigDecimal().intValueExact();
            // Entries must be listed in order: the entry at position 2 must carry index 2.
            if (input.get("index").getAsBigDecimal().intValueExact() != index || limit < 0 || limit > 100) {
                throw new IllegalArgumentException("Invalid action form text input");
            }
            limits[index] = limit;
            placeholders[index] = input.has("placeholder") ? input.get("placeholder").getAsString() : "";
        }
        return new BedrockActionFormText(placeholders, limits);
    }

    @Override
    public int maxLength(final int index) {
        return limits[index(index)];
    }

    @Override
    public String text(final int index) {
        final String value = values[index(index)];
        return value == null ? "" : value;
    }

    @Override
    public String placeholder(final int index) {
        return placeholders[index(index)];
    }

    @Override
    public boolean setText(final int index, final String value) {
        // maxLength runs index() first, so an out-of-range index fails before values is written.
        if (value.length() > maxLength(index)) {
            throw new IllegalArgumentException("Action form text exceeds its limit");
        }
        values[index] = value;
        // Always reports no change, even when the stored text differs from before.
        return false;
    }

    @Override
    public boolean isSlider(final int index) {
        // Called only for its range check; no action form input is a slider.
        index(index);
        return false;
    }

    @Override
    public void slide(final int index, final double fraction) {
        throw new IllegalArgumentException("Not a slider input");
    }

    @Override
    public void adjust(final int index, final int direction) {
        // Text inputs have nothing to step, so this only rejects an invalid index.
        index(index);
    }

    CompoundTag response() {
        final ListTag values = new ListTag();
        final byte[] set = new byte[this.values.length];
        for (int index = 0; index < this.values.length; index++) {
            values.add(StringTag.valueOf(text(index)));
            // For example, values {null, "a"} give text_values ["", "a"] and text_set [0, 1].
            set[index] = (byte) (this.values[index] == null ? 0 : 1);
        }
        final CompoundTag payload = new CompoundTag();
        payload.put("text_values", values);
        payload.put("text_set", new ByteArrayTag(set));
        return payload;
    }

    private int index(final int index) {
        if (index < 0 || index >= values.length) {
            throw new IllegalArgumentException("Invalid action form text input");
        }
        return index;
    }
}
