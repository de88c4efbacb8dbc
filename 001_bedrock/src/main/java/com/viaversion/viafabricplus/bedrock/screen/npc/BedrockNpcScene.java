/*
 * Parses a resolved NPC scene JSON into an identifier, title, node tree and optional editor
 * source. It rejects any scene whose response_id differs from the expected identifier. Validation
 * walks the whole tree: action indexes must lie in -1 to 255, and url nodes must be http or https
 * links with a host and no action.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.net.URI;
import java.util.Set;

record BedrockNpcScene(String identifier, String title, NativeUiScene.Node root, String editorSource) {
    BedrockNpcScene(final String identifier, final String title, final NativeUiScene.Node root) {
        this(identifier, title, root, null);
    }
    /**
     * Renderer names the native UI parser accepts in NPC scenes; the controller also validates
     * visible controls against this set.
     */
    static final Set<String> RENDERERS = Set.of(
            "hover_text_renderer",
            "actor_portrait_renderer",
            "live_horse_renderer",
            "live_player_renderer"
    );

    static BedrockNpcScene parse(final String identifier, final String scene, final String editorSource) {
        final var document = JsonParser.parseString(scene).getAsJsonObject();
        if (!identifier.equals(document.get("response_id").getAsString())) {
            throw new IllegalArgumentException("Native NPC response identity does not match its scene");
        }
        final var root = NativeUiScene.parse(scene, RENDERERS).root();
        validate(root);
        return new BedrockNpcScene(identifier, document.getAsJsonObject("conversation").get("title").getAsString(),
                root,
                document.get("format").getAsInt() == 2 ? editorSource : null);
    }

    private static void validate(final NativeUiScene.Node node) {
        if (node.properties().has("action") && (node.action() < -1 || node.action() >= 256)) {
            throw new IllegalArgumentException("Invalid native NPC response index");
        }
        if (node.properties().has("url")) {
            link(node);
            if (node.properties().has("action")) {
                throw new IllegalArgumentException("NPC URL also has a command response");
            }
        }
        for (final NativeUiScene.Node child : node.children()) {
            validate(child);
        }
    }

    static URI link(final NativeUiScene.Node node) {
        final URI uri = URI.create(node.string("url", ""));
        // A link without a host or with another scheme throws; for example, mailto:a@b has no
        // host. Malformed text already fails in URI.create.
        if (uri.getHost() == null || (!"https".equalsIgnoreCase(uri.getScheme())
                && !"http".equalsIgnoreCase(uri.getScheme()))) {
            throw new IllegalArgumentException("Invalid native NPC link");
        }
        return uri;
    }
}
