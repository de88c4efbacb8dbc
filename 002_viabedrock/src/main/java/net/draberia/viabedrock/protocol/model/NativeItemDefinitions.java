/*
 * Indexes a fixed list of item definitions by identifier and by numeric id. Name lookups go
 * through BuiltinItemAliases before reaching the maps. The constructor fills both maps once, and
 * after that every lookup only reads. lookup, direct and priority take names, while exact and
 * numeric go straight to the maps.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item definitions by identifier and numeric id, each carrying a receiver of type R. Names are
 * looked up through the legacy alias tables.
 */
public final class NativeItemDefinitions<R> {

    /**
     * An unmodifiable copy in the given order; the two maps below hold only the first definition
     * for each key.
     */
    private final List<Definition<R>> definitions;
    private final Map<String, Definition<R>> identifiers = new HashMap<>();
    private final Map<Integer, Definition<R>> ids = new HashMap<>();

    /**
     * On a repeated identifier or id the first definition wins the lookup.
     */
    public NativeItemDefinitions(final List<Definition<R>> definitions) {
        this.definitions = List.copyOf(definitions);
        for (final Definition<R> definition : this.definitions) {
            // putIfAbsent keeps the first definition for a repeated key, while the list still
            // holds every entry.
            this.identifiers.putIfAbsent(definition.identifier(), definition);
            this.ids.putIfAbsent(definition.id(), definition);
        }
    }

    public List<Definition<R>> definitions() {
        return this.definitions;
    }

    /**
     * The definitions that own their receiver; every definition built here has its own.
     */
    public List<Definition<R>> ownedDefinitions() {
        // Returns the same list as definitions.
        return this.definitions;
    }

    public Definition<R> exact(final String identifier) {
        return this.identifiers.get(identifier);
    }

    public Definition<R> numeric(final int id) {
        return this.ids.get(id);
    }

    /**
     * The definition a name reaches without metadata, or null when the name needs metadata to
     * resolve.
     */
    public Definition<R> direct(final String name) {
        // Only names that BuiltinItemAliases reports as metadata independent are looked up, with
        // auxiliary 0; any other name gives null without a lookup.
        return BuiltinItemAliases.metadataIndependent(name) ? this.lookup(name, 0).definition() : null;
    }

    public Lookup<R> lookup(final String name, final int auxiliary) {
        return this.lookup(new NativeItemName(name, auxiliary));
    }

    /**
     * Legacy names are rewritten first. The lookup holds a null definition when the rewritten
     * name is not registered.
     */
    public Lookup<R> lookup(final NativeItemName name) {
        final NativeItemName target = BuiltinItemAliases.rewrite(name);
        // The auxiliary in the result is the rewritten one, which may differ from the value passed
        // in.
        return new Lookup<>(this.exact(target.identifier()), target.auxiliary());
    }

    /**
     * For a legacy name with metadata variants, the variant chosen without metadata: its first
     * registered member. Null for any other name.
     */
    public Definition<R> priority(final String identifier) {
        final List<String> members = BuiltinItemAliases.members(identifier);
        // An identifier with no members gives null, and so does a first member that is not
        // registered.
        return members.isEmpty() ? null : this.exact(members.getFirst());
    }

    public record Definition<R>(String identifier, int id, R receiver) {
    }

    public record Lookup<R>(Definition<R> definition, int auxiliary) {
    }

}
