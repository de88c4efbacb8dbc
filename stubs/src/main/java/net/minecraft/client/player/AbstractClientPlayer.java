// Stand-in for the game's net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** A player on the client, local or remote, with its entry in the player list. */
public abstract class AbstractClientPlayer extends Player {
    private PlayerInfo playerInfo;

    protected AbstractClientPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }

    /** The player-list entry for this player, looked up once it exists. */
    protected PlayerInfo getPlayerInfo() {
        if (this.playerInfo == null) {
            final ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) this.playerInfo = connection.getPlayerInfo(this.getUUID());
        }
        return this.playerInfo;
    }

    /** The skin from the player list, or the default skin while the player is not listed. */
    public PlayerSkin getSkin() {
        final PlayerInfo info = this.getPlayerInfo();
        return info == null ? PlayerInfo.defaultSkin(this.getUUID()) : info.getSkin();
    }
}
