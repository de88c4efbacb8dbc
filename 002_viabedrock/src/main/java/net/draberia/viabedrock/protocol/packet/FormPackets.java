package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Server forms and NPC dialogues, handed to the client's native screens with the UI context they
 * resolve against.
 */
public final class FormPackets {

    private static final int NPC_OPEN = 0;
    /** The action type of a button that opens a link rather than running a command. */
    private static final int NPC_URL_BUTTON = 0;

    public static void register(final BedrockProtocol protocol) {
        // Form id and form JSON.
        protocol.registerClientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, null, wrapper -> {
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            final int context = ResourcePackStorage.nativeUiContext(wrapper.user(), NativeFormMessage.CHANNEL);
            if (context != 0) send(wrapper.user(), NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(context, formId, form));
        });
        // NPC unique id, action (open or close), dialogue text, scene, NPC name, buttons JSON.
        protocol.registerClientbound(ClientboundBedrockPackets.NPC_DIALOGUE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final long uniqueId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final int action = wrapper.read(BedrockTypes.VAR_INT);
            final String text = wrapper.read(BedrockTypes.STRING);
            final String scene = wrapper.read(BedrockTypes.STRING);
            final String name = wrapper.read(BedrockTypes.STRING);
            final String actions = wrapper.read(BedrockTypes.STRING);
            final NpcDialogueStorage dialogues = user.get(NpcDialogueStorage.class);
            final int context = ResourcePackStorage.nativeUiContext(user, NativeNpcDialogueMessage.CHANNEL);
            final String identifier = "viabedrock:npc/" + Long.toUnsignedString(uniqueId);
            if (action != NPC_OPEN) {
                final NpcDialogueStorage.Session open = dialogues.session();
                if (open == null || !open.responseIdentifier().equals(identifier)) return;
                dialogues.setSession(null);
                if (context != 0) send(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, identifier, null));
                return;
            }
            final List<NpcDialogueStorage.Button> buttons = new ArrayList<>();
            if (!actions.isBlank()) {
                for (final JsonElement element : JsonParser.parseString(actions).getAsJsonArray()) {
                    final JsonObject button = element.getAsJsonObject();
                    final boolean url = button.has("type") && button.get("type").getAsInt() == NPC_URL_BUTTON;
                    buttons.add(new NpcDialogueStorage.Button(buttons.size(), button.has("button_name") ? button.get("button_name").getAsString() : "",
                            url && button.has("text") ? button.get("text").getAsString() : null));
                }
            }
            final Entity npc = user.get(EntityTracker.class).getEntityByUid(uniqueId);
            final NpcDialogueStorage.Session session = new NpcDialogueStorage.Session(uniqueId, npc == null ? 0L : npc.runtimeId(), scene, identifier, List.copyOf(buttons), false);
            dialogues.setSession(session);
            if (context == 0) return;
            final String inputs = NpcDialogueUi.dialogueInputs(session, name, text, 0, new JsonObject()).toString();
            send(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, identifier, inputs));
        });
    }

    private static <T> void send(final UserConnection user, final String channel, final Type<T> type, final T value) {
        if (!user.get(ChannelStorage.class).hasChannel(channel)) return;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, channel);
        packet.write(type, value);
        packet.send(BedrockProtocol.class);
    }

    private FormPackets() {
    }

}
