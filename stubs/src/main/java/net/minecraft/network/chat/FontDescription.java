// Stand-in for the game's net.minecraft.network.chat.FontDescription: which font a text part is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {

    Resource DEFAULT = new Resource(Identifier.parse("minecraft:default"));

    /** A font loaded from the resource packs by id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
