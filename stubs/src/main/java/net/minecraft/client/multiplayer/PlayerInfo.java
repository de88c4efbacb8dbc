// Stand-in for the game's net.minecraft.client.multiplayer.PlayerInfo.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** One player-list entry: the profile and the skin it shows (the default skin until one is set). */
public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;

    public PlayerInfo(final GameProfile profile) {
        this.profile = profile;
        this.skin = defaultSkin(profile.id());
    }

    public GameProfile getProfile() {
        return this.profile;
    }

    public PlayerSkin getSkin() {
        return this.skin;
    }

    public void setSkin(final PlayerSkin skin) {
        this.skin = skin;
    }

    /** The built-in skin for a player without one: wide or slim by the id's hash. */
    public static PlayerSkin defaultSkin(final UUID id) {
        // Picks only between two skins by the hash's low bit; the game chooses from a larger set
        // of built-in default skins by the id.
        final boolean slim = (id.hashCode() & 1) == 1;
        final String path = slim ? "entity/player/slim/alex" : "entity/player/wide/steve";
        final ClientAsset.Texture body = new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", path),
            Identifier.fromNamespaceAndPath("minecraft", "textures/" + path + ".png"));
        return PlayerSkin.insecure(body, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
    }
}
