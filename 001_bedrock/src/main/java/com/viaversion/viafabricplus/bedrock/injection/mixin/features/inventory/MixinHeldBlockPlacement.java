/*
 * Reports block placements by the local player to BedrockItemUse after BlockItem.place returns.
 * Every attempt is reported first, with its position, whether it consumed the action and whether
 * it lies above the build height. Successful attempts then also report the placed state, its
 * supporting block and the click location.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class MixinHeldBlockPlacement {

    @Inject(method = "place", at = @At("RETURN"))
    private void retainTrapdoorOrientation(BlockPlaceContext ctx, CallbackInfoReturnable<InteractionResult> cir) {
        if (ctx.getPlayer() == Minecraft.getInstance().player) {
            // The third flag is true when the clicked Y is above the level's max Y. With a max Y
            // of 319, for example, Y 320 gives true.
            BedrockItemUse.buildAttempt(ctx.getClickedPos(), cir.getReturnValue().consumesAction(), ctx.getClickedPos().getY() > ctx.getLevel().getMaxY());
        }
        if (cir.getReturnValue().consumesAction() && ctx.getPlayer() == Minecraft.getInstance().player) {
            // When the click replaced the clicked block, the support is that position itself.
            // Otherwise the support is the block behind the clicked face: clicking the top of
            // (0,64,0) puts the placement at (0,65,0), and stepping opposite to UP gives back
            // (0,64,0).
            BlockPos support = ctx.replacingClickedOnBlock() ? ctx.getClickedPos() : ctx.getClickedPos().relative(ctx.getClickedFace().getOpposite());
            // The state is read after place has returned, so it is the block that was actually
            // placed, not the held item's default.
            BedrockItemUse.placed(ctx.getLevel().getBlockState(ctx.getClickedPos()), support, ctx.getClickLocation());
        }
    }
}
