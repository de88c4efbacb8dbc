/*
 * Replaces the shape, lighting and occlusion answers of a block state with values from a
 * custom-block visual, whenever BedrockCustomBlocks.current returns one for the state. If it
 * returns null, the hook does nothing and the vanilla method runs. Every hook injects at the
 * method head and is cancellable, so setting a return value skips the vanilla body entirely. Shape
 * queries that carry a position pass it on to the visual. The visual (camera) shape looks first at
 * native block geometry found at the position, and that geometry wins over the custom visual.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.NativeBlockGeometry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets BlockStateBase, yet each hook casts this through Object to BlockState, because the
 * merged code runs on concrete BlockState instances.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class MixinCustomBlockState {

    @Inject(method = "getOffset", at = @At("HEAD"), cancellable = true)
    private void customOffset(BlockPos blockPos, CallbackInfoReturnable<Vec3> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.offset(blockPos));
    }

    @Inject(method = "getVisualShape", at = @At("HEAD"), cancellable = true)
    private void customCamera(BlockGetter level, BlockPos blockPos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        // Native geometry is looked up by level and position rather than by state, so it can apply
        // even when current(state) would return null.
        NativeBlockGeometry nativeGeometry = BedrockNativeBlocks.geometry(level, blockPos);
        if (nativeGeometry != null) {
            cir.setReturnValue(BedrockCustomBlocks.cameraShape(nativeGeometry, blockPos));
            // Returning here keeps a custom visual from overriding the native geometry's camera
            // shape.
            return;
        }
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.camera(blockPos));
    }

    /**
     * The position-only getShape overload and getInteractionShape both take the selection shape,
     * so the outline and the click target match.
     */
    @Inject(method = {"getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;", "getInteractionShape"}, at = @At("HEAD"), cancellable = true)
    private void customSelection(BlockGetter level, BlockPos blockPos, CallbackInfoReturnable<VoxelShape> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.selection(blockPos));
    }

    /**
     * The overload that takes a CollisionContext needs its own hook because its descriptor
     * differs. The context is ignored, so every viewer gets the same selection shape.
     */
    @Inject(method = "getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("HEAD"), cancellable = true)
    private void customSelectionWithContext(BlockGetter level, BlockPos blockPos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.selection(blockPos));
    }

    /**
     * Plain collision and block support shape both take the visual's collision shape for this
     * position.
     */
    @Inject(method = {"getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;", "getBlockSupportShape"}, at = @At("HEAD"), cancellable = true)
    private void customCollision(BlockGetter level, BlockPos blockPos, CallbackInfoReturnable<VoxelShape> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.collision(blockPos));
    }

    /**
     * The context is ignored here too, so entity-specific collision (for example sneaking on
     * scaffolding-like rules) does not apply to custom states.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("HEAD"), cancellable = true)
    private void customCollisionWithContext(BlockGetter level, BlockPos blockPos, CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.collision(blockPos));
    }

    @Inject(method = "getOcclusionShape", at = @At("HEAD"), cancellable = true)
    private void customOcclusion(CallbackInfoReturnable<VoxelShape> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.occlusion());
    }

    @Inject(method = "getFaceOcclusionShape", at = @At("HEAD"), cancellable = true)
    private void customFaceOcclusion(Direction direction, CallbackInfoReturnable<VoxelShape> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.occlusion().getFaceShape(direction));
    }

    /**
     * canOcclude and isSolidRender both follow the definition's single occluding flag.
     */
    @Inject(method = {"canOcclude", "isSolidRender"}, at = @At("HEAD"), cancellable = true)
    private void customOccluding(CallbackInfoReturnable<Boolean> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.definition().occluding());
    }

    @Inject(method = "isCollisionShapeFullBlock", at = @At("HEAD"), cancellable = true)
    private void customFullCollision(BlockGetter level, BlockPos blockPos, CallbackInfoReturnable<Boolean> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(Shapes.equal(custom.collision(blockPos), Shapes.block()));
    }

    @Inject(method = "hasLargeCollisionShape", at = @At("HEAD"), cancellable = true)
    private void customLargeCollision(CallbackInfoReturnable<Boolean> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.largeCollision());
    }

    @Inject(method = "isFaceSturdy(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/SupportType;)Z", at = @At("HEAD"), cancellable = true)
    private void customSupport(BlockGetter level, BlockPos blockPos, Direction direction, SupportType support, CallbackInfoReturnable<Boolean> cir) {
        BlockState state = (BlockState) (Object) this;
        if (BedrockCustomBlocks.current(state) != null) cir.setReturnValue(support.isSupporting(state, level, blockPos, direction));
    }

    @Inject(method = "isSuffocating", at = @At("HEAD"), cancellable = true)
    private void customSuffocation(BlockGetter level, BlockPos blockPos, CallbackInfoReturnable<Boolean> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.definition().occluding() && Shapes.equal(custom.collision(blockPos), Shapes.block()));
    }

    @Inject(method = "getShadeBrightness", at = @At("HEAD"), cancellable = true)
    private void customShade(BlockGetter level, BlockPos blockPos, CallbackInfoReturnable<Float> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.definition().occluding() ? 0.2F : 1.0F);
    }

    @Inject(method = "getLightEmission", at = @At("HEAD"), cancellable = true)
    private void customEmission(CallbackInfoReturnable<Integer> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.definition().lightEmission());
    }

    @Inject(method = "getLightDampening", at = @At("HEAD"), cancellable = true)
    private void customDampening(CallbackInfoReturnable<Integer> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.definition().lightDampening());
    }

    @Inject(method = "propagatesSkylightDown", at = @At("HEAD"), cancellable = true)
    private void customSkylight(CallbackInfoReturnable<Boolean> cir) {
        BedrockCustomBlocks.Visual custom = BedrockCustomBlocks.current((BlockState) (Object) this);
        if (custom != null) cir.setReturnValue(custom.definition().lightDampening() == 0);
    }
}
