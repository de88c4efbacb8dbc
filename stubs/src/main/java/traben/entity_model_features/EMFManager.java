// Stand-in for the entity-model-features mod's manager (traben.entity_model_features.EMFManager), the target of MixinEmfModelRoots.
package traben.entity_model_features;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

public class EMFManager {
    /**
     * Gives the model root for a layer; without replacement models the root stays as baked.
     */
    public ModelPart injectIntoModelRootGetter(final ModelLayerLocation layer, final ModelPart root) {
        // Always the baked root here, whereas the mod's manager can return its own replacement
        // root.
        return root;
    }
}
