/*
 * Maps formatting codes to RGB colors taken from UI global variables. COLOR_VARIABLES fixes which
 * variable name each code reads. The constructor resolves those names across the server packs of a
 * pack stack once and keeps the result, while uiColors applies the same table to an already parsed
 * map of globals. Both use rgb to turn a variable's value into a packed 0xRRGGBB integer and leave
 * out codes whose value is unusable.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class TextFormattingDefinitions {

    /**
     * Codes 0 to 9 and a to f read "$<code>_color_format", and the other letters have names of
     * their own.
     */
    private static final Map<Character, String> COLOR_VARIABLES = colorVariables();

    private final Map<Character, Integer> colors;

    public TextFormattingDefinitions(final ResourcePackStorage storage) {
        this.colors = readColors(storage);
    }

    private static Map<Character, Integer> readColors(final ResourcePackStorage storage) {
        final Map<Character, Integer> colors = new HashMap<>();
        final Set<Character> seen = new HashSet<>();
        // The topmost server pack defining a variable decides its color
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            // Only server packs that contain the file count, and files over 256 KiB are skipped
            // before parsing.
            if (!storage.isServerPack(pack) || !pack.content().contains("ui/_global_variables.json") || pack.content().get("ui/_global_variables.json").length > 256 * 1024) continue;
            try {
                final JsonObject variables = pack.content().getJson("ui/_global_variables.json");
                for (var entry : COLOR_VARIABLES.entrySet()) {
                    final char code = entry.getKey();
                    final String name = entry.getValue();
                    // A code is claimed by the first pack that defines its variable, even if rgb
                    // then rejects the value, so a lower pack cannot supply it.
                    if (!variables.has(name) || !seen.add(code)) continue;
                    final Integer color = rgb(variables.get(name));
                    if (color != null) colors.put(code, color);
                }
            } catch (RuntimeException ignored) {
            }
        }
        // The result is immutable and holds only codes with a valid color.
        return Map.copyOf(colors);
    }

    public static Map<Character, Integer> uiColors(final Map<String, JsonElement> globals) {
        final Map<Character, Integer> colors = new HashMap<>();
        COLOR_VARIABLES.forEach((code, variable) -> {
            final JsonElement value = globals.get(variable);
            // There is no precedence here: a missing or invalid variable just leaves its code out.
            final Integer color = value == null ? null : rgb(value);
            if (color != null) colors.put(code, color);
        });
        return Map.copyOf(colors);
    }

    public Map<Character, Integer> colors() {
        return this.colors;
    }

    private static Map<Character, String> colorVariables() {
        final Map<Character, String> variables = new HashMap<>();
        for (final char code : "0123456789abcdef".toCharArray()) {
            variables.put(code, "$" + code + "_color_format");
        }
        variables.put('g', "$coin_color");
        variables.put('h', "$material_quartz_color");
        variables.put('i', "$material_iron_color");
        variables.put('j', "$material_netherite_color");
        variables.put('m', "$material_redstone_color");
        variables.put('n', "$material_copper_color");
        variables.put('p', "$material_gold_color");
        variables.put('q', "$material_emerald_color");
        variables.put('s', "$material_diamond_color");
        variables.put('t', "$material_lapis_color");
        variables.put('u', "$material_amethyst_color");
        variables.put('v', "$material_resin_color");
        variables.put('w', "$party_blue_color");
        return Map.copyOf(variables);
    }

    private static Integer rgb(final JsonElement value) {
        // Only the first three elements are read, and any further ones are ignored.
        if (!value.isJsonArray() || value.getAsJsonArray().size() < 3) return null;
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            final JsonElement channel = value.getAsJsonArray().get(i);
            if (!channel.isJsonPrimitive() || !channel.getAsJsonPrimitive().isNumber()) return null;
            final float n = channel.getAsFloat();
            if (!Float.isFinite(n) || n < 0 || n > 1) return null;
            // Each channel must be a number from 0 to 1, and it is scaled by 255 and truncated, so
            // [1, 0.5, 0] gives 0xFF, 0x7F, 0x00, that is 0xFF7F00.
            rgb = rgb << 8 | (int) (n * 255);
        }
        return rgb;
    }

}
