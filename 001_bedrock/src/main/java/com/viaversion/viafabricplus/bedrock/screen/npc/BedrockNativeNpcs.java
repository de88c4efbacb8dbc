/*
 * Registers both clientbound NPC payload types, and on every new play connection adds receivers
 * that pass editor and dialogue messages to accept with an editor flag. accept runs on the client
 * thread and ignores a listener that is not the current live connection. It either closes the
 * matching conversation or retires the old one and builds a new controller from the resolved
 * scene. The static active field is the only shared state, and a disconnect closes the
 * conversation owned by the dropped listener.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import com.viaversion.viaversion.libs.gson.JsonParser;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.NpcEditorState;

/**
 * Receives native NPC dialogue and editor payloads and tracks the single active NPC conversation.
 */
public final class BedrockNativeNpcs {
    private static BedrockNpcController active;

    private BedrockNativeNpcs() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeNpcDialoguePayload.TYPE, NativeNpcDialoguePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeNpcEditorPayload.TYPE, NativeNpcEditorPayload.CODEC);
        // Receivers are registered per connection in INIT, which captures that listener as the
        // owner of every conversation and reply it produces.
        ClientPlayConnectionEvents.INIT.register((packetListener, minecraft) ->
            ClientPlayNetworking.registerReceiver(NativeNpcEditorPayload.TYPE, (payload, context) ->
                    accept(packetListener, payload.message(), true)));
        ClientPlayConnectionEvents.INIT.register((packetListener, minecraft) ->
            ClientPlayNetworking.registerReceiver(NativeNpcDialoguePayload.TYPE, (payload, context) ->
                    accept(packetListener, payload.message(), false)));
        ClientPlayConnectionEvents.DISCONNECT.register((packetListener, minecraft) -> disconnected(packetListener));
    }

    static boolean current(final BedrockNpcController controller) {
        return active == controller;
    }

    static boolean connected(final ClientPacketListener owner) {
        // This is true only while owner is the client's current connection and its link is open. A
        // null owner always yields false.
        return Minecraft.getInstance().getConnection() == owner && owner != null && owner.getConnection().isConnected();
    }

    static void disconnected(final ClientPacketListener owner) {
        if (active != null && active.ownedBy(owner)) {
            close(active);
        }
    }

    /**
     * Does nothing unless the controller is still active, so a stale controller cannot close a
     * newer conversation.
     */
    static void close(final BedrockNpcController controller) {
        if (active != controller) {
            return;
        }
        controller.retire();
        active = null;
        closeOwnedScreen(controller);
    }

    private static void closeOwnedScreen(final BedrockNpcController controller) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Only a scene screen driven by this controller is closed; any other screen the player has
        // opened stays.
        if (controller != null && minecraft.gui.screen() instanceof NativeUiSceneScreen screen && screen.controlledBy(controller)) {
            minecraft.setScreenAndShow(null);
        }
    }

    static void accept(final ClientPacketListener owner, final NativeNpcDialogueMessage message, final boolean editor) {
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (!connected(owner)) {
                return;
            }
            // A message without inputs is a close request. It takes effect only when the same
            // connection owns the active conversation and the identifiers match.
            if (message.inputs() == null) {
                if (active == null || !active.ownedBy(owner) || !active.identifier().equals(message.responseIdentifier())) {
                    return;
                }
                close(active);
                return;
            }

            // A new scene replaces the previous conversation.
            final BedrockNpcController previous = active;
            // Retiring first and clearing active means a failure below leaves no conversation
            // active.
            if (previous != null) {
                previous.retire();
            }
            active = null;

            final BedrockNpcController next;
            try {
                final var program = BedrockUiContext.program(message.context());
                // A null program counts as an invalid scene and is rejected.
                if (program == null) {
                    throw new IllegalArgumentException("NPC dialogue belongs to another UI program");
                }
                final var resolver = new NpcDialogueUi(program);
                final var inputs = JsonParser.parseString(message.inputs()).getAsJsonObject();
                // Editor messages resolve through an editor state and keep the raw inputs as the
                // editor source. Dialogue messages carry none.
                final var scene = editor ? resolver.resolve(new NpcEditorState(inputs)) : resolver.resolveDialogue(inputs);
                next = new BedrockNpcController(owner, BedrockNpcScene.parse(message.responseIdentifier(), scene.toString(),
                        editor ? message.inputs() : null), resolver);
            } catch (RuntimeException error) {
                // Remove the previous conversation's screen and reject the invalid request.
                closeOwnedScreen(previous);
                BedrockNpcController.reject(owner, message.responseIdentifier());
                ViaFabricPlusBedrock.impl().logger().error("Invalid native NPC scene", error);
                return;
            }

            // Active is set before the screen opens, so the controller already counts as current
            // during screen setup.
            active = next;
            try {
                minecraft.setScreenAndShow(new NativeUiSceneScreen(next));
            } catch (RuntimeException error) {
                // Screen setup failed; cancel the new conversation.
                next.failed(error);
            }
        });
    }

}
