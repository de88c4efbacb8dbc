/*
 * Parses JSON into a tree of Node records and refuses scenes it cannot render. parse accepts only
 * format 1 or 2, then builds nodes recursively with a depth and node-count limit. Any visible node
 * of an unknown type, or a custom node whose renderer is not in the given set, is rejected; hidden
 * subtrees are not checked. validateVisibleControls applies the same check to an existing tree.
 * Nodes read their properties through string, number and flag, which return a fallback for missing
 * or wrongly typed values.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record NativeUiScene(Node root) {
    private static final Set<String> TYPES = Set.of(
        "screen", "panel", "label", "image", "button", "toggle",
        "stack_panel", "grid", "scroll_view", "scrollbar_box", "scroll_track",
        "collection_panel", "factory", "custom", "slider", "slider_box",
        "edit_box", "input_panel"
    );
    static final int MAX_NODES = 32_768;

    public static NativeUiScene parse(String json, Set<String> renderers) {
        JsonObject scene = JsonParser.parseString(json).getAsJsonObject();
        // intValueExact throws for fractional or out-of-range values such as 1.5.
        int format = scene.get("format").getAsBigDecimal().intValueExact();
        if (format != 1 && format != 2) {
            throw new IllegalArgumentException("Unsupported native UI format");
        }
        // A one-element array carries the node count through the recursion, so the cap covers the
        // whole tree.
        return new NativeUiScene(node(scene.getAsJsonObject("root"), 0, new int[]{0}, true, renderers));
    }

    // Rejects visible controls of unknown types or with unsupported custom renderers.
    public static void validateVisibleControls(Node node, Set<String> renderers) {
        validateVisibleControls(node, true, renderers);
    }

    private static void validateVisibleControls(Node node, boolean inheritedVisible, Set<String> renderers) {
        boolean visible = inheritedVisible && node.flag("visible", true) && !node.flag("ignored", false);
        if (visible && (!TYPES.contains(node.type())
            || node.type().equals("custom") && !renderers.contains(node.string("renderer", "")))) {
            throw new IllegalArgumentException("Unsupported native UI control: " + node.type());
        }
        for (Node child : node.children()) {
            validateVisibleControls(child, visible, renderers);
        }
    }

    private static Node node(JsonObject value, int depth, int[] count, boolean inheritedVisible, Set<String> renderers) {
        // The root is depth 0, so up to 65 levels are allowed. The count is incremented before the
        // check, so the 32,769th node fails.
        if (depth > 64 || ++count[0] > MAX_NODES) {
            throw new IllegalArgumentException("Native UI scene exceeds layout limits");
        }
        String type = string(value, "type", "panel");
        // Visibility is inherited, and only visible nodes must have a known type and renderer.
        boolean visible = inheritedVisible && flag(value, "visible", true) && !flag(value, "ignored", false);
        if (visible && (!TYPES.contains(type)
            || type.equals("custom") && !renderers.contains(string(value, "renderer", "")))) {
            throw new IllegalArgumentException("Unsupported native UI control: " + type);
        }
        List<Node> children = new ArrayList<>();
        if (value.has("children")) {
            for (JsonElement child : value.getAsJsonArray("children")) {
                children.add(node(child.getAsJsonObject(), depth + 1, count, visible, renderers));
            }
        }
        // The node keeps the same JsonObject, so removing children changes the input JSON, and the
        // properties still include name and type.
        JsonObject properties = value;
        properties.remove("children");
        // Integer.MIN_VALUE marks "no action", which interactive() tests against.
        int action = value.has("action") ? value.get("action").getAsBigDecimal().intValueExact() : Integer.MIN_VALUE;
        return new Node(string(value, "name", ""), type, properties, List.copyOf(children), action);
    }

    public static String string(JsonObject properties, String key, String fallback) {
        JsonElement value = properties.get(key);
        // Non-primitive values give the fallback; numbers and booleans come back as their string
        // form.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /**
     * Booleans are used as they are, and integers mean true when non-zero. Decimals, exponents,
     * strings and integers outside the long and unsigned long range give the fallback. For
     * example, 0 is false, 3 is true, and 1.0 or 2^64 falls back.
     */
    static boolean flag(JsonObject properties, String key, boolean fallback) {
        JsonElement value = properties.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (!primitive.isNumber()) {
            return fallback;
        }
        String encoded = primitive.getAsString();
        if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) {
            return fallback;
        }
        try {
            BigInteger integer = new BigInteger(encoded);
            if (integer.bitLength() > (integer.signum() < 0 ? 63 : 64)) {
                return fallback;
            }
            return integer.signum() != 0;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public record Node(String name, String type, JsonObject properties, List<Node> children, int action) {
        public String string(String key, String fallback) {
            return NativeUiScene.string(properties, key, fallback);
        }

        /**
         * Non-numbers fall back. A value too large for a float, such as 1e39, becomes infinite and
         * throws.
         */
        public float number(String key, float fallback) {
            JsonElement value = properties.get(key);
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return fallback;
            }
            float result = value.getAsFloat();
            if (!Float.isFinite(result)) {
                throw new IllegalArgumentException("Non-finite native UI property");
            }
            return result;
        }

        public boolean flag(String key, boolean fallback) {
            return NativeUiScene.flag(properties, key, fallback);
        }

        /**
         * A node is interactive if it is a toggle, has an action, or has any of the listed input,
         * command, action or url properties.
         */
        public boolean interactive() {
            return type.equals("toggle") || action != Integer.MIN_VALUE
                || properties.has("input") || properties.has("command")
                || properties.has("recipe_actions")
                || properties.has("inventory_actions")
                || properties.has("inventory_command")
                || properties.has("url");
        }

        public boolean scroll() {
            return type.equals("scroll_view");
        }
    }
}
