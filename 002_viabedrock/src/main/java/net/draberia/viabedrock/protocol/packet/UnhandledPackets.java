/*
 * Drops packets that get no translation. Each listed Bedrock clientbound packet is cancelled so it
 * never reaches the Java client. Each listed Java serverbound packet is cancelled before it would
 * reach the Bedrock server. The configuration-phase keep-alive is dropped through
 * registerServerboundTransition with a cancelling handler, not through cancelServerbound.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ServerboundConfigurationPackets1_21_9;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;

public final class UnhandledPackets {

    /**
     * Only adds cancellations: every listed packet is consumed without producing output in either
     * direction.
     */
    public static void register(final BedrockProtocol protocol) {
        // Clientbound
        protocol.cancelClientbound(ClientboundBedrockPackets.SET_PASSENGER_OF_BLOCK);
        protocol.cancelClientbound(ClientboundBedrockPackets.PLAY_AUDIO_CONTENT);
        protocol.cancelClientbound(ClientboundBedrockPackets.SET_HEALTH);
        protocol.cancelClientbound(ClientboundBedrockPackets.GUI_DATA_PICK_ITEM);
        protocol.cancelClientbound(ClientboundBedrockPackets.CAMERA);
        protocol.cancelClientbound(ClientboundBedrockPackets.PHOTO_TRANSFER);
        protocol.cancelClientbound(ClientboundBedrockPackets.SHOW_PROFILE);
        protocol.cancelClientbound(ClientboundBedrockPackets.LAB_TABLE);
        protocol.cancelClientbound(ClientboundBedrockPackets.EDUCATION_SETTINGS);
        protocol.cancelClientbound(ClientboundBedrockPackets.CODE_BUILDER);
        protocol.cancelClientbound(ClientboundBedrockPackets.EDU_URI_RESOURCE);
        protocol.cancelClientbound(ClientboundBedrockPackets.SCRIPT_MESSAGE);
        protocol.cancelClientbound(ClientboundBedrockPackets.LESSON_PROGRESS);
        protocol.cancelClientbound(ClientboundBedrockPackets.CURRENT_STRUCTURE_FEATURE);
        protocol.cancelClientbound(ClientboundBedrockPackets.PLAYER_VIDEO_CAPTURE);

        // Serverbound
        protocol.registerServerboundTransition(ServerboundConfigurationPackets1_21_9.KEEP_ALIVE, null, PacketWrapper::cancel);
        // Chat acknowledgements and chat session updates from the Java client are discarded rather
        // than converted.
        protocol.cancelServerbound(ServerboundPackets26_3.CHAT_ACK);
        protocol.cancelServerbound(ServerboundPackets26_3.CHAT_SESSION_UPDATE);
        protocol.cancelServerbound(ServerboundPackets26_3.CHUNK_BATCH_RECEIVED);
        protocol.cancelServerbound(ServerboundPackets26_3.COOKIE_RESPONSE);
        protocol.cancelServerbound(ServerboundPackets26_3.DEBUG_SUBSCRIPTION_REQUEST);
        // Play-state keep-alive replies from the Java client are discarded as well, so none is
        // forwarded to the Bedrock server.
        protocol.cancelServerbound(ServerboundPackets26_3.KEEP_ALIVE);
        protocol.cancelServerbound(ServerboundPackets26_3.PLAYER_LOADED);
        protocol.cancelServerbound(ServerboundPackets26_3.SET_TEST_BLOCK);
        protocol.cancelServerbound(ServerboundPackets26_3.TEST_INSTANCE_BLOCK_ACTION);
    }

    private UnhandledPackets() {
    }

}
