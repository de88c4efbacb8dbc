/*
 * Wraps the injectIntoModelRootGetter method of the entity model features manager, so that each
 * call goes through BedrockPlayerLayerModels.transformExternal. The call passes on the layer
 * together with a deferred call of the original getter.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.emf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerLayerModels;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "traben.entity_model_features.EMFManager", remap = false)
public abstract class MixinEmfModelRoots {

    @WrapMethod(method = "injectIntoModelRootGetter")
    private ModelPart bedrock$retainLayerRoot(final ModelLayerLocation layer, final ModelPart root, final Operation<ModelPart> original) {
        // The original getter runs only if transformExternal invokes the supplier, and whatever
        // transformExternal returns becomes the getter's result.
        return BedrockPlayerLayerModels.transformExternal(layer, () -> original.call(layer, root));
    }
}
