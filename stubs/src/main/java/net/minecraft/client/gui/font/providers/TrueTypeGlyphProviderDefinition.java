// Stand-in for the game's net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition.
package net.minecraft.client.gui.font.providers;

import net.minecraft.resources.Identifier;

/** The font definition entry for a TrueType file: its location and the characters to skip. */
public record TrueTypeGlyphProviderDefinition(Identifier location, float size, float oversample, String skip) {
}
