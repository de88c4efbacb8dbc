/*
 * Hooks MoreCulling's face-culling shape lookup on every block state, so the shape it returns for
 * a face is passed through BedrockBlockOcclusion.select, and whatever that returns becomes the
 * final result. Because it injects at return, MoreCulling's own computation always runs first.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.moreculling;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockOcclusion;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class MixinMoreCullingOcclusion {

    // require = 0: the target method is added by MoreCulling, so the injection is skipped when it is absent.
    @Inject(
            method = "moreculling$getFaceCullingShape",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void nativeOcclusion(final Direction facing, final CallbackInfoReturnable<VoxelShape> cir) {
        // The cast through Object is needed because the mixin class is not a BlockState at compile
        // time. At runtime this is the targeted block state, and the shape MoreCulling computed is
        // passed on as the fallback argument.
        cir.setReturnValue(BedrockBlockOcclusion.select((BlockState) (Object) this, facing, cir.getReturnValue()));
    }

}
