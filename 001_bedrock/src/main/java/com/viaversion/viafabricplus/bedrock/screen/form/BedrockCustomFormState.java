/*
 * Keeps the editable state of a custom form: a private copy of the form, one JSON value per
 * content entry, the input descriptions from the scene, and the set of entries shown expanded. The
 * constructor seeds values from the scene's inputs. setText, toggle, select, slide and adjust then
 * change values, scene() asks the resolver to rebuild a scene from form, values and expanded, and
 * response() turns the checked values into an NBT compound keyed by content index. Most per-index
 * access goes through input(), which rejects indexes that have no input entry.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSlider;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

final class BedrockCustomFormState implements NativeUiController.Inputs {
        private final ServerFormUi resolver;
        private final JsonObject form;
        private final JsonArray values;
        private final Set<Integer> expanded = new HashSet<>();
        private final JsonObject[] inputs;

        BedrockCustomFormState(ServerFormUi resolver, final JsonObject form, final JsonObject scene) {
            // Only scene format 2 is accepted, and the number must be an exact integer.
            if (scene.get("format").getAsBigDecimal().intValueExact() != 2) {
                throw new IllegalArgumentException("Unsupported custom form scene");
            }
            this.resolver = resolver;
            // The deep copies keep later edits to values and inputs away from the caller's JSON
            // objects.
            this.form = form.deepCopy();
            final int count = this.form.getAsJsonArray("content").size();
            inputs = new JsonObject[count];
            values = new JsonArray();
            for (int i = 0; i < count; i++) {
                // Content entries without a matching input keep JsonNull, and response() skips
                // them.
                values.add(JsonNull.INSTANCE);
            }
            // Inputs may arrive in any order; each is placed by its declared index.
            for (final JsonElement entry : scene.getAsJsonArray("inputs")) {
                final JsonObject input = entry.getAsJsonObject();
                final int index = input.get("index").getAsBigDecimal().intValueExact();
                // A repeated index is rejected along with out-of-range ones, so each content entry
                // has at most one input.
                if (index < 0 || index >= count || inputs[index] != null) {
                    throw new IllegalArgumentException("Invalid custom form input index");
                }
                inputs[index] = input.deepCopy();
                values.set(index, input.get("value").deepCopy());
            }
            // Validates the initial values against the form.
            ServerFormUi.responseValues(this.form, values);
        }

        BedrockFormScene scene() {
            // The resolver reads the current values and expanded set, so it must run again after
            // each edit for the scene to show that edit; a null result counts as unsupported.
            final JsonObject resolved = resolver.resolve(form, values, expanded);
            if (resolved == null) {
                throw new IllegalArgumentException("Unsupported custom form state");
            }
            return BedrockFormScene.parse(resolved.toString());
        }

        String type(final int index) {
            return input(index).get("type").getAsString();
        }

        @Override
        public String text(final int index) {
            return values.get(index).getAsString();
        }

        @Override
        public String placeholder(final int index) {
            final JsonElement value = input(index).get("placeholder");
            return value == null ? "" : value.getAsString();
        }

        @Override
        public int maxLength(final int index) {
            final JsonElement value = input(index).get("max_length");
            // Without max_length, an input is limited to 100 characters.
            return value == null ? 100 : value.getAsInt();
        }

        @Override
        public boolean isSlider(final int index) {
            return type(index).equals("slider") || type(index).equals("step_slider");
        }

        @Override
        public boolean setText(final int index, final String value) {
            if (!type(index).equals("input")) {
                throw new IllegalArgumentException("Not a text input");
            }
            if (value.length() > maxLength(index)) {
                throw new IllegalArgumentException("Custom form text exceeds input limit");
            }
            // Returns false for an unchanged value so callers can skip a rebuild; true means
            // values now holds the new text.
            if (text(index).equals(value)) {
                return false;
            }
            values.set(index, new JsonPrimitive(value));
            return true;
        }

        void toggle(final int index) {
            if (!type(index).equals("toggle")) {
                throw new IllegalArgumentException("Not a toggle input");
            }
            values.set(index, new JsonPrimitive(!values.get(index).getAsBoolean()));
        }

        void expand(final int index) {
            input(index);
            // Flips membership: the first call expands the entry and the next call collapses it.
            if (!expanded.remove(index)) {
                expanded.add(index);
            }
        }

        void select(final int index, final int option) {
            final JsonObject input = input(index);
            // option must be a valid position in the options array; with three options, 0..2 are
            // allowed.
            if (!Set.of("dropdown", "step_slider").contains(type(index))
                || option < 0 || option >= input.getAsJsonArray("options").size()) {
                throw new IllegalArgumentException("Invalid custom form option");
            }
            values.set(index, new JsonPrimitive(option));
            // Picking an option closes an expanded dropdown.
            expanded.remove(index);
        }

        @Override
        public void slide(final int index, final double fraction) {
            if (!Double.isFinite(fraction)) {
                throw new IllegalArgumentException("Non-finite slider input");
            }
            final JsonObject input = input(index);
            // The fraction is clamped to 0..1 before use.
            final double position = Math.clamp(fraction, 0d, 1d);
            if (type(index).equals("step_slider")) {
                select(index, NativeUiSlider.stepIndex((float) position, input.getAsJsonArray("options").size()));
            } else if (type(index).equals("slider")) {
                final float min = input.get("min").getAsFloat();
                final float max = input.get("max").getAsFloat();
                final float step = input.get("step").getAsFloat();
                // Snaps to the nearest step from min. With min 0, max 10, step 2 and position
                // 0.37, units is 1.85, rounding gives 2 and the stored value is 4. The final clamp
                // keeps a step that overshoots max in range.
                final float units = (max - min) * (float) position / step;
                final float rounded = (float) Math.floor(units + 0.5);
                values.set(index, new JsonPrimitive(Math.clamp(min + rounded * step, min, max)));
            } else {
                throw new IllegalArgumentException("Not a slider input");
            }
        }

        /** Steps the focused control in the given direction. */
        @Override
        public void adjust(final int index, final int direction) {
            final JsonObject input = input(index);
            // Dropdowns and step sliders store an option index, sliders a number and toggles a
            // boolean; any other type is ignored.
            if (Set.of("dropdown", "step_slider").contains(type(index))) {
                // Moves one option per direction unit and stops at the first or last option
                // instead of wrapping; select also collapses the entry.
                select(index, Math.clamp(values.get(index).getAsInt() + direction, 0, input.getAsJsonArray("options").size() - 1));
            } else if (type(index).equals("slider")) {
                // A slider moves by direction times its step and is held within min and max.
                values.set(index, new JsonPrimitive(Math.clamp(values.get(index).getAsFloat() + direction * input.get("step").getAsFloat(), input.get("min").getAsFloat(), input.get("max").getAsFloat())));
            } else if (type(index).equals("toggle")) {
                toggle(index);
            }
        }

        CompoundTag response() {
            // The payload is built from the array returned by ServerFormUi.responseValues, not
            // from values directly.
            final JsonArray validated = ServerFormUi.responseValues(form, values);
            final CompoundTag payload = new CompoundTag();
            for (int index = 0; index < validated.size(); index++) {
                final JsonElement value = validated.get(index);
                // Entries with no input are still JsonNull, so they are left out and the keys can
                // skip numbers.
                if (value.isJsonNull()) {
                    continue;
                }
                // Keys are content indexes written as decimal strings, such as "0" or "2".
                final String key = String.valueOf(index);
                switch (type(index)) {
                    case "toggle" -> payload.putBoolean(key, value.getAsBoolean());
                    case "slider" -> payload.putFloat(key, value.getAsFloat());
                    // Option indexes are sent as strings too, so option 1 becomes "1".
                    case "dropdown", "step_slider", "input" -> payload.putString(key, value.getAsString());
                    default -> throw new IllegalArgumentException("Unsupported custom form response");
                }
            }
            return payload;
        }

        private JsonObject input(final int index) {
            if (index < 0 || index >= inputs.length || inputs[index] == null) {
                throw new IllegalArgumentException("Invalid custom form input");
            }
            return inputs[index];
        }
    }
