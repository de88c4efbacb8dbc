// Stand-in for the game's net.minecraft.tags.TagKey: a named group of registry entries.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * Holds only the location here, while the game's TagKey also names its registry, so same-id tags
 * of different registries compare equal only in this stub.
 */
public record TagKey<T>(Identifier location) {
}
