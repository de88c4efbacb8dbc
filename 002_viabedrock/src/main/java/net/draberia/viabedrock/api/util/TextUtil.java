/*
 * Bridges section-sign text and rawtext JSON to Java chat components. Legacy strings are parsed
 * into TextComponent trees; textComponentToGson walks a tree into JSON, and textComponentToNbt
 * converts that same JSON into tags, so both outputs always carry the same fields. resolveRawText
 * stands apart: it flattens rawtext into a plain string, running translations through
 * LanguageTranslations on UTF-8 byte arrays made by NbtUtf8.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.mcstructs.text.Style;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.TextFormatting;
import com.viaversion.viaversion.libs.mcstructs.text.serializer.LegacyStringDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.resourcepack.definition.LanguageLookup;
import net.draberia.viabedrock.api.resourcepack.definition.LanguageTranslations;

/**
 * Converts the game's section-sign formatted text and rawtext JSON into Java text components, as
 * JSON or as tags.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * An empty colour map means every code takes its Java meaning.
     */
    public static TextComponent stringToTextComponent(final String text) {
        return stringToTextComponent(text, Map.of());
    }

    /**
     * Codes found in formattingColors become that RGB colour; other codes use the Java meaning,
     * and unknown codes are dropped.
     */
    public static TextComponent stringToTextComponent(final String text, final Map<Character, Integer> formattingColors) {
        return LegacyStringDeserializer.parse(text, '\u00A7', code -> {
            final Integer color = formattingColors.get(code);
            // The mask drops any alpha byte, so 0xFF55FF55 becomes 0x55FF55.
            return color != null ? new TextFormatting(color & 0xFFFFFF) : TextFormatting.getByCode(code);
        });
    }

    public static String stringToJson(final String text) {
        return textComponentToGson(stringToTextComponent(text)).toString();
    }

    public static Tag stringToNbt(final String text) {
        return textComponentToNbt(stringToTextComponent(text));
    }

    /**
     * Java text JSON: "text", the style fields that are set, and the siblings under "extra".
     */
    public static JsonElement textComponentToGson(final TextComponent component) {
        final JsonObject result = new JsonObject();
        // asSingleString gives this component's own text only; siblings are added under "extra"
        // below.
        result.addProperty("text", component.asSingleString());
        final Style style = component.getStyle();
        final TextFormatting color = style.getColor();
        if (color != null) {
            // RGB colours become upper-case hex, so 0x55FF55 is written "#55FF55"; named colours
            // use their name.
            result.addProperty("color", color.isRGBColor() ? String.format("#%06X", color.getRgbValue() & 0xFFFFFF) : color.getName());
        }
        // A flag is written only when the style sets it; an explicit false is written as false.
        flag(result, "bold", style.getBold());
        flag(result, "italic", style.getItalic());
        flag(result, "underlined", style.getUnderlined());
        flag(result, "strikethrough", style.getStrikethrough());
        flag(result, "obfuscated", style.getObfuscated());
        if (!component.getSiblings().isEmpty()) {
            final JsonArray extra = new JsonArray();
            // Siblings are converted recursively, so nesting in the JSON follows nesting in the
            // component.
            component.getSiblings().forEach(sibling -> extra.add(textComponentToGson(sibling)));
            result.add("extra", extra);
        }
        return result;
    }

    /**
     * The tag form of textComponentToGson: objects become compounds, flags become bytes.
     */
    public static Tag textComponentToNbt(final TextComponent component) {
        return tag(textComponentToGson(component));
    }

    /**
     * Flattens {"rawtext":[...]}: "text" parts stay as they are, "translate" parts are looked up
     * with their "with" arguments (a string list or nested rawtext), and selector or score parts
     * give nothing. Text that is not rawtext JSON is returned unchanged.
     */
    public static String resolveRawText(final String text, final Function<String, String> translator) {
        // The prefix check skips parsing for plain text; leading whitespace before the brace is
        // allowed.
        if (!text.stripLeading().startsWith("{")) {
            return text;
        }
        try {
            final JsonElement parsed = JsonParser.parseString(text);
            // Valid JSON that is not an object, or lacks rawtext, passes through unchanged.
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("rawtext")) {
                return text;
            }
            return rawText(parsed.getAsJsonObject(), translator);
        } catch (final RuntimeException notRawText) {
            // Any parse or shape error, such as a part that is not an object, returns the original
            // text instead of a partial result.
            return text;
        }
    }

    private static String rawText(final JsonObject raw, final Function<String, String> translator) {
        final StringBuilder result = new StringBuilder();
        // Parts are joined in order; a part with both text and translate uses only text, and a
        // part with neither adds nothing.
        for (final JsonElement element : raw.getAsJsonArray("rawtext")) {
            final JsonObject part = element.getAsJsonObject();
            if (part.has("text")) {
                result.append(part.get("text").getAsString());
            } else if (part.has("translate")) {
                final List<byte[]> arguments = new ArrayList<>();
                final JsonElement with = part.get("with");
                if (with != null && with.isJsonArray()) {
                    // A non-primitive argument throws here, which sends the whole call back to the
                    // original text.
                    with.getAsJsonArray().forEach(argument -> arguments.add(NbtUtf8.encode(argument.getAsString())));
                } else if (with != null && with.isJsonObject()) {
                    // Each nested element is wrapped as its own one-part rawtext and resolved
                    // recursively, so {"rawtext":[{"text":"a"},{"text":"b"}]} gives two arguments,
                    // "a" and "b".
                    for (final JsonElement argument : with.getAsJsonObject().getAsJsonArray("rawtext")) {
                        final JsonObject single = new JsonObject();
                        final JsonArray list = new JsonArray();
                        list.add(argument);
                        single.add("rawtext", list);
                        arguments.add(NbtUtf8.encode(rawText(single, translator)));
                    }
                }
                // Adapts the string translator to the byte-array lookup; a null translation is
                // passed on as null.
                final LanguageLookup lookup = new LanguageLookup(key -> {
                    final String value = translator.apply(NbtUtf8.decode(key));
                    return value == null ? null : NbtUtf8.encode(value);
                });
                // The key, the arguments and the result go through NbtUtf8 because
                // LanguageTranslations works on encoded bytes.
                result.append(NbtUtf8.decode(LanguageTranslations.translate(NbtUtf8.encode(part.get("translate").getAsString()), arguments, lookup)));
            }
        }
        return result.toString();
    }

    private static void flag(final JsonObject target, final String name, final Boolean value) {
        if (value != null) {
            target.addProperty(name, value);
        }
    }

    /**
     * Objects become compounds, arrays lists, booleans byte tags, and any other primitive a string
     * tag; textComponentToGson emits only strings and booleans, so no numbers reach this point.
     */
    private static Tag tag(final JsonElement value) {
        if (value.isJsonObject()) {
            final CompoundTag compound = new CompoundTag();
            value.getAsJsonObject().entrySet().forEach(entry -> compound.put(entry.getKey(), tag(entry.getValue())));
            return compound;
        }
        if (value.isJsonArray()) {
            final ListTag<Tag> list = new ListTag<>();
            value.getAsJsonArray().forEach(element -> list.add(tag(element)));
            return list;
        }
        return value.getAsJsonPrimitive().isBoolean() ? new ByteTag(value.getAsBoolean()) : new StringTag(value.getAsString());
    }
}
