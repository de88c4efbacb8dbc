/*
 * Translates Bedrock server forms and NPC dialogues into screens the Java client can show, and
 * turns the client's answers back into Bedrock responses. Clientbound form requests are stored by
 * id in the per-connection OpenForms map. They are then sent either to a native UI channel, when
 * the resource pack storage reports a nonzero context, or to a Java dialog built by showDialog.
 * NPC dialogues become a NpcDialogueStorage session instead. Every answer arrives as a custom
 * click action, which handleClickAction routes by identifier to a form response or an NPC request.
 * The InventoryTracker non-inventory-screen flag stays set while any form or NPC session is open.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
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
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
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

    /**
     * The NPC_DIALOGUE action that opens a scene; the handler treats every other action value as a
     * close.
     */
    private static final int NPC_OPEN = 0;
    /** NPC request types: run a button's commands, run the closing commands. */
    private static final int NPC_EXECUTE_ACTION = 1;
    private static final int NPC_EXECUTE_CLOSING_COMMANDS = 2;
    /**
     * Shared by showDialog, which builds identifiers such as "viabedrock:form/7", and
     * handleClickAction, which strips it to parse the form id back.
     */
    private static final String FORM_PREFIX = "viabedrock:form/";
    /** The form cancel reason of a form the player closed. */
    private static final Byte FORM_USER_CLOSED = 0;
    /**
     * Optional wrappers, so a form response carries either the answer text or the cancel reason,
     * with the other one absent.
     */
    private static final Type<String> OPTIONAL_STRING = BedrockTypes.optional(BedrockTypes.STRING);
    private static final Type<Byte> OPTIONAL_BYTE = BedrockTypes.optional(Types.BYTE);
    /** The action type of a button that opens a link rather than running a command. */
    private static final int NPC_URL_BUTTON = 0;

    /**
     * Wires up the serverbound click handler and the three clientbound Bedrock packets. Two of
     * those are cancelled and answered with packets built here, and the close-form packet is
     * remapped to CLEAR_DIALOG.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerServerbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, null, FormPackets::handleClickAction);
        // The server closed its forms; the client clears its dialog.
        protocol.registerClientbound(ClientboundBedrockPackets.CLIENTBOUND_CLOSE_FORM, ClientboundPackets26_3.CLEAR_DIALOG, wrapper -> {
            // Every pending form is dropped, so later clicks on their identifiers find no form and
            // are ignored.
            if (wrapper.user().has(OpenForms.class)) wrapper.user().get(OpenForms.class).forms.clear();
            // The screen flag is only cleared when no NPC dialogue is open, because a session
            // still counts as an open screen.
            if (wrapper.user().get(NpcDialogueStorage.class).session() == null) wrapper.user().get(InventoryTracker.class).setNonInventoryScreenOpen(false);
        });
        // Form id and form JSON.
        protocol.registerClientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, null, wrapper -> {
            // The Bedrock packet never reaches the client as is; it is replaced by a native UI
            // message or a Java dialog.
            wrapper.cancel();
            final int formId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String form = wrapper.read(BedrockTypes.STRING);
            // OpenForms is created lazily on the first form, which is why the close and click
            // paths check for its absence.
            if (!wrapper.user().has(OpenForms.class)) wrapper.user().put(new OpenForms());
            // A form sent again under an id already pending replaces the earlier JSON.
            wrapper.user().get(OpenForms.class).forms.put(formId, form);
            wrapper.user().get(InventoryTracker.class).setNonInventoryScreenOpen(true);
            final int context = ResourcePackStorage.nativeUiContext(wrapper.user(), NativeFormMessage.CHANNEL);
            // A zero context means no native screen is available for this channel, so the Java
            // dialog is shown instead.
            if (context != 0) MultiStatePackets.reply(wrapper.user(), NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(context, formId, form));
            else showDialog(wrapper.user(), formId, form);
        });
        // NPC unique id, action (open or close), dialogue text, scene, NPC name, buttons JSON.
        protocol.registerClientbound(ClientboundBedrockPackets.NPC_DIALOGUE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final long uniqueId = wrapper.read(BedrockTypes.LONG_LE);
            final int action = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final String text = wrapper.read(BedrockTypes.STRING);
            final String scene = wrapper.read(BedrockTypes.STRING);
            final String name = wrapper.read(BedrockTypes.STRING);
            final String actions = wrapper.read(BedrockTypes.STRING);
            final NpcDialogueStorage dialogues = user.get(NpcDialogueStorage.class);
            final int context = ResourcePackStorage.nativeUiContext(user, NativeNpcDialogueMessage.CHANNEL);
            // The unique id is printed unsigned, so -1 becomes
            // "viabedrock:npc/18446744073709551615". This identifier is both the session's
            // response id and the click identifier checked in handleClickAction.
            final String identifier = "viabedrock:npc/" + Long.toUnsignedString(uniqueId);
            // A close only takes effect for the session of this same NPC; a close for any other
            // NPC, or with nothing open, is dropped.
            if (action != NPC_OPEN) {
                final NpcDialogueStorage.Session open = dialogues.session();
                if (open == null || !open.responseIdentifier().equals(identifier)) return;
                dialogues.setSession(null);
                user.get(InventoryTracker.class).setNonInventoryScreenOpen(false);
                // The native screen is told to close by a message with null inputs.
                if (context != 0) MultiStatePackets.reply(user, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(context, identifier, null));
                return;
            }
            final List<NpcDialogueStorage.Button> buttons = new ArrayList<>();
            // A blank buttons string leaves the list empty rather than failing the JSON parse.
            if (!actions.isBlank()) {
                for (final JsonElement element : JsonParser.parseString(actions).getAsJsonArray()) {
                    final JsonObject button = element.getAsJsonObject();
                    // A button counts as a link only when its type is NPC_URL_BUTTON and it has a
                    // text field. A link button with no text is stored with a null url and so is
                    // treated as a command button later.
                    final boolean url = button.has("type") && button.get("type").getAsInt() == NPC_URL_BUTTON;
                    // Each button's index is its position in the JSON array, for example 0, 1, 2.
                    // Clicks report the same index back as button_id.
                    buttons.add(new NpcDialogueStorage.Button(buttons.size(), button.has("button_name") ? button.get("button_name").getAsString() : "",
                            url && button.has("text") ? button.get("text").getAsString() : null));
                }
            }
            final Entity npc = user.get(EntityTracker.class).getEntityByUid(uniqueId);
            // An operator in creative mode gets the NPC's editor rather than its dialogue.
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            final PlayerAbilities abilities = player == null ? null : player.abilities();
            final boolean editor = abilities != null && abilities.getBooleanValue(AbilitiesIndex.OperatorCommands) && abilities.getBooleanValue(AbilitiesIndex.Instabuild);
            final int editorContext = editor ? ResourcePackStorage.nativeUiContext(user, NativeNpcDialogueMessage.EDITOR_CHANNEL) : 0;
            // Without a context for the channel in use, nothing is shown and no session is stored,
            // so later clicks for this NPC are ignored.
            if ((editor ? editorContext : context) == 0) return;
            // An NPC unknown to the entity tracker gets runtime id 0, which npcRequest then sends
            // as is.
            final NpcDialogueStorage.Session session = new NpcDialogueStorage.Session(uniqueId, npc == null ? 0L : npc.runtimeId(), scene, identifier, List.copyOf(buttons), editor);
            dialogues.setSession(session);
            user.get(InventoryTracker.class).setNonInventoryScreenOpen(true);
            if (editor) {
                final JsonObject source = new JsonObject();
                source.addProperty("response_id", identifier);
                source.addProperty("name", name);
                source.addProperty("text", text);
                // The editor receives the raw actions JSON, or an empty array when it is blank.
                source.add("actions", actions.isBlank() ? new JsonArray() : JsonParser.parseString(actions));
                MultiStatePackets.reply(user, NativeNpcDialogueMessage.EDITOR_CHANNEL, NativeNpcDialogueMessage.TYPE, new NativeNpcDialogueMessage(editorContext, identifier, source.toString()));
                return;
            }
            // Builds the dialogue screen's inputs from the session, name and text. The 0 and the
            // empty object are passed as NpcDialogueUi expects for a freshly opened scene.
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
        // The Java click packet never goes to the Bedrock server directly; only the responses
        // built below do.
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final String identifier = wrapper.read(Types.STRING);
        final ByteBuf payload = Unpooled.wrappedBuffer(wrapper.read(Types.BYTE_ARRAY_PRIMITIVE));
        // A payload whose root is not a compound is read as an empty compound. For an NPC that
        // means a close, and for a form it means a custom form answer with every value null.
        final CompoundTag result = Types.TAG.read(payload) instanceof final CompoundTag compound ? compound : new CompoundTag();
        final NpcDialogueStorage dialogues = user.get(NpcDialogueStorage.class);
        final NpcDialogueStorage.Session session = dialogues.session();
        if (identifier.startsWith(FORM_PREFIX)) {
            // The text after the prefix must be a decimal form id, as showDialog writes it.
            final int formId = Integer.parseInt(identifier.substring(FORM_PREFIX.length()));
            final OpenForms open = user.get(OpenForms.class);
            final String form = open == null ? null : open.forms.get(formId);
            // A click for a form that was already answered or cleared is ignored.
            if (form == null) return;
            final JsonObject json = JsonParser.parseString(form).getAsJsonObject();
            final String type = json.has("type") ? json.get("type").getAsString() : "";
            final String response;
            if (result.contains("fallback")) {
                // The client can't show the form natively: the Java client's own dialog shows it,
                // and the form stays open for that dialog's answer.
                showDialog(user, formId, form);
                return;
            } else if (result.contains("button_id")) {
                // A modal form answers its first button as true and its second as false.
                response = "modal".equals(type) ? Boolean.toString(result.getInt("button_id") == 0) : Integer.toString(result.getInt("button_id"));
            } else if (result.contains("exit")) {
                // A null response writes no answer text and the FORM_USER_CLOSED cancel reason.
                response = null;
            } else if (result.contains("text_values")) {
                response = textValues(result).toString();
            } else {
                // A values answer is only accepted for a custom form; for other types the form
                // stays pending.
                if (!"custom_form".equals(type)) return;
                response = customValues(json, result).toString();
            }
            // The form is only removed once an answer is decided, so the fallback and rejected
            // branches above leave it open.
            open.forms.remove(formId);
            // The screen flag is only cleared when this was the last pending form and no NPC
            // session is open.
            if (open.forms.isEmpty() && session == null) user.get(InventoryTracker.class).setNonInventoryScreenOpen(false);
            final PacketWrapper answer = PacketWrapper.create(ServerboundBedrockPackets.MODAL_FORM_RESPONSE, user);
            answer.write(BedrockTypes.UNSIGNED_VAR_INT, formId);
            answer.write(OPTIONAL_STRING, response);
            // Exactly one of the two optional fields is present: the answer text, or the cancel
            // reason when there is no answer.
            answer.write(OPTIONAL_BYTE, response == null ? FORM_USER_CLOSED : null);
            answer.sendToServer(BedrockProtocol.class);
        } else if (session != null && session.responseIdentifier().equals(identifier)) {
            // Editor changes are only forwarded when the session was opened as the editor;
            // otherwise they are silently ignored.
            if (result.contains("edit_type")) {
                // The NPC editor's own edit_type is passed through as the request type, with the
                // data and action index it reported.
                if (session.editor()) npcRequest(user, session, result.getInt("edit_type"), result.getString("data", ""), result.getInt("action_index"));
            } else if (result.contains("button_id")) {
                final int button = result.getInt("button_id");
                // A link button opens on the client; only command buttons run on the server.
                if (session.buttons().stream().anyMatch(candidate -> candidate.index() == button && candidate.url() == null)) npcRequest(user, session, NPC_EXECUTE_ACTION, "", button);
            } else {
                // Closing the editor runs none of the NPC's commands.
                if (!session.editor()) npcRequest(user, session, NPC_EXECUTE_CLOSING_COMMANDS, "", 0);
                // Any answer other than an edit or a button ends the session.
                dialogues.setSession(null);
                // The screen flag is only cleared when no form is still pending, the mirror of the
                // check in the form branch.
                if (!user.has(OpenForms.class) || user.get(OpenForms.class).forms.isEmpty()) user.get(InventoryTracker.class).setNonInventoryScreenOpen(false);
            }
        }
    }

    /**
     * Custom form values in content order: toggles as booleans, sliders as numbers, dropdown and
     * step slider choices as indices, inputs as text, display-only elements as null.
     */
    private static JsonArray customValues(final JsonObject form, final CompoundTag result) {
        // Walks the form's own content in order, so the result has one entry per element even
        // where the client sent no value for it.
        final JsonArray content = form.getAsJsonArray("content");
        final JsonArray values = new JsonArray();
        for (int index = 0; index < content.size(); index++) {
            // Values are keyed by element index as a string, for example "2" for the third
            // element, matching the keys showDialog gives its inputs.
            final Tag value = result.get(Integer.toString(index));
            final String type = content.get(index).getAsJsonObject().get("type").getAsString();
            values.add(value == null ? JsonNull.INSTANCE : switch (type) {
                case "toggle" -> new JsonPrimitive(((NumberTag) value).asByte() != 0);
                case "slider" -> new JsonPrimitive(((NumberTag) value).asFloat());
                // Dropdown and step slider choices arrive as the option id string, for example
                // "1", which showDialog set to the option's index and which is parsed back to the
                // number 1.
                case "dropdown", "step_slider" -> new JsonPrimitive(Integer.parseInt(((StringTag) value).getValue()));
                case "input" -> new JsonPrimitive(((StringTag) value).getValue());
                default -> JsonNull.INSTANCE;
            });
        }
        // The raw per-element values are finished by ServerFormUi.responseValues before being sent
        // as the response text.
        return ServerFormUi.responseValues(form, values);
    }

    /**
     * The text answers of an action form, in input order, as a custom form answers its inputs; an
     * input the player never set is null.
     */
    private static JsonArray textValues(final CompoundTag result) {
        // text_values and text_set are parallel: a nonzero byte at an index marks that text as set
        // by the player.
        final ListTag<?> texts = result.getListTag("text_values");
        final byte[] set = result.getByteArrayTag("text_set").getValue();
        final JsonArray values = new JsonArray();
        for (int index = 0; index < texts.size(); index++) {
            // An index past the end of text_set counts as unset. For example, three texts with set
            // bytes {1, 0} give [text0, null, null].
            values.add(index < set.length && set[index] != 0 ? new JsonPrimitive(((StringTag) texts.get(index)).getValue()) : JsonNull.INSTANCE);
        }
        return values;
    }

    /**
     * Shows a form as the Java client's own dialog: a modal form as a confirmation of its two
     * buttons, an action form as its buttons, a custom form as its inputs (keyed by element index,
     * as the native screen answers them) with a submit button. Each answer comes back as a click
     * on the form's identifier, which handleClickAction answers as it answers the native screen.
     */
    private static void showDialog(final UserConnection user, final int formId, final String form) {
        final JsonObject json = JsonParser.parseString(form).getAsJsonObject();
        final String type = json.has("type") ? json.get("type").getAsString() : "";
        // This identifier is the one handleClickAction strips FORM_PREFIX from to find the form
        // again.
        final String identifier = FORM_PREFIX + formId;
        final CompoundTag dialog = new CompoundTag();
        dialog.put("title", TextUtil.stringToNbt(string(json, "title")));
        final ListTag<CompoundTag> body = new ListTag<>(CompoundTag.class);
        final ListTag<CompoundTag> inputs = new ListTag<>(CompoundTag.class);
        final ListTag<CompoundTag> buttons = new ListTag<>(CompoundTag.class);
        // A string content becomes the opening body message; for a custom form, content is an
        // array and string() yields "", so nothing is added.
        if (!string(json, "content").isBlank()) body.add(message(string(json, "content")));
        if ("modal".equals(type)) {
            dialog.putString("type", "minecraft:confirmation");
            // Yes answers button_id 0 and no answers button_id 1, which handleClickAction turns
            // into "true" and "false" for a modal.
            dialog.put("yes", button(TextUtil.stringToNbt(string(json, "button1")), click(identifier, "button_id", new IntTag(0))));
            dialog.put("no", button(TextUtil.stringToNbt(string(json, "button2")), click(identifier, "button_id", new IntTag(1))));
        } else if ("custom_form".equals(type)) {
            final JsonArray content = json.getAsJsonArray("content");
            for (int index = 0; index < content.size(); index++) {
                final JsonObject element = content.get(index).getAsJsonObject();
                final CompoundTag input = new CompoundTag();
                // The key is the element's index among all content elements, display-only ones
                // included, so keys can skip numbers, for example "0" and "2" around a label.
                input.putString("key", Integer.toString(index));
                input.put("label", TextUtil.stringToNbt(string(element, "text")));
                switch (string(element, "type")) {
                    case "toggle" -> {
                        input.putString("type", "minecraft:boolean");
                        input.putBoolean("initial", element.has("default") && element.get("default").getAsBoolean());
                    }
                    case "slider" -> {
                        input.putString("type", "minecraft:number_range");
                        input.putFloat("start", element.get("min").getAsFloat());
                        input.putFloat("end", element.get("max").getAsFloat());
                        if (element.has("step")) input.putFloat("step", element.get("step").getAsFloat());
                        if (element.has("default")) input.putFloat("initial", element.get("default").getAsFloat());
                    }
                    case "dropdown", "step_slider" -> {
                        input.putString("type", "minecraft:single_option");
                        final JsonArray choices = element.getAsJsonArray("dropdown".equals(string(element, "type")) ? "options" : "steps");
                        final ListTag<CompoundTag> options = new ListTag<>(CompoundTag.class);
                        for (int option = 0; option < choices.size(); option++) {
                            final CompoundTag entry = new CompoundTag();
                            entry.putString("id", Integer.toString(option));
                            entry.put("display", TextUtil.stringToNbt(choices.get(option).getAsString()));
                            // With no default, the first option starts selected; option ids are
                            // plain indices such as "0", "1", "2".
                            entry.putBoolean("initial", option == (element.has("default") ? element.get("default").getAsInt() : 0));
                            options.add(entry);
                        }
                        input.put("options", options);
                    }
                    case "input" -> {
                        input.putString("type", "minecraft:text");
                        input.putString("initial", string(element, "default"));
                        // Text inputs are capped at 100 characters in the dialog.
                        input.putInt("max_length", 100);
                    }
                    default -> {
                        // Labels and headers are read as the dialog's text; dividers show nothing.
                        if (!string(element, "text").isBlank()) body.add(message(string(element, "text")));
                        // Skips adding the input, so a display-only element gets a body line
                        // instead of an input field.
                        continue;
                    }
                }
                inputs.add(input);
            }
            final CompoundTag submit = new CompoundTag();
            // A dynamic custom action sends the dialog's input values keyed by their keys under
            // the form identifier, and handleClickAction reads them through customValues.
            submit.putString("type", "minecraft:dynamic/custom");
            submit.putString("id", identifier);
            buttons.add(button(translatable("gui.done"), submit));
        } else {
            // An action form lacking "elements" shows only its body and the cancel action.
            final JsonArray elements = json.has("elements") ? json.getAsJsonArray("elements") : new JsonArray();
            for (final JsonElement entry : elements) {
                final JsonObject element = entry.getAsJsonObject();
                if ("button".equals(string(element, "type"))) {
                    // The button id is the number of buttons added so far, so other elements do
                    // not count. For example, elements [label, button, button] give button ids 0
                    // and 1.
                    buttons.add(button(TextUtil.stringToNbt(string(element, "text")), click(identifier, "button_id", new IntTag(buttons.size()))));
                } else if (!string(element, "text").isBlank()) {
                    body.add(message(string(element, "text")));
                }
            }
        }
        dialog.put("body", body);
        // Non-modal forms always get a cancel action that sends {exit: 1}, which handleClickAction
        // answers as a player close.
        if (!"modal".equals(type)) {
            final CompoundTag exit = button(translatable("gui.cancel"), click(identifier, "exit", new ByteTag((byte) 1)));
            // With no buttons, a notice dialog uses the cancel action as its only action.
            // Otherwise a multi_action dialog lists the buttons, with cancel as the exit action.
            dialog.putString("type", buttons.isEmpty() ? "minecraft:notice" : "minecraft:multi_action");
            if (buttons.isEmpty()) dialog.put("action", exit);
            else {
                dialog.put("actions", buttons);
                dialog.put("exit_action", exit);
            }
            if (!inputs.isEmpty()) dialog.put("inputs", inputs);
        }
        final PacketWrapper show = PacketWrapper.create(ClientboundPackets26_3.SHOW_DIALOG, user);
        // 0: the dialog itself follows, not a registry entry.
        show.write(Types.VAR_INT, 0);
        show.write(Types.TAG, dialog);
        show.send(BedrockProtocol.class);
    }

    /**
     * A plain text body entry for the dialog, with the text converted to NBT by TextUtil.
     */
    private static CompoundTag message(final String text) {
        final CompoundTag message = new CompoundTag();
        message.putString("type", "minecraft:plain_message");
        message.put("contents", TextUtil.stringToNbt(text));
        return message;
    }

    /**
     * Pairs a label component with the click action run when the button is pressed.
     */
    private static CompoundTag button(final Tag label, final CompoundTag action) {
        final CompoundTag button = new CompoundTag();
        button.put("label", label);
        button.put("action", action);
        return button;
    }

    /**
     * Builds a custom click action carrying a one-entry payload, for example {button_id: 2}. The
     * client sends it back under the given identifier, and handleClickAction routes it by that
     * identifier.
     */
    private static CompoundTag click(final String identifier, final String key, final Tag value) {
        final CompoundTag payload = new CompoundTag();
        payload.put(key, value);
        final CompoundTag action = new CompoundTag();
        action.putString("type", "minecraft:custom");
        action.putString("id", identifier);
        action.put("payload", payload);
        return action;
    }

    /**
     * A translated text component, used for the client's own "gui.done" and "gui.cancel" labels.
     */
    private static CompoundTag translatable(final String key) {
        final CompoundTag text = new CompoundTag();
        text.putString("translate", key);
        return text;
    }

    /**
     * Missing keys and values that are objects, arrays or JSON null all read as "", so callers can
     * test with isBlank instead of checking for null.
     */
    private static String string(final JsonObject json, final String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    /**
     * NPC runtime id, request type, data, action index, scene.
     */
    private static void npcRequest(final UserConnection user, final NpcDialogueStorage.Session session, final int type, final String data, final int actionIndex) {
        // The request type and action index are each written as one byte, so values above 127
        // wrap, for example 200 becomes -56. The scene comes from the session set when the
        // dialogue opened.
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
        /**
         * Keyed by the Bedrock form id; an entry is added by MODAL_FORM_REQUEST and removed by an
         * accepted answer, or cleared all at once by the close-form packet.
         */
        private final Map<Integer, String> forms = new HashMap<>();
    }

    private FormPackets() {
    }

}
