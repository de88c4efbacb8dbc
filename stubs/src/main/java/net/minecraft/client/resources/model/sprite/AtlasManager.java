// Stand-in for the game's net.minecraft.client.resources.model.sprite.AtlasManager.
package net.minecraft.client.resources.model.sprite;

/** Holds the texture atlases. */
public class AtlasManager {
}
