/*
 * Holds one connection's player input state: standard and raw input, pressed and released edges
 * between reads, a pending item use prediction, the mining flag and input permissions. Standard
 * input drives raw input until a separate raw input is recorded, and withdrawRawInput hands
 * control back. takeButtonEvents reports the current jump and sneak state plus edges collected
 * since the previous call, then clears those edges. sendSnapshot pushes a channel registration,
 * the permissions and any vehicle snapshot once the player has joined and the permissions channel
 * is registered.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerMiningInput;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;

public final class PlayerInputStorage extends StoredObject {
    private PlayerInputPermissions permissions = PlayerInputPermissions.NONE;
    private boolean joined;
    /**
     * True once raw input is reported separately; standard input then no longer updates raw input.
     */
    private boolean separateRawInput;
    private PlayerInput standardInput = PlayerInput.NONE;
    private PlayerInput rawInput = PlayerInput.NONE;
    /**
     * Bits that turned on since the last takeButtonEvents; released holds bits that turned off.
     */
    private int pressed;
    private int released;
    private ItemUsePrediction itemUsePrediction;
    /**
     * Starts true and only changes while block breaking is server-authoritative.
     */
    private boolean mining = true;

    public PlayerInputStorage(final UserConnection user) {
        super(user);
    }

    public void recordItemUsePrediction(final ItemUsePrediction prediction) {
        this.itemUsePrediction = prediction;
    }

    public ItemUsePrediction takeItemUsePrediction(final int serverSequence) {
        final ItemUsePrediction prediction = this.itemUsePrediction;
        this.itemUsePrediction = null;
        // The prediction is consumed even on a sequence mismatch, so a stale one cannot match a
        // later server sequence.
        return prediction != null && prediction.sequence() == serverSequence ? prediction : null;
    }

    public void clearItemUsePrediction() {
        this.itemUsePrediction = null;
    }

    public PlayerInputPermissions permissions() {
        return this.permissions;
    }

    public void setPermissions(final PlayerInputPermissions permissions) {
        this.permissions = permissions;
    }

    public PlayerInput rawInput() {
        return this.rawInput;
    }

    public void recordStandardInput(final PlayerInput input) {
        this.standardInput = input;
        if (!this.separateRawInput) {
            this.updateRawInput(input);
        }
    }

    /** Separately reported raw input takes over from the standard input. */
    public void recordRawInput(final PlayerInput input) {
        this.separateRawInput = true;
        this.updateRawInput(input);
    }

    /** Returns raw input tracking to the standard input. */
    public void withdrawRawInput() {
        if (this.separateRawInput) {
            this.separateRawInput = false;
            // Raw input snaps back to the standard input and pending edges are dropped, since they
            // came from the separate stream.
            this.rawInput = this.standardInput;
            this.pressed = 0;
            this.released = 0;
        }
    }

    private void updateRawInput(final PlayerInput input) {
        // Edges accumulate until taken: a bit set and then cleared between two takes appears in
        // both pressed and released.
        this.pressed |= input.flags() & ~this.rawInput.flags();
        this.released |= this.rawInput.flags() & ~input.flags();
        this.rawInput = input;
    }

    public Set<PlayerAuthInputData> takeButtonEvents() {
        final Set<PlayerAuthInputData> events = EnumSet.noneOf(PlayerAuthInputData.class);
        if (this.rawInput.jumping()) {
            events.add(PlayerAuthInputData.JumpCurrentRaw);
        }
        if (this.rawInput.sneaking()) {
            events.add(PlayerAuthInputData.SneakCurrentRaw);
        }
        if ((this.pressed & 0x10) != 0) {
            events.add(PlayerAuthInputData.JumpPressedRaw);
        }
        if ((this.released & 0x10) != 0) {
            events.add(PlayerAuthInputData.JumpReleasedRaw);
        }
        if ((this.pressed & 0x20) != 0) {
            events.add(PlayerAuthInputData.SneakPressedRaw);
        }
        if ((this.released & 0x20) != 0) {
            events.add(PlayerAuthInputData.SneakReleasedRaw);
        }
        // Edges are cleared after reading, so each press or release is reported once.
        this.pressed = 0;
        this.released = 0;
        return events;
    }

    /**
     * The client's report of whether it keeps mining; heard while block breaking is
     * server-authoritative.
     */
    public void recordMiningInput(final PlayerMiningInput input) {
        final GameSessionStorage session = this.user().get(GameSessionStorage.class);
        // Reports outside server-authoritative breaking are ignored, keeping the last value.
        if (session != null && session.isBlockBreakingServerAuthoritative()) {
            this.mining = input.continuing();
        }
    }

    /**
     * False while the client reports it has stopped mining.
     */
    public boolean mining() {
        return this.mining;
    }

    public void markJoined() {
        this.joined = true;
    }

    public void sendSnapshot() {
        // Nothing is sent before markJoined or before the client has registered the permissions
        // channel.
        if (!this.joined || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:input_permissions")) {
            return;
        }
        // The register payload is sent first, then the permissions payload, then any vehicle
        // prediction snapshot.
        final PacketWrapper register = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        register.write(Types.STRING, "minecraft:register");
        final String optionalChannels = this.user().get(ChannelStorage.class).hasChannel("viabedrock:vehicle_prediction_context")
                ? ""
                : "";
        final GameSessionStorage session = this.user().get(GameSessionStorage.class);
        final String miningContext = session != null && session.isBlockBreakingServerAuthoritative()
                ? ""
                : "";
        register.write(Types.REMAINING_BYTES, ("" + optionalChannels + miningContext).getBytes(StandardCharsets.UTF_8));
        register.send(BedrockProtocol.class);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:input_permissions");
        packet.write(PlayerInputPermissions.TYPE, this.permissions);
        packet.send(BedrockProtocol.class);
        final VehiclePredictionStorage vehicles = this.user().get(VehiclePredictionStorage.class);
        if (vehicles != null) {
            vehicles.sendSnapshot();
        }
    }
}
