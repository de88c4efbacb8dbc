/*
 * Adapts the Bedrock player model to the generic Model interface, keyed by a Draw record, so
 * another pass can pose the shared player part tree with an explicit body visibility. It reuses
 * the player's root part and draws with the entity cutout render type.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

final class BedrockPlayerCostumeModel extends Model<BedrockPlayerCostumeModel.Draw> {
    private final BedrockPlayerModel player;

    BedrockPlayerCostumeModel(PlayerModel root) {
        super(root.root(), RenderTypes::entityCutout);
        // The cast means the given PlayerModel must be a BedrockPlayerModel, or construction
        // throws ClassCastException.
        player = (BedrockPlayerModel) root;
    }

    @Override
    public void setupAnim(Draw value) {
        player.setupAnim(value.state(), value.visibility());
    }

    BedrockPlayerModel player() {
        return player;
    }

    record Draw(AvatarRenderState state, BedrockActorAnimation.Visibility visibility) {
    }
}
