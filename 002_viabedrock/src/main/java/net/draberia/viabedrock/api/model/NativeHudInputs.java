/*
 * Carries HUD input data over a plugin channel and turns it into a renderable scene. Static
 * builders assemble JSON inputs for each HUD kind, and the record keeps such inputs as a JSON
 * string alongside a context, the kind, a restart flag and a tick count. The codec frames the
 * record as varints, a kind byte, a boolean and UTF-8 text. resolve parses the JSON back, rebuilds
 * the matching UI model from size-capped arrays and checked fields, resolves it against a
 * JsonUiProgram and wraps the scene text in a NativeHudMessage.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.HudActionbarUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudChatUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudRootUi;
import net.draberia.viabedrock.api.resourcepack.ui.HudTitleUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.ScoreboardUi;
import net.draberia.viabedrock.api.resourcepack.ui.UiFactoryInstances;
import net.draberia.viabedrock.api.resourcepack.ui.UiRetainedBindings;

public record NativeHudInputs(int context, Kind kind, String inputs, boolean restart, int ticks) {

    /**
     * The kind travels as its ordinal in one byte, so reordering or inserting constants changes
     * what existing wire values mean.
     */
    public enum Kind {
        ROOT,
        SCOREBOARD,
        CHAT,
        TITLE,
        ACTIONBAR
    }

    public static final String CHANNEL = "viabedrock:native_hud_inputs_v1";
    public static final int MAX_BYTES = 1_048_576;

    private static final int FORMAT = 1;

    public static final Type<NativeHudInputs> TYPE = new Type<>(NativeHudInputs.class) {
        @Override
        public NativeHudInputs read(final ByteBuf buffer) {
            // The 64 spare bytes cover the varint header fields, the kind byte and the boolean.
            // The size check runs before any read.
            if (buffer.readableBytes() > MAX_BYTES + 64 || Types.VAR_INT.readPrimitive(buffer) != FORMAT || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native HUD inputs");
            }
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final int kind = buffer.readUnsignedByte();
            // An unsigned byte is never negative, so only the upper bound needs checking; with
            // five kinds, bytes 5 to 255 fail.
            if (kind >= Kind.values().length) {
                throw new IllegalArgumentException("Unknown native HUD kind");
            }
            final boolean restart = buffer.readBoolean();
            // The tick range is not checked here; the record constructor rejects values outside -1
            // to 216,000 when the result is built.
            final int ticks = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // The declared length must consume exactly the remaining bytes, so truncated or
            // trailing data fails.
            if (length < 0 || length > MAX_BYTES || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native HUD inputs length");
            }
            return new NativeHudInputs(context, Kind.values()[kind], buffer.readCharSequence(length, StandardCharsets.UTF_8).toString(), restart, ticks);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeHudInputs value) {
            // Encoded bytes are checked here because the constructor limits only the character
            // count. The UTF-8 size can be up to three times that count.
            final byte[] bytes = value.inputs.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) {
                throw new IllegalArgumentException("Native HUD inputs exceed the payload limit");
            }
            Types.VAR_INT.writePrimitive(buffer, FORMAT);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            buffer.writeByte(value.kind.ordinal());
            buffer.writeBoolean(value.restart);
            Types.VAR_INT.writePrimitive(buffer, value.ticks);
            Types.VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    public NativeHudInputs {
        // ticks may be -1, the value NativeHudMessage names ANIMATION_LIFETIME, or 0 to 216,000;
        // context must be at least 1.
        if (context < 1 || kind == null || inputs == null || inputs.length() > MAX_BYTES || ticks < -1 || ticks > 216_000) {
            throw new IllegalArgumentException("Invalid native HUD inputs");
        }
    }

    /**
     * Empty inputs make resolve return an empty scene with restart false and zero ticks, whatever
     * the kind.
     */
    public static NativeHudInputs clear(final int context, final Kind kind) {
        return new NativeHudInputs(context, kind, "", false, 0);
    }

    public static JsonObject title(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        return title(title, subtitle, fadeIn, stay, fadeOut, null);
    }

    /**
     * The retained key is written only when bindings are given. This matches the has check resolve
     * uses, which passes null when the key is absent.
     */
    public static JsonObject title(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut, final UiRetainedBindings retained) {
        final JsonObject inputs = new JsonObject();
        if (retained != null) {
            inputs.add("retained", retained.toJson());
        }
        inputs.addProperty("title", title);
        inputs.addProperty("subtitle", subtitle);
        inputs.addProperty("fade_in", fadeIn);
        inputs.addProperty("stay", stay);
        inputs.addProperty("fade_out", fadeOut);
        return inputs;
    }

    public static JsonObject actionbar(final String text) {
        final JsonObject inputs = new JsonObject();
        inputs.addProperty("text", text);
        return inputs;
    }

    /**
     * Each instance becomes an object with its numeric id and its properties object, the shape
     * resolve reads back for CHAT.
     */
    public static JsonObject chat(final String text, final List<UiFactoryInstances.Instance> instances) {
        final JsonObject inputs = new JsonObject();
        inputs.addProperty("text", text);
        final JsonArray entries = new JsonArray();
        for (final UiFactoryInstances.Instance instance : instances) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("id", instance.id());
            entry.add("properties", instance.properties());
            entries.add(entry);
        }
        inputs.add("instances", entries);
        return inputs;
    }

    /**
     * Rows keep their list order; resolve accepts at most 1024 of them.
     */
    public static JsonObject scoreboard(final String title, final List<ScoreboardUi.Row> rows) {
        final JsonObject inputs = new JsonObject();
        inputs.addProperty("title", title);
        final JsonArray entries = new JsonArray();
        for (final ScoreboardUi.Row row : rows) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("name", row.name());
            entry.addProperty("score", row.score());
            entries.add(entry);
        }
        inputs.add("rows", entries);
        return inputs;
    }

    /**
     * Boss names and progress values are stored as two separate arrays. resolve caps each at 256
     * entries but does not itself compare their lengths.
     */
    public static JsonObject root(final List<String> bossNames, final List<Float> progress, final String title, final String subtitle, final UiRetainedBindings retained) {
        final JsonObject inputs = new JsonObject();
        final JsonArray names = new JsonArray();
        bossNames.forEach(names::add);
        inputs.add("boss_names", names);
        final JsonArray values = new JsonArray();
        progress.forEach(values::add);
        inputs.add("boss_progress", values);
        inputs.addProperty("title", title);
        inputs.addProperty("subtitle", subtitle);
        if (retained != null) {
            inputs.add("retained", retained.toJson());
        }
        return inputs;
    }

    /**
     * Parses the stored JSON, builds the UI model for the kind and resolves it against the
     * program; restart and ticks pass through unchanged. Text fields go through string and arrays
     * through array, while numeric fields are read directly. Malformed JSON or a missing number
     * therefore surfaces as a runtime exception rather than an empty scene.
     */
    public NativeHudMessage resolve(final JsonUiProgram program) {
        if (inputs.isEmpty()) {
            return new NativeHudMessage("", false, 0);
        }
        final JsonObject inputs = JsonParser.parseString(this.inputs).getAsJsonObject();
        final JsonObject scene = switch (kind) {
            case Kind.ROOT -> {
                final List<String> names = new ArrayList<>();
                // Names are converted with getAsString, which also accepts numbers, unlike the
                // strict string helper used for titles.
                array(inputs, "boss_names", 256).forEach(name -> names.add(name.getAsString()));
                final List<Float> progress = new ArrayList<>();
                array(inputs, "boss_progress", 256).forEach(value -> progress.add(value.getAsFloat()));
                final UiRetainedBindings retained = inputs.has("retained") ? UiRetainedBindings.fromJson(inputs.getAsJsonObject("retained")) : null;
                yield new HudRootUi(names, progress, string(inputs, "title"), string(inputs, "subtitle"), retained).resolve(program);
            }
            case Kind.SCOREBOARD -> {
                final List<ScoreboardUi.Row> rows = new ArrayList<>();
                for (final JsonElement entry : array(inputs, "rows", 1024)) {
                    // Row names go through the strict string check, while score must convert to an
                    // int.
                    rows.add(new ScoreboardUi.Row(string(entry.getAsJsonObject(), "name"), entry.getAsJsonObject().get("score").getAsInt()));
                }
                yield new ScoreboardUi(string(inputs, "title"), rows).resolve(program);
            }
            case Kind.CHAT -> {
                final List<UiFactoryInstances.Instance> instances = new ArrayList<>();
                for (final JsonElement entry : array(inputs, "instances", 64)) {
                    // Instance ids are read as longs.
                    instances.add(new UiFactoryInstances.Instance(entry.getAsJsonObject().get("id").getAsLong(), entry.getAsJsonObject().getAsJsonObject("properties")));
                }
                yield new HudChatUi(string(inputs, "text"), instances).resolve(program);
            }
            // fade_in, stay and fade_out must all be present and convertible to int; retained is
            // optional.
            case Kind.TITLE -> new HudTitleUi(string(inputs, "title"), string(inputs, "subtitle"), inputs.get("fade_in").getAsInt(), inputs.get("stay").getAsInt(), inputs.get("fade_out").getAsInt(), inputs.has("retained") ? UiRetainedBindings.fromJson(inputs.getAsJsonObject("retained")) : null).resolve(program);
            case Kind.ACTIONBAR -> new HudActionbarUi(string(inputs, "text")).resolve(program);
        };
        // A null scene from the UI model becomes an empty string, since NativeHudMessage rejects
        // null.
        return new NativeHudMessage(scene == null ? "" : scene.toString(), restart, ticks);
    }

    /**
     * Accepts only JSON string primitives, so a number or boolean in a text field is rejected
     * rather than converted.
     */
    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Invalid native HUD input " + key);
        }
        return value.getAsString();
    }

    /**
     * The limit bounds the array before any element is read. A missing key, a non-array or a
     * longer array all fail with the key named.
     */
    private static JsonArray array(final JsonObject object, final String key, final int limit) {
        final JsonElement value = object.get(key);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > limit) {
            throw new IllegalArgumentException("Invalid native HUD input " + key);
        }
        return value.getAsJsonArray();
    }
}
