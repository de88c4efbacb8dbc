// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.HashedStack;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;

/** The client's play-phase connection: the local profile, the player list and received particles. */
public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new HashMap<>();
    private final List<ClientboundLevelParticlesPacket> particles = new ArrayList<>();
    private boolean clientLoaded;

    public ClientPacketListener(final Minecraft minecraft, final Connection connection, final GameProfile localGameProfile) {
        super(minecraft, connection);
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() {
        return this.localGameProfile;
    }

    public PlayerInfo getPlayerInfo(final UUID id) {
        return this.playerInfoMap.get(id);
    }

    /** Adds or replaces a player-list entry. */
    public void addPlayerInfo(final PlayerInfo info) {
        this.playerInfoMap.put(info.getProfile().id(), info);
    }

    public boolean hasClientLoaded() {
        return this.clientLoaded;
    }

    public void setClientLoaded(final boolean loaded) {
        this.clientLoaded = loaded;
    }

    /** Keeps the particles the server asked to show; the stand-in has no particle engine. */
    public void handleParticleEvent(final ClientboundLevelParticlesPacket packet) {
        this.particles.add(packet);
    }

    public List<ClientboundLevelParticlesPacket> particles() {
        return this.particles;
    }

    public HashedStack.HashGenerator decoratedHashOpsGenenerator() {
        return HashedStack.HashGenerator.DEFAULT;
    }

    /** The full contents of an open container; the stand-in keeps no menu contents. */
    public void handleContainerContent(final ClientboundContainerSetContentPacket packet) {
    }
}
