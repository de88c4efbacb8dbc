// Stand-in for the game's net.minecraft.core.ClientAsset: an asset of the client's resources.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {

    Identifier id();

    /** A texture asset. */
    interface Texture extends ClientAsset {

        Identifier texturePath();
    }

    /** A texture loaded from the resource packs under its path. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
