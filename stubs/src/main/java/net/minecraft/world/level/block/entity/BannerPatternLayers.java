// Stand-in for the game's net.minecraft.world.level.block.entity.BannerPatternLayers: the pattern layers of a banner or shield.
package net.minecraft.world.level.block.entity;

import java.util.List;

public record BannerPatternLayers(List<Object> layers) {
}
