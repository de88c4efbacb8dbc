// Stand-in for the game's net.minecraft.client.model.geom.EntityModelSet.
package net.minecraft.client.model.geom;

import java.util.Map;

/** The baked model roots by layer. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, ModelPart> roots;

    public EntityModelSet(final Map<ModelLayerLocation, ModelPart> roots) {
        this.roots = roots;
    }

    public ModelPart bakeLayer(final ModelLayerLocation layer) {
        // Returns the same stored part on every call; the game bakes a new part each time.
        final ModelPart root = this.roots.get(layer);
        if (root == null) throw new IllegalArgumentException("No model for layer " + layer);
        return root;
    }
}
