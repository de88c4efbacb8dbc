/*
 * Drives one NPC conversation on a native UI screen in one of two modes, chosen by whether the
 * scene carries an editor source. Plain dialogue hands button and link activation to
 * BedrockNpcConversation, which replies with a button_id or an exit flag. Editor mode keeps an
 * NpcEditorState and turns control activations, text edits and cancels into edit updates sent as
 * custom click action packets. It also re-resolves the scene on refresh. Each action first checks
 * current(): the conversation must be live, this controller must be the active one, and its
 * connection must be open.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.mojang.blaze3d.Blaze3D;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.NpcEditorState;

final class BedrockNpcController implements NativeUiController, NativeUiController.Inputs {
    private final ClientPacketListener owner;
    private final BedrockNpcConversation conversation;
    private final NpcEditorState editor;
    private final NpcDialogueUi resolver;
    private BedrockNpcScene editorScene;
    /**
     * An identity set of the interactive nodes in the current editor scene. activate accepts only
     * these exact instances, so nodes from a scene replaced by refresh are ignored.
     */
    private final Set<NativeUiScene.Node> editorControls = Collections.newSetFromMap(new IdentityHashMap<>());

    BedrockNpcController(final ClientPacketListener owner, final BedrockNpcScene scene, final NpcDialogueUi resolver) {
        this.owner = owner;
        this.conversation = new BedrockNpcConversation(scene);
        if (scene.editorSource() == null) {
            this.editor = null;
            this.resolver = null;
        } else {
            final var source = JsonParser.parseString(scene.editorSource()).getAsJsonObject();
            // A mismatched response_id throws here, inside accept's try block, so the message is
            // rejected.
            if (!scene.identifier().equals(source.get("response_id").getAsString())) {
                throw new IllegalArgumentException("NPC editor identity does not match its scene");
            }
            this.editor = new NpcEditorState(source);
            this.resolver = resolver;
            this.editorScene = scene;
            this.collectEditorControls(scene.root());
        }
    }

    String identifier() {
        return this.conversation.scene().identifier();
    }

    void retire() {
        this.conversation.retire();
    }

    boolean ownedBy(final ClientPacketListener owner) {
        return this.owner == owner;
    }

    @Override
    public String title() {
        // In editor mode the title and root come from editorScene, which refresh replaces;
        // dialogue uses the fixed conversation scene.
        return this.editor == null ? this.conversation.scene().title() : this.editorScene.title();
    }

    @Override
    public NativeUiScene.Node root() {
        return this.editor == null ? this.conversation.scene().root() : this.editorScene.root();
    }

    @Override
    public void validateVisibleControls() {
        NativeUiScene.validateVisibleControls(this.root(), BedrockNpcScene.RENDERERS);
    }

    @Override
    public void validateResponseControls(final List<NativeUiScene.Node> controls) {
        for (final NativeUiScene.Node node : controls) {
            // Every response control needs an action or a url. Command and input controls are
            // allowed only in editor mode.
            if (!node.properties().has("action") && !node.properties().has("url") && (this.editor == null || (!node.properties().has("command") && !node.properties().has("input")))) {
                throw new IllegalArgumentException("Unsupported native NPC interaction");
            }
        }
    }

    @Override
    public boolean current() {
        return this.conversation.current() && BedrockNativeNpcs.current(this) && BedrockNativeNpcs.connected(this.owner);
    }

    @Override
    public NativeUiController.Activation activate(final NativeUiScene.Node node) {
        if (!this.current()) {
            return NativeUiController.Activation.STAY;
        }
        if (this.editor != null) {
            if (!this.editorControls.contains(node) || !node.properties().has("command")) {
                return NativeUiController.Activation.STAY;
            }
            // A selection, when present, must be an exact integer or intValueExact throws. A
            // missing selection passes -1.
            this.editor.activate(node.string("command", ""), node.properties().has("selection")
                    ? node.properties().get("selection").getAsBigDecimal().intValueExact() : -1);
            this.sendEditorUpdates();
            // Once the editor reports closed, the conversation is cancelled through respond and
            // the screen closes.
            if (this.editor.closed()) {
                this.conversation.cancel(this::respond);
                return NativeUiController.Activation.CLOSE;
            }
            return NativeUiController.Activation.STAY;
        }
        return this.conversation.activate(node, this::respond, Blaze3D::openUri)
                ? NativeUiController.Activation.CLOSE : NativeUiController.Activation.STAY;
    }

    @Override
    public void cancel() {
        if (!this.current()) {
            return;
        }
        if (this.editor != null) {
            // Cancels repeatedly until the editor reports closed, then sends all queued updates in
            // one pass before the conversation's own cancel reply.
            while (!this.editor.closed()) {
                this.editor.cancel();
            }
            this.sendEditorUpdates();
        }
        this.conversation.cancel(this::respond);
    }

    @Override
    public NativeUiController.Activation dismiss() {
        if (this.editor == null) {
            // Dialogue uses the interface's default dismiss. In the editor, dismiss undoes one
            // cancel step and closes the screen only when that closes the editor.
            return NativeUiController.super.dismiss();
        }
        if (!this.current()) {
            return NativeUiController.Activation.STAY;
        }
        this.editor.cancel();
        this.sendEditorUpdates();
        if (this.editor.closed()) {
            this.conversation.cancel(this::respond);
            return NativeUiController.Activation.CLOSE;
        }
        return NativeUiController.Activation.STAY;
    }

    @Override
    public void refresh() {
        if (this.editor != null && !this.editor.closed()) {
            // Rebuilds the scene from the current editor state; a parse or identity mismatch
            // throws out of refresh.
            this.editorScene = BedrockNpcScene.parse(this.identifier(),
                    this.resolver.resolve(this.editor).toString(), this.editorScene.editorSource());
            this.editorControls.clear();
            this.collectEditorControls(this.editorScene.root());
        }
    }

    @Override
    public NativeUiController.Inputs inputs() {
        // Returns an inputs view only for editors; the Inputs methods below assume editor and
        // resolver are non-null.
        return this.editor == null ? null : this;
    }

    @Override
    public int maxLength(int index) {
        return this.editor.maxLength(index);
    }

    @Override
    public String text(int index) {
        return this.editor.text(index);
    }

    @Override
    public String placeholder(int index) {
        return this.resolver.placeholder(this.editor, index);
    }

    @Override
    public boolean isSlider(int index) {
        // NPC editor inputs are all text fields, so the slider methods report false or throw.
        return false;
    }

    @Override
    public void slide(int index, double value) {
        throw new IllegalArgumentException("NPC editor has no slider input");
    }

    @Override
    public void adjust(int index, int delta) {
        throw new IllegalArgumentException("NPC editor has no slider input");
    }

    @Override
    public boolean setText(final int index, final String text) {
        if (!this.current()) {
            return false;
        }
        final boolean changed = this.editor.setText(index, text);
        this.sendEditorUpdates();
        return changed;
    }

    private void collectEditorControls(final NativeUiScene.Node node) {
        if (node.interactive()) {
            this.editorControls.add(node);
        }
        node.children().forEach(this::collectEditorControls);
    }

    private void sendEditorUpdates() {
        // When this controller is no longer active or the connection is gone, nothing is drained
        // and the updates stay in the editor state.
        if (!BedrockNativeNpcs.current(this) || !BedrockNativeNpcs.connected(this.owner)) {
            return;
        }
        for (final var update : this.editor.drainUpdates()) {
            final var response = new CompoundTag();
            // Each drained update becomes one packet under the scene identifier, carrying its type
            // value, data and action index.
            response.putInt("edit_type", update.type().getValue());
            response.putString("data", update.data());
            response.putInt("action_index", update.actionIndex());
            this.owner.send(new ServerboundCustomClickActionPacket(
                    Identifier.parse(this.identifier()), Optional.of(response)));
        }
    }

    private void respond(final int action) {
        if (!BedrockNativeNpcs.current(this) || !BedrockNativeNpcs.connected(this.owner)) {
            return;
        }
        respond(this.owner, Identifier.parse(this.identifier()), action);
    }

    static void reject(final ClientPacketListener owner, final String identifier) {
        // Called when no controller could be built. An identifier that fails to parse is dropped
        // without a reply.
        final var id = Identifier.tryParse(identifier);
        if (id != null && BedrockNativeNpcs.connected(owner)) {
            respond(owner, id, -1);
        }
    }

    private static void respond(final ClientPacketListener owner, final Identifier identifier, final int action) {
        final var response = new CompoundTag();
        // A negative action sends exit true; for example, reject's -1 ends the dialogue. Any other
        // value is sent as button_id.
        if (action < 0) {
            response.putBoolean("exit", true);
        } else {
            response.putInt("button_id", action);
        }
        owner.send(new ServerboundCustomClickActionPacket(identifier, Optional.of(response)));
    }

    @Override
    public void failed(final RuntimeException error) {
        if (!this.current()) {
            return;
        }
        ViaFabricPlusBedrock.impl().logger().error("Native NPC scene could not be rendered", error);
        // Cancelling before close sends the ending reply while this controller is still current;
        // close then removes its screen.
        this.cancel();
        BedrockNativeNpcs.close(this);
    }
}
