/*
 * Receives native form messages over a custom payload and answers them with custom click action
 * packets. register installs the payload codec and, on each connection init, a receiver that
 * passes messages to accept. accept runs on the client thread, resolves the form through the
 * message's UI program and opens a scene screen. If no program exists or rendering fails, the
 * client replies with a fallback tag, asking the server for ordinary controls. Every reply path
 * first checks that the listener that received the message is still the live, connected one.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;

public final class BedrockNativeForms {
    private BedrockNativeForms() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeFormPayload.TYPE, NativeFormPayload.CODEC);
        // The receiver captures the listener from that init, so replies go only to the connection
        // that delivered the form.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeFormPayload.TYPE, (payload, context) -> accept(listener, payload.message())));
    }

    static void accept(final ClientPacketListener owner, final NativeFormMessage message) {
        final var client = Minecraft.getInstance();
        // Queued on the client thread because it changes screens; the connection check is repeated
        // there since the connection may have changed in between.
        client.execute(() -> {
            if (!current(owner)) {
                return;
            }
            final var program = BedrockUiContext.program(message.context());
            if (program == null) {
                fallback(owner, message.formId());
                return;
            }
            try {
                final var resolver = new ServerFormUi(program);
                final var formObject = JsonParser.parseString(message.form()).getAsJsonObject();
                final var resolved = resolver.resolve(formObject);
                if (resolved == null) {
                    throw new IllegalArgumentException("Unsupported native form");
                }
                // Custom forms keep a state object that builds its own scene; other forms parse
                // the resolved JSON text both as a scene and as action text.
                if ("custom_form".equals(formObject.get("type").getAsString())) {
                    final var state = new BedrockCustomFormState(resolver, formObject, resolved);
                    client.setScreenAndShow(new NativeUiSceneScreen(new BedrockFormController(owner, message.formId(), state.scene(), state)));
                } else {
                    final var resolvedText = resolved.toString();
                    client.setScreenAndShow(new NativeUiSceneScreen(new BedrockFormController(
                        owner,
                        message.formId(),
                        BedrockFormScene.parse(resolvedText),
                        null,
                        BedrockActionFormText.parse(resolvedText)
                    )));
                }
            } catch (final RuntimeException error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not render native form; requesting its ordinary controls", error);
                // Any runtime failure, including a missing type field or an out-of-range action
                // index from BedrockFormScene.parse, ends in the fallback reply.
                fallback(owner, message.formId());
            }
        });
    }

    public static void clearDialog(final ClientPacketListener owner) {
        if (!current(owner)) {
            return;
        }
        final var client = Minecraft.getInstance();
        final var screen = client.gui.screen();
        // An authored scene screen clears its own dialog; a fallback screen is closed only when
        // its clearDialog returns true for this owner.
        if (screen instanceof NativeUiSceneScreen authored) {
            authored.clearDialog();
        } else if (screen instanceof BedrockFallbackFormScreen fallback && fallback.clearDialog(owner)) {
            client.setScreenAndShow(null);
        }
    }

    static void fallback(final ClientPacketListener owner, final int formId) {
        final var result = new CompoundTag();
        result.putBoolean("fallback", true);
        respond(owner, formId, result);
    }

    static boolean current(final ClientPacketListener owner) {
        final var listener = Minecraft.getInstance().getConnection();
        // True only for a non-null owner that is still the client's current connection and is
        // still connected.
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    static void respond(final ClientPacketListener owner, final int formId, final int buttonIndex) {
        if (!current(owner)) {
            return;
        }
        final var result = new CompoundTag();
        // Any negative index, such as -1, is sent as exit instead of a button id; an index of 2
        // becomes button_id 2.
        if (buttonIndex < 0) {
            result.putBoolean("exit", true);
        } else {
            result.putInt("button_id", buttonIndex);
        }
        respond(owner, formId, result);
    }

    static void respond(final ClientPacketListener owner, final int formId, final CompoundTag result) {
        if (!current(owner)) {
            return;
        }
        // Each reply is addressed to form/<formId> in the viabedrock namespace, so form 7 answers
        // to viabedrock:form/7, carrying the result tag.
        owner.send(new ServerboundCustomClickActionPacket(
            Identifier.fromNamespaceAndPath("viabedrock", "form/" + formId),
            Optional.of(result)
        ));
    }
}
