/*
 * Gives each Cat its own Bedrock animation state, exposed through IBedrockCatAnimation. The state
 * advances at the end of every cat tick from the BedrockActorState entry looked up by the cat's
 * UUID.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCatAnimation;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCatAnimation;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import net.minecraft.world.entity.animal.feline.Cat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Cat.class)
public abstract class MixinBedrockCatAnimation implements IBedrockCatAnimation {

    /**
     * Created with the entity and returned as-is by the accessor, so readers see the same object
     * that the tick hook updates.
     */
    @Unique
    private final BedrockCatAnimation bedrock$catAnimation = new BedrockCatAnimation();

    @Override
    public BedrockCatAnimation bedrock$catAnimation() {
        return bedrock$catAnimation;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void bedrock$tickNativeVariables(final CallbackInfo ci) {
        // Running at TAIL means vanilla's tick has finished before the Bedrock state is advanced.
        bedrock$catAnimation.tick(BedrockActorState.state(((Cat) (Object) this).getUUID()));
    }
}
