// Stand-in for the game's net.minecraft.client.renderer.texture.ReloadableTexture.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture that loads its pixels from resources, again on every reload. */
public abstract class ReloadableTexture extends AbstractTexture {
    private final Identifier resourceId;

    protected ReloadableTexture(final Identifier resourceId) {
        this.resourceId = resourceId;
    }

    public Identifier resourceId() {
        return this.resourceId;
    }

    public abstract TextureContents loadContents(ResourceManager resources) throws IOException;

    /** Takes the loaded pixels: creates the GPU texture at their size, then frees them. */
    public void apply(final TextureContents contents) {
        try (contents) {
            // Only sizes the GPU texture here; the game's apply also uploads the loaded pixels.
            this.createTexture(contents.image().getWidth(), contents.image().getHeight());
        }
    }
}
