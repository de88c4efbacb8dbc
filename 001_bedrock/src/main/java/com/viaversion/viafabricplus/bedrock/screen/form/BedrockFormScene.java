/*
 * Turns a JSON form response into a UI scene tree plus a plain fallback description of the same
 * form. parse builds the fallback first, so its source button count can bound every action index
 * in the scene tree. The fallback comes from the fallback.buttons list. When the response also
 * carries a format-1 root, the fallback's title, content and captions are replaced by the
 * presentation from ServerFormUi, and any failure there keeps the original.
 * validateVisibleControls later rechecks the stored tree against the same renderer set used when
 * parsing.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

public record BedrockFormScene(NativeUiScene.Node root, Fallback fallback) {
    /**
     * Renderer names used both when parsing the scene and when validating visible controls, so the
     * two steps agree.
     */
    private static final Set<String> RENDERERS = Set.of("hover_text_renderer", "live_horse_renderer", "live_player_renderer");

    public static BedrockFormScene parse(final String response) {
        final var object = JsonParser.parseString(response).getAsJsonObject();
        final var fallback = fallback(object);
        final var root = NativeUiScene.parse(response, RENDERERS).root();
        // Runs after the fallback is built so the button count is known; with 3 source buttons,
        // only actions -1 through 2 pass.
        validateActions(root, fallback.sourceButtonCount());
        return new BedrockFormScene(root, fallback);
    }

    /**
     * Walks the tree depth first and checks only nodes whose properties contain an action key; -1
     * is accepted alongside 0 to sourceButtons minus one.
     */
    private static void validateActions(final NativeUiScene.Node node, final int sourceButtons) {
        if (node.properties().has("action") && (node.action() < -1 || node.action() >= sourceButtons)) {
            throw new IllegalArgumentException("Invalid native form response index");
        }
        for (final var child : node.children()) {
            validateActions(child, sourceButtons);
        }
    }

    /**
     * Parses the raw text itself and returns only the fallback, without building or checking a
     * scene.
     */
    public static Fallback fallback(final String response) {
        return fallback(JsonParser.parseString(response).getAsJsonObject());
    }

    void validateVisibleControls() {
        NativeUiScene.validateVisibleControls(this.root, RENDERERS);
    }

    private static Fallback fallback(final JsonObject object) {
        final var fallback = object.getAsJsonObject("fallback");
        if (fallback == null) {
            throw new IllegalArgumentException("Missing native form fallback");
        }
        final var buttons = new ArrayList<FallbackButton>();
        if (fallback.has("buttons")) {
            final var array = fallback.getAsJsonArray("buttons");
            // Rejects more than 1024 entries before any button object is read.
            if (array.size() > 1024) {
                throw new IllegalArgumentException("Too many form buttons");
            }
            for (int index = 0; index < array.size(); index++) {
                // The response index is the button's position in the array; a missing or
                // non-primitive text gives an empty caption, while an entry that is not an object
                // throws.
                buttons.add(new FallbackButton(index, string(array.get(index).getAsJsonObject(), "text", "")));
            }
        }
        // Read from the top-level object, not from fallback, and carried into both the original
        // and the projected result.
        final boolean forceRenderBelow = object.has("force_render_below") && object.get("force_render_below").getAsBoolean();
        final var original = new Fallback(
            string(fallback, "title", ""),
            string(fallback, "content", ""),
            buttons.size(),
            buttons,
            forceRenderBelow
        );
        // Without an object root and a format field there is no authored presentation, so the
        // plain fallback stands.
        if (!object.has("root") || !object.get("root").isJsonObject() || !object.has("format")) {
            return original;
        }
        // Project the authored presentation onto the source buttons; any unsupported layout keeps the original fallback
        try {
            if (object.get("format").getAsInt() != 1) {
                return original;
            }
            final var presentation = ServerFormUi.presentation(object);
            // No captions at all, or any caption keyed outside 0 to sourceButtonCount minus one,
            // rejects the whole projection.
            if (presentation.buttons().isEmpty() || presentation.buttons().keySet().stream()
                .anyMatch(index -> index < 0 || index >= original.sourceButtonCount())) {
                return original;
            }
            final var projectedButtons = new ArrayList<FallbackButton>();
            // Walks the source order, so projected buttons keep it; source buttons without a
            // caption are dropped, and a blank caption keeps the source text. Example: buttons A,
            // B, C with captions {0: "X", 2: ""} give X(0) and C(2).
            for (final var button : original.buttons()) {
                final var caption = presentation.buttons().get(button.responseIndex());
                if (caption != null) {
                    projectedButtons.add(new FallbackButton(
                        button.responseIndex(),
                        caption.isBlank() ? button.caption() : caption
                    ));
                }
            }
            // sourceButtonCount stays the full source count even when fewer buttons are projected,
            // so validateActions still accepts every original index.
            return new Fallback(
                presentation.title(),
                presentation.content(),
                original.sourceButtonCount(),
                projectedButtons,
                forceRenderBelow
            );
        } catch (final RuntimeException ignored) {
            // Any runtime failure, such as a format that is not an integer, yields the unprojected
            // fallback instead of an error.
            return original;
        }
    }

    /**
     * Returns the default when the property is absent or not a primitive (object, array or JSON
     * null); numbers and booleans come back in string form.
     */
    public static String string(final JsonObject object, final String property, final String defaultValue) {
        final var value = object.get(property);
        return value == null || !value.isJsonPrimitive() ? defaultValue : value.getAsString();
    }

    public record Fallback(String title, String content, int sourceButtonCount, List<FallbackButton> buttons,
                           boolean forceRenderBelow) {
        public Fallback {
            // Copies into an unmodifiable list, so later changes to the caller's list do not reach
            // the record; null elements are rejected.
            buttons = List.copyOf(buttons);
        }

        /**
         * Shorthand that leaves forceRenderBelow false.
         */
        public Fallback(String title, String content, int sourceButtonCount, List<FallbackButton> buttons) {
            this(title, content, sourceButtonCount, buttons, false);
        }
    }

    public record FallbackButton(int responseIndex, String caption) {
    }
}
