// Stand-in for the game's net.minecraft.world.item.component.CustomModelData.
package net.minecraft.world.item.component;

import java.util.List;

/**
 * Holds only the strings list in this stub; the game's record also has floats, flags and colors.
 */
public record CustomModelData(List<String> strings) {
}
