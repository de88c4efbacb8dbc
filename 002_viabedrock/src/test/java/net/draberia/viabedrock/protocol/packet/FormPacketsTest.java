/*
 * Tests how Bedrock form and NPC dialogue packets pass through the protocol. The constructor puts
 * the connection in PLAY, marks the UI pack as loaded and registers the native channels. Each test
 * then feeds a clientbound Bedrock packet, answers it with a Java custom click action and reads
 * the Bedrock reply the protocol sends serverbound. form() writes the request and clickAction()
 * encodes the Java click. The inherited helpers next, nextServerbound and payload read what came
 * out, so every test relies on the shared setup done here.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ProtocolConnectionTest;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FormPacketsTest extends ProtocolConnectionTest {

    /**
     * Every test starts from this state: the Bedrock protocol added, the PLAY state, and a UI
     * context token stored in the resource pack storage, which is then marked as loaded on the
     * Java client.
     */
    FormPacketsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        final ResourcePackStorage packs = this.user.get(ResourcePackStorage.class);
        // The same token is stored here and echoed in the confirmation below, so the two always
        // match.
        final String token = NativeUiContext.token("test");
        packs.setUiContextToken(token);
        packs.setLoadedOnJavaClient();
        // Registers the form, NPC dialogue and NPC editor channels the way the register payload
        // carries them: the channel names joined by NUL bytes and encoded as UTF-8.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            b.writeBytes(String.join("\0", NativeFormMessage.CHANNEL, NativeNpcDialogueMessage.CHANNEL, NativeNpcDialogueMessage.EDITOR_CHANNEL).getBytes(StandardCharsets.UTF_8));
        });
        // Confirms the UI context with the token created above.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeUiContext.CHANNEL);
            NativeUiContext.Confirmation.TYPE.write(b, new NativeUiContext.Confirmation(3, token));
        });
    }

    @Test
    void modalFormFallbackIsAJavaDialogWhoseClickAnswersTheButton() {
        this.form(5, "{\"type\":\"modal\",\"title\":\"Travel\",\"content\":\"Go?\",\"button1\":\"Yes\",\"button2\":\"No\"}");
        // Discards the clientbound packets the form request produced, so the dialog read below is
        // the one the fallback click opened.
        this.drainClientbound();
        final CompoundTag fallback = new CompoundTag();
        fallback.putBoolean("fallback", true);
        this.clickAction("viabedrock:form/5", fallback);
        assertNull(this.user.pollServerbound()); // Still open

        final ByteBuf shown = this.next(ClientboundPackets26_3.SHOW_DIALOG);
        assertEquals(0, Types.VAR_INT.readPrimitive(shown)); // The dialog itself
        final CompoundTag dialog = (CompoundTag) Types.TAG.read(shown);
        assertEquals("minecraft:confirmation", dialog.getString("type"));
        final CompoundTag yes = dialog.getCompoundTag("yes").getCompoundTag("action");
        // Replays the yes button's own action id and payload, as the Java client would when the
        // button is clicked.
        this.clickAction(yes.getString("id"), yes.getCompoundTag("payload"));

        // Expected reply: form id 5, a true flag, then the response text "true" for the first
        // modal button.
        final ByteBuf response = this.nextServerbound(ServerboundBedrockPackets.MODAL_FORM_RESPONSE);
        assertEquals(5, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        assertTrue(response.readBoolean());
        assertEquals("true", BedrockTypes.STRING.read(response));
        // After the answer, the tracker no longer reports a non-inventory screen.
        assertFalse(this.user.get(InventoryTracker.class).isNonInventoryScreenOpen());
    }

    @Test
    void textValuesAnswerTheForm() {
        this.form(8, "{\"type\":\"form\",\"title\":\"\",\"content\":\"\",\"elements\":[{\"type\":\"button\",\"text\":\"Go\"}]}");
        final CompoundTag result = new CompoundTag();
        result.put("text_values", new ListTag<>(List.of(new StringTag("Alex"), new StringTag(""))));
        result.put("text_set", new ByteArrayTag(new byte[]{1, 0}));
        this.clickAction("viabedrock:form/8", result);

        final ByteBuf response = this.nextServerbound(ServerboundBedrockPackets.MODAL_FORM_RESPONSE);
        assertEquals(8, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        assertTrue(response.readBoolean());
        assertEquals("[\"Alex\",null]", BedrockTypes.STRING.read(response));
        assertFalse(this.user.get(InventoryTracker.class).isNonInventoryScreenOpen());
    }

    @Test
    void operatorInCreativeGetsTheNpcEditorAndItsEditIsSent() {
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID());
        this.user.get(EntityTracker.class).setClientPlayer(player);
        final EnumMap<SerializedAbilitiesData_SerializedAbilitiesLayer, PlayerAbilities.AbilitiesLayer> layers = new EnumMap<>(SerializedAbilitiesData_SerializedAbilitiesLayer.class);
        layers.put(SerializedAbilitiesData_SerializedAbilitiesLayer.Base, new PlayerAbilities.AbilitiesLayer(EnumSet.of(AbilitiesIndex.OperatorCommands, AbilitiesIndex.Instabuild),
                EnumSet.of(AbilitiesIndex.OperatorCommands, AbilitiesIndex.Instabuild), 0.1F, 0.05F, 1F));
        // The abilities arrive through the regular UPDATE_ABILITIES packet, so the protocol reads
        // the player's rights as it would in a live session.
        this.clientbound(ClientboundBedrockPackets.UPDATE_ABILITIES, b -> BedrockTypes.ABILITIES.write(b, new PlayerAbilities(5L, (byte) 2, (byte) 1, layers)));
        this.clientbound(ClientboundBedrockPackets.NPC_DIALOGUE, b -> {
            // Fields in wire order: actor id 12 as little-endian long, the action, three strings,
            // then the buttons as a JSON array.
            b.writeLongLE(12L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Open
            BedrockTypes.STRING.write(b, "Hello");
            BedrockTypes.STRING.write(b, "intro");
            BedrockTypes.STRING.write(b, "Guide");
            BedrockTypes.STRING.write(b, "[{\"button_name\":\"Bye\",\"text\":\"say bye\",\"type\":1}]");
        });
        final NativeNpcDialogueMessage editor = NativeNpcDialogueMessage.TYPE.read(this.payload(NativeNpcDialogueMessage.EDITOR_CHANNEL));
        // The response id embeds the actor id 12 from the packet, and the click below reuses it.
        assertEquals("viabedrock:npc/12", editor.responseIdentifier());
        assertTrue(editor.inputs().contains("\"button_name\":\"Bye\""));

        final CompoundTag edit = new CompoundTag();
        edit.putInt("edit_type", 3); // Set name
        edit.putString("data", "Alex");
        edit.putInt("action_index", 0);
        this.clickAction("viabedrock:npc/12", edit);
        final ByteBuf request = this.nextServerbound(ServerboundBedrockPackets.NPC_REQUEST);
        // Skips the leading unsigned var long, which this test does not check, to reach the
        // request type byte 3 and the name.
        BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(request);
        assertEquals(3, request.readByte());
        assertEquals("Alex", BedrockTypes.STRING.read(request));
    }

    /**
     * Sends a Bedrock MODAL_FORM_REQUEST: the form id as an unsigned VarInt, then the form JSON as
     * a Bedrock string.
     */
    private void form(final int id, final String json) {
        this.clientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, id);
            BedrockTypes.STRING.write(b, json);
        });
    }

    /**
     * A Java custom click action: identifier, then the length-prefixed NBT payload.
     */
    private void clickAction(final String identifier, final CompoundTag payload) {
        // The NBT is first encoded into its own buffer so that its bytes can be written as one
        // length-prefixed byte array.
        final ByteBuf tag = Unpooled.buffer();
        Types.TAG.write(tag, payload);
        this.serverbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, b -> {
            Types.STRING.write(b, identifier);
            Types.BYTE_ARRAY_PRIMITIVE.write(b, ByteBufUtil.getBytes(tag));
        });
    }

    /**
     * Polls until the clientbound queue is empty and throws the packets away.
     */
    private void drainClientbound() {
        while (this.user.pollClientbound() != null) {
        }
    }

}
