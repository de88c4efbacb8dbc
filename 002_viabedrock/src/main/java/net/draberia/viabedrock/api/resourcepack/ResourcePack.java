/*
 * Wraps one pack's file tree. ResourcePackStack uses instances as set keys, so object identity
 * decides which entries count as the same pack there.
 */
package net.draberia.viabedrock.api.resourcepack;

import net.draberia.viabedrock.api.resourcepack.content.Content;

/**
 * One resource pack. Packs compare by identity, so two packs with equal files stay distinct in a
 * stack.
 */
public final class ResourcePack {

    private final Content content;

    public ResourcePack(final Content content) {
        this.content = content;
    }

    public Content content() {
        return this.content;
    }

}
