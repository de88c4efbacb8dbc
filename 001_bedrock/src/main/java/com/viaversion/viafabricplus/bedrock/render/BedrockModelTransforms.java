/*
 * Records, for each model root and bone part, the animated model that registered it, and answers
 * drawing code with that model's matrices. Keys are held weakly, so parts no longer referenced
 * elsewhere drop out. Both methods synchronize on the class because WeakHashMap is not
 * thread-safe.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

/**
 * Knows which animated model owns each model root and bone, so drawing code can ask for the
 * native bone matrices where a plain part tree cannot express the pose.
 */
public final class BedrockModelTransforms {
    private static final Map<ModelPart, BedrockAnimatedModel> OWNERS = new WeakHashMap<>();

    private BedrockModelTransforms() {
    }

    /**
     * Registering a part again replaces its owner.
     */
    static synchronized void register(final BedrockAnimatedModel model, final ModelPart root, final Collection<ModelPart> bones) {
        OWNERS.put(root, model);
        for (final ModelPart bone : bones) OWNERS.put(bone, model);
    }

    /// The bone matrices in blocks for the model owning the part, or null when its part tree
    /// draws it correctly.
    public static synchronized Map<ModelPart, Matrix4f> matrices(final ModelPart part) {
        final BedrockAnimatedModel model = OWNERS.get(part);
        return model == null || !model.usesNativeMatrices() ? null : model.drawingMatrices();
    }
}
