// Stand-in for the game's net.minecraft.world.entity.ai.attributes.Attribute: a numeric entity stat with its default.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String descriptionId, double getDefaultValue) {
}
