// Stand-in for the game's net.minecraft.client.model.geom.ModelLayerLocation.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one model layer: the model and the layer within it. */
public record ModelLayerLocation(Identifier model, String layer) {
}
