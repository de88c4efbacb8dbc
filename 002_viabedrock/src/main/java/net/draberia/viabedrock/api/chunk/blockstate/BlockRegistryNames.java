/*
 * Answers whether an identifier names a registered block, first lower-casing it and adding a
 * namespace if it has none.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * The block names a server's palette registers.
 */
public final class BlockRegistryNames {

    private final Set<String> names;

    public BlockRegistryNames(final Collection<String> names) {
        // The copy is immutable and collapses duplicates; since resolve lower-cases its input,
        // only lower-case names stored here can ever match.
        this.names = Set.copyOf(names);
    }

    /**
     * The registered name for an identifier in any letter case, with "minecraft:" assumed when it
     * has no namespace; null when no block has that name.
     */
    public String resolve(final String identifier) {
        // For example "Stone" becomes "minecraft:stone" and "Mod:Ore" becomes "mod:ore" before the
        // lookup.
        final String name = identifier.toLowerCase(Locale.ROOT);
        final String namespaced = name.indexOf(':') < 0 ? "minecraft:" + name : name;
        return this.names.contains(namespaced) ? namespaced : null;
    }

}
