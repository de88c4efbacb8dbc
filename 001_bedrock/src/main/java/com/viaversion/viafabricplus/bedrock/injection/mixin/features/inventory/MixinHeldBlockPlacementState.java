/*
 * Changes the block state BlockItem.place computes for a placement. The state goes through
 * BedrockItemUse.placement only when it is non-null and the placing player is the client's own
 * player. Every other placement keeps the vanilla state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockItem.class)
public abstract class MixinHeldBlockPlacementState {

    /**
     * The local player's held placement keeps the orientation of the first trapdoor placed. A
     * null state means the block cannot be placed and is left alone.
     */
    @ModifyExpressionValue(method = "place", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/BlockItem;getPlacementState(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState bedrock$retainedPlacement(final BlockState state, @Local(argsOnly = true) final BlockPlaceContext ctx) {
        // The comparison is by identity with Minecraft.getInstance().player, so other player
        // entities on the client never match and keep vanilla orientation.
        return state != null && ctx.getPlayer() == Minecraft.getInstance().player ? BedrockItemUse.placement(state) : state;
    }
}
