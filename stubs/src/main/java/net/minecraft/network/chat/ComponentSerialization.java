// Stand-in for the game's net.minecraft.network.chat.ComponentSerialization: reads text components from JSON.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.Identifier;

public final class ComponentSerialization {

    /** A string, an array (first part with the rest as siblings) or an object with "text" or "translate". */
    public static final Codec<Component> CODEC = json -> {
        try {
            return DataResult.success(read(json));
        } catch (final RuntimeException invalid) {
            return DataResult.error("Invalid text component " + json + ": " + invalid.getMessage());
        }
    };

    private ComponentSerialization() {
    }

    private static MutableComponent read(final JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        if (json.isJsonArray()) {
            final var parts = json.getAsJsonArray();
            if (parts.isEmpty()) {
                throw new IllegalArgumentException("empty array");
            }
            final MutableComponent first = read(parts.get(0));
            for (int i = 1; i < parts.size(); i++) {
                first.append(read(parts.get(i)));
            }
            return first;
        }
        final JsonObject object = json.getAsJsonObject();
        final MutableComponent component;
        if (object.has("text")) {
            component = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            final var with = object.has("with") ? object.getAsJsonArray("with") : null;
            final Object[] args = new Object[with == null ? 0 : with.size()];
            for (int i = 0; i < args.length; i++) {
                final JsonElement arg = with.get(i);
                args[i] = arg.isJsonPrimitive() ? arg.getAsString() : read(arg);
            }
            component = Component.translatable(object.get("translate").getAsString(), args);
        } else {
            // The game also accepts score, selector, keybind and nbt contents, which this stub
            // rejects here.
            throw new IllegalArgumentException("no text or translate");
        }
        component.setStyle(style(object));
        if (object.has("extra")) {
            object.getAsJsonArray("extra").forEach(extra -> component.append(read(extra)));
        }
        return component;
    }

    /**
     * Only colour, the five flags and font are read; insertion, click and hover events and shadow
     * colour, which the game reads, are ignored.
     */
    private static Style style(final JsonObject object) {
        Style style = Style.EMPTY;
        if (object.has("color")) {
            final String color = object.get("color").getAsString();
            final ChatFormatting named = ChatFormatting.getByName(color);
            if (named == null && !color.matches("#[0-9a-fA-F]{6}")) {
                throw new IllegalArgumentException("unknown color " + color);
            }
            style = style.withColor(named != null ? named.getColor() : Integer.parseInt(color.substring(1), 16));
        }
        style = style.withBold(flag(object, "bold")).withItalic(flag(object, "italic")).withUnderlined(flag(object, "underlined"))
            .withStrikethrough(flag(object, "strikethrough")).withObfuscated(flag(object, "obfuscated"));
        if (object.has("font")) {
            style = style.withFont(new FontDescription.Resource(Identifier.parse(object.get("font").getAsString())));
        }
        return style;
    }

    private static Boolean flag(final JsonObject object, final String name) {
        return object.has(name) ? object.get(name).getAsBoolean() : null;
    }
}
