/*
 * Fills glyph placeholders written as :name: into a help scene's JSON tree in place. Starting at
 * "root", each node is visible only if its parent is, its "visible" entry is absent or true, and
 * its "ignored" entry is not true. Visible label nodes get their "text" and any "text_component"
 * expanded through the input function, while children of hidden nodes are walked without change. A
 * placeholder the input function maps to null aborts with an exception rather than being left in
 * place.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.ui.UiExpression;

final class NativeInventoryHelpText {
    /**
     * Names may use letters, digits, underscore and dot, and the group captures the name without
     * colons.
     */
    private static final Pattern TOKEN = Pattern.compile(":([A-Za-z0-9_.]+):");

    private NativeInventoryHelpText() {
    }

    static void resolve(JsonObject scene, Function<String, String> input) {
        resolveNode(scene.getAsJsonObject("root"), true, input);
    }

    private static void resolveNode(JsonObject node, boolean parentVisible, Function<String, String> input) {
        boolean visible = parentVisible
                && (!node.has("visible") || UiExpression.truth(node.get("visible")))
                && !UiExpression.truth(node.get("ignored"));
        if (visible && node.has("type") && node.get("type").getAsString().equals("label") && node.has("text")) {
            // Changes the label in place, so the caller's scene is updated directly.
            node.addProperty("text", expand(node.get("text").getAsString(), input));
            if (node.has("text_component")) node.add("text_component", component(node.get("text_component"), input));
        }
        if (node.has("children")) for (JsonElement child : node.getAsJsonArray("children")) {
            resolveNode(child.getAsJsonObject(), visible, input);
        }
    }

    private static String expand(String value, Function<String, String> input) {
        Matcher matcher = TOKEN.matcher(value);
        StringBuilder text = new StringBuilder();
        while (matcher.find()) {
            String replacement = input.apply(matcher.group(1));
            // Missing glyphs fail fast rather than leaving the raw token in the text.
            if (replacement == null) {
                throw new IllegalArgumentException("Unsupported native Help glyph " + matcher.group(1));
            }
            // quoteReplacement keeps any $ or backslash in the replacement as literal text.
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    /**
     * Strings are expanded, arrays are rebuilt element by element, and objects are deep-copied
     * with their text, extra and with entries expanded; other values come back as copies.
     */
    private static JsonElement component(JsonElement source, Function<String, String> input) {
        if (source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(expand(source.getAsString(), input));
        }
        if (source.isJsonArray()) {
            JsonArray values = new JsonArray();
            for (JsonElement value : source.getAsJsonArray()) values.add(component(value, input));
            return values;
        }
        JsonElement result = source.deepCopy();
        if (result.isJsonObject()) {
            JsonObject object = result.getAsJsonObject();
            if (object.has("text")) {
                object.addProperty("text", expand(object.get("text").getAsString(), input));
            }
            for (String key : new String[] {"extra", "with"}) {
                if (object.has(key)) object.add(key, component(object.get(key), input));
            }
        }
        return result;
    }
}
