package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Server forms and NPC dialogues, handed to the client's native screens with the UI context they
 * resolve against.
 */
public final class FormPackets {

    private static final int NPC_OPEN = 0;
    /** NPC request types: run a button's commands, run the closing commands. */
    private static final int NPC_EXECUTE_ACTION = 1;
    private static final int NPC_EXECUTE_CLOSING_COMMANDS = 2;
    private static final String FORM_PREFIX = "viabedrock:form/";
    /** The form cancel reason of a form the player closed. */
    private static final Byte FORM_USER_CLOSED = 0;
    private static final Type<String> OPTIONAL_STRING = BedrockTypes.optional(BedrockTypes.STRING);
    private static final Type<Byte> OPTIONAL_BYTE = BedrockTypes.optional(Types.BYTE);
    /** The action type of a button that opens a link rather than running a command. */
    private static final int NPC_URL_BUTTON = 0;

    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, null, FormPackets::handleClickAction);
        // The server closed its forms; the client clears its dialog.
        protocol.registerClientbound(ClientboundBedrockPackets.CLIENTBOUND_CLOSE_FORM, ClientboundPackets26_3.CLEAR_DIALOG, wrapper -> {
            if (wrapper.user().has(OpenForms.class)) wrapper.user().get(OpenForms.class).forms.clear();
            if (wrapper.user().get(NpcDialogueStorage.class).session() == null) wrapper.user().get(InventoryTracker.class).setNonInventoryScreenOpen(false);
        });
        // Form id and form JSON.
        protocol.registerClientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, null, wrapper -> {
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            if (!wrapper.user().has(OpenForms.class)) wrapper.user().put(new OpenForms());
            wrapper.user().get(OpenForms.class).forms.put(formId, form);
            wrapper.user().get(InventoryTracker.class).setNonInventoryScreenOpen(true);
            final int context = ResourcePackStorage.nativeUiContext(wrapper.user(), NativeFormMessage.CHANNEL);
            if (context != 0) MultiStatePackets.reply(wrapper.user(), NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(context, formId, form));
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
                user.get(InventoryTracker.class).setNonInventoryScreenOpen(false);
                if (context != 0) MultiStatePackets.reply(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, identifier, null));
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
            user.get(InventoryTracker.class).setNonInventoryScreenOpen(true);
            if (context == 0) return;
            final String inputs = NpcDialogueUi.dialogueInputs(session, name, text, 0, new JsonObject()).toString();
            MultiStatePackets.reply(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, identifier, inputs));
        });
    }

    /**
     * The client's answer to a form ("viabedrock:form/<id>") or to the open NPC scene: a button
     * ({button_id}), a close ({exit}), custom form values by element index, or an NPC editor
     * change ({edit_type, data, action_index}). The NBT payload is length-prefixed.
     */
    private static void handleClickAction(final PacketWrapper wrapper) {
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final String identifier = wrapper.read(Types.STRING);
        final ByteBuf payload = Unpooled.wrappedBuffer(wrapper.read(Types.BYTE_ARRAY_PRIMITIVE));
        final CompoundTag result = Types.TAG.read(payload) instanceof final CompoundTag compound ? compound : new CompoundTag();
        final NpcDialogueStorage dialogues = user.get(NpcDialogueStorage.class);
        final NpcDialogueStorage.Session session = dialogues.session();
        if (identifier.startsWith(FORM_PREFIX)) {
            final int formId = Integer.parseInt(identifier.substring(FORM_PREFIX.length()));
            final OpenForms open = user.get(OpenForms.class);
            final String form = open == null ? null : open.forms.get(formId);
            if (form == null) return;
            final String response;
            if (result.contains("button_id")) {
                response = Integer.toString(result.getInt("button_id"));
            } else if (result.contains("exit")) {
                response = null;
            } else {
                final JsonObject custom = JsonParser.parseString(form).getAsJsonObject();
                if (!"custom_form".equals(custom.has("type") ? custom.get("type").getAsString() : null)) return;
                response = customValues(custom, result).toString();
            }
            open.forms.remove(formId);
            if (open.forms.isEmpty() && session == null) user.get(InventoryTracker.class).setNonInventoryScreenOpen(false);
            final PacketWrapper answer = PacketWrapper.create(ServerboundBedrockPackets.MODAL_FORM_RESPONSE, user);
            answer.write(BedrockTypes.UNSIGNED_VAR_INT, formId);
            answer.write(OPTIONAL_STRING, response);
            answer.write(OPTIONAL_BYTE, response == null ? FORM_USER_CLOSED : null);
            answer.sendToServer(BedrockProtocol.class);
        } else if (session != null && session.responseIdentifier().equals(identifier)) {
            if (result.contains("edit_type")) {
                npcRequest(user, session, result.getInt("edit_type"), result.getString("data", ""), result.getInt("action_index"));
            } else if (result.contains("button_id")) {
                final int button = result.getInt("button_id");
                // A link button opens on the client; only command buttons run on the server.
                if (session.buttons().stream().anyMatch(candidate -> candidate.index() == button && candidate.url() == null)) npcRequest(user, session, NPC_EXECUTE_ACTION, "", button);
            } else {
                npcRequest(user, session, NPC_EXECUTE_CLOSING_COMMANDS, "", 0);
                dialogues.setSession(null);
                if (!user.has(OpenForms.class) || user.get(OpenForms.class).forms.isEmpty()) user.get(InventoryTracker.class).setNonInventoryScreenOpen(false);
            }
        }
    }

    /**
     * Custom form values in content order: toggles as booleans, sliders as numbers, dropdown and
     * step slider choices as indices, inputs as text, display-only elements as null.
     */
    private static JsonArray customValues(final JsonObject form, final CompoundTag result) {
        final JsonArray content = form.getAsJsonArray("content");
        final JsonArray values = new JsonArray();
        for (int index = 0; index < content.size(); index++) {
            final Tag value = result.get(Integer.toString(index));
            final String type = content.get(index).getAsJsonObject().get("type").getAsString();
            values.add(value == null ? JsonNull.INSTANCE : switch (type) {
                case "toggle" -> new JsonPrimitive(((NumberTag) value).asByte() != 0);
                case "slider" -> new JsonPrimitive(((NumberTag) value).asFloat());
                case "dropdown", "step_slider" -> new JsonPrimitive(Integer.parseInt(((StringTag) value).getValue()));
                case "input" -> new JsonPrimitive(((StringTag) value).getValue());
                default -> JsonNull.INSTANCE;
            });
        }
        return ServerFormUi.responseValues(form, values);
    }

    /**
     * NPC runtime id, request type, data, action index, scene.
     */
    private static void npcRequest(final UserConnection user, final NpcDialogueStorage.Session session, final int type, final String data, final int actionIndex) {
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.NPC_REQUEST, user);
        request.write(BedrockTypes.UNSIGNED_VAR_LONG, session.runtimeId());
        request.write(Types.BYTE, (byte) type);
        request.write(BedrockTypes.STRING, data);
        request.write(Types.BYTE, (byte) actionIndex);
        request.write(BedrockTypes.STRING, session.scene());
        request.sendToServer(BedrockProtocol.class);
    }

    /**
     * The forms the server opened that are still unanswered, by form id, with their JSON.
     */
    static final class OpenForms implements StorableObject {
        private final Map<Integer, String> forms = new HashMap<>();
    }

    private FormPackets() {
    }

}
