// Stand-in for the game's net.minecraft.server.packs.PackLocationInfo: a pack's id and where it came from.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, PackSource source) {
}
