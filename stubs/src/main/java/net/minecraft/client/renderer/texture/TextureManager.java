// Stand-in for the game's net.minecraft.client.renderer.texture.TextureManager.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Textures by id. Registering replaces (and closes) the old texture; release closes and forgets it. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(final Identifier id, final AbstractTexture texture) {
        final AbstractTexture previous = this.textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    /** Loads the texture's contents now, then registers it. */
    public void registerAndLoad(final Identifier id, final ReloadableTexture texture) {
        try {
            texture.apply(texture.loadContents(Minecraft.getInstance().getResourceManager()));
        } catch (final IOException error) {
            throw new UncheckedIOException(error);
        }
        this.register(id, texture);
    }

    /** The registered texture; an unknown id gets an empty placeholder texture. */
    public AbstractTexture getTexture(final Identifier id) {
        // An unknown id maps to a blank texture in this stub, whereas the game loads and registers
        // the texture found at that id in the resources.
        return this.textures.computeIfAbsent(id, key -> new AbstractTexture());
    }

    public void release(final Identifier id) {
        final AbstractTexture texture = this.textures.remove(id);
        if (texture != null) texture.close();
    }
}
