/*
 * Guards the single response an NPC dialogue may send. cancel and activate both check current,
 * which turns false once the conversation is retired or has answered, and the first answer sets
 * answered so every later call does nothing.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.net.URI;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * One NPC dialogue: it is answered at most once, by a button's action or by an exit, and a
 * retired conversation answers nothing.
 */
final class BedrockNpcConversation {
    private final BedrockNpcScene scene;
    private boolean retired;
    private boolean answered;

    BedrockNpcConversation(final BedrockNpcScene scene) {
        this.scene = scene;
    }

    BedrockNpcScene scene() {
        return this.scene;
    }

    void retire() {
        this.retired = true;
    }

    boolean current() {
        // Retiring and answering both end the conversation; nothing sets either flag back.
        return !this.retired && !this.answered;
    }

    /**
     * Answers with an exit (-1).
     */
    void cancel(final IntConsumer respond) {
        if (!this.current()) return;
        this.answered = true;
        respond.accept(-1);
    }

    /**
     * A link button opens its URL and keeps the dialogue; an action button answers with its
     * action and closes it (-1 being an exit). Returns true when the screen should close.
     */
    boolean activate(final NativeUiScene.Node node, final IntConsumer respond, final Consumer<URI> open) {
        if (!this.current()) return false;
        // A node with a url property counts as a link whatever its action, and the dialogue stays
        // open for an answer.
        if (node.properties().has("url")) {
            open.accept(BedrockNpcScene.link(node));
            return false;
        }
        // A node whose action is Integer.MIN_VALUE is ignored: no answer is sent and the screen
        // stays open.
        if (node.action() == Integer.MIN_VALUE) return false;
        this.answered = true;
        respond.accept(node.action());
        return true;
    }
}
