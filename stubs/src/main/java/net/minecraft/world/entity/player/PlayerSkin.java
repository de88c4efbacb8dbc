// Stand-in for the game's net.minecraft.world.entity.player.PlayerSkin: the textures and arm width of a player.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {

    /** A skin without a verified signature. */
    public static PlayerSkin insecure(final ClientAsset.Texture body, final ClientAsset.Texture cape, final ClientAsset.Texture elytra, final PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
