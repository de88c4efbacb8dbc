/*
 * Turns Bedrock recipe item descriptors into a closed set of native descriptor kinds, then answers
 * three questions about each: what item to preview, what descriptor a crafted slot should carry,
 * and whether a stack satisfies the ingredient. resolve is the entry point. Name descriptors
 * become Deferred and are looked up through resolveName only on first use, after which every
 * operation delegates to the cached result. All item, tag, alias and block-state knowledge comes
 * from the Registry each caller passes in.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.RecipeMolangExpression;

public sealed interface NativeRecipeDescriptor
        permits NativeRecipeDescriptor.Empty, NativeRecipeDescriptor.Ordinary, NativeRecipeDescriptor.ComplexAlias, NativeRecipeDescriptor.Deferred, NativeRecipeDescriptor.Molang, NativeRecipeDescriptor.Tag {

    /**
     * Throws NullPointerException on null input and IllegalArgumentException for descriptor types
     * without a case; the registry supplier is invoked only for tag descriptors, so name and
     * Molang descriptors never touch it here.
     */
    static NativeRecipeDescriptor resolve(final ItemDescriptor input, final Supplier<? extends Registry> registry) {
        final ItemDescriptor descriptor = Objects.requireNonNull(input);
        return switch (descriptor) {
            case ItemDescriptor.InvalidDescriptor ignored -> Empty.INSTANCE;
            case ItemDescriptor.ItemNameDescriptor name -> {
                // An empty item name yields Empty at once; otherwise lookup is postponed to
                // Deferred, which keeps the auxiliary value truncated to a short.
                yield name.fullName().isEmpty() ? Empty.INSTANCE : new Deferred(name.fullName(), name.auxValue());
            }
            case ItemDescriptor.ItemTagDescriptor tag -> {
                yield resolveTag(tag.itemTag(), registry.get());
            }
            case ItemDescriptor.MolangDescriptor molang -> {
                yield resolveMolang(molang.tagExpression());
            }
            default -> throw new IllegalArgumentException("Unsupported native recipe descriptor: " + input.getType());
        };
    }

    /**
     * A tag becomes Tag only when it has a name and at least one registry member, so an unknown
     * tag resolves to Empty rather than to a descriptor that can never match.
     */
    static NativeRecipeDescriptor resolveTag(final String name, final Registry registry) {
        return !name.isEmpty() && !registry.tagMembers(name).isEmpty() ? new Tag(name) : Empty.INSTANCE;
    }

    /**
     * Checks run in order: empty name, then wildcard complex alias, then direct item lookup, then
     * fallback block item, with Empty when none applies; never returns null, which the Deferred
     * cache relies on.
     */
    static NativeRecipeDescriptor resolveName(final String name, final int auxiliary, final Registry registry) {
        if (name.isEmpty()) {
            return Empty.INSTANCE;
        }
        // The int is truncated to a short, so 32767 and 98303 both become Short.MAX_VALUE, the
        // value this code treats as any auxiliary.
        final short requested = (short) auxiliary;
        if (requested == Short.MAX_VALUE && registry.hasComplexAlias(name)) {
            return new ComplexAlias(name, registry.aliasRepresentative(name));
        }
        final Lookup lookup = registry.lookupItem(name, requested);
        // A null Lookup or one without an item falls through to the block-item fallback.
        if (lookup != null && lookup.item != null) {
            final short resolved = (short) lookup.auxiliary;
            // A specific auxiliary on an item that has a block but no block state for that value
            // resolves to Empty; for example, resolved 7 with blockState returning null gives
            // Empty, while 32767 skips this check.
            if (resolved != Short.MAX_VALUE && registry.hasAssociatedBlock(lookup.item) && registry.blockState(lookup.item, resolved) == null) {
                return Empty.INSTANCE;
            }
            // Negative auxiliaries are clamped to 0 because Ordinary rejects negatives; a lookup
            // auxiliary of 65535 truncates to -1 and ends up as 0.
            return new Ordinary(lookup.item, (short) Math.max(0, resolved));
        }
        final NativeItemDefinitions.Definition<?> fallback = registry.fallbackBlockItem(name);
        // The fallback block item is stored with the wildcard auxiliary Short.MAX_VALUE.
        return fallback == null ? Empty.INSTANCE : new Ordinary(fallback, Short.MAX_VALUE);
    }

    static NativeRecipeDescriptor resolveMolang(final String expression) {
        // An expression that fails to compile, giving an empty Optional, resolves to Empty.
        return RecipeMolangExpression.compile(expression).<NativeRecipeDescriptor>map(Molang::new).orElse(Empty.INSTANCE);
    }

    boolean isEmpty(Registry registry);

    /**
     * Returns null when there is nothing to show. Ordinary keeps its item and auxiliary with the
     * amount truncated to a short, so 70000 becomes 4464; tag and alias previews use amount 1 and
     * the wildcard auxiliary.
     */
    default Preview preview(final Registry registry, final String preferred, final int amount) {
        return switch (this) {
            case Empty ignored -> null;
            case Molang ignored -> null;
            case Ordinary ordinary -> new Preview(new ItemRecipeDescriptor(ordinary.item, ordinary.auxiliary), (short) amount);
            case Tag tag -> variant(registry.tagMembers(tag.name), preferred);
            // Alias member names the registry cannot map to a definition are dropped before a
            // variant is chosen.
            case ComplexAlias alias -> variant(registry.aliasMembers(alias.name).stream()
                    .map(registry::aliasMember)
                    .filter(Objects::nonNull)
                    .toList(), preferred);
            case Deferred deferred -> deferred.value(registry).preview(registry, preferred, amount);
        };
    }

    /**
     * Picks the first member whose family prefix equals preferred, else the first member in
     * iteration order, else null when there are no members; with oak_planks then spruce_planks and
     * preferred "spruce", the spruce entry wins.
     */
    private static Preview variant(final Iterable<NativeItemDefinitions.Definition<?>> members, final String preferred) {
        NativeItemDefinitions.Definition<?> first = null;
        for (final NativeItemDefinitions.Definition<?> member : members) {
            if (first == null) {
                first = member;
            }
            if (familyPrefix(member.identifier()).equals(preferred)) {
                return new Preview(new ItemRecipeDescriptor(member, Short.MAX_VALUE), 1);
            }
        }
        return first == null ? null : new Preview(new ItemRecipeDescriptor(first, Short.MAX_VALUE), 1);
    }

    /**
     * Returns the text between the first colon and the next underscore, starting at 0 when there
     * is no colon: "minecraft:oak_planks" gives start 10, end 13 and "oak", while
     * "minecraft:stick" gives "".
     */
    static String familyPrefix(final String identifier) {
        final int start = identifier.indexOf(':') + 1;
        final int end = identifier.indexOf('_', start);
        return end < 0 ? "" : identifier.substring(start, end);
    }

    /**
     * Only Ordinary replaces the source with its own item and auxiliary; tag, alias and Molang
     * ingredients keep the source, and Empty yields null.
     */
    default ItemRecipeDescriptor craftDescriptor(final ItemRecipeDescriptor source, final Registry registry) {
        return switch (this) {
            case Empty ignored -> null;
            case ComplexAlias ignored -> source;
            case Tag ignored -> source;
            case Molang ignored -> source;
            case Ordinary ordinary -> new ItemRecipeDescriptor(ordinary.item, ordinary.auxiliary);
            case Deferred deferred -> deferred.value(registry).craftDescriptor(source, registry);
        };
    }

    default boolean matchesSource(final BedrockItem source, final Registry registry, final Function<BedrockItem, ItemRecipeDescriptor> descriptor) {
        // Stacks that RecipeIngredientMatcher reports as ineligible are rejected before any
        // conversion; matchesStack skips this gate.
        if (!RecipeIngredientMatcher.eligible(source)) {
            return false;
        }
        return matchesStack(source, registry, descriptor);
    }

    default boolean matchesStack(final BedrockItem source, final Registry registry, final Function<BedrockItem, ItemRecipeDescriptor> descriptor) {
        final ItemRecipeDescriptor candidate = descriptor.apply(source);
        // A non-null tag on the stack counts as user data, which only affects the Empty case.
        return matchesCandidate(candidate, source.tag() != null, registry);
    }

    private boolean matchesCandidate(final ItemRecipeDescriptor candidate, final boolean userdata, final Registry registry) {
        return switch (this) {
            // Empty matches only an absent candidate whose stack carries no tag.
            case Empty ignored -> candidate == null && !userdata;
            // The supplied function maps an auxiliary to a block state when the item has a block,
            // and to null otherwise.
            case Ordinary ordinary -> candidate != null && candidate.key().matches(ordinary.key(), auxiliary -> registry.hasAssociatedBlock(ordinary.item) ? registry.blockState(ordinary.item, (short) auxiliary) : null);
            case Tag tag -> candidate != null && registry.tags(candidate.definition()).contains(tag.name);
            case Molang molang -> candidate != null && molang.expression.matches(registry.tags(candidate.definition()));
            case ComplexAlias alias -> {
                if (candidate == null) {
                    yield false;
                }
                boolean matched = false;
                for (final String member : registry.aliasMembers(alias.name)) {
                    final NativeItemDefinitions.Definition<?> item = registry.aliasMember(member);
                    // Ids are compared by their low 16 bits, the same masking Ordinary.key uses;
                    // unresolvable alias members are skipped.
                    if (item != null && (item.id() & 0xFFFF) == (candidate.definition().id() & 0xFFFF)) {
                        matched = true;
                        break;
                    }
                }
                yield matched;
            }
            case Deferred deferred -> deferred.value(registry).matchesCandidate(candidate, userdata, registry);
        };
    }

    record Preview(ItemRecipeDescriptor descriptor, int amount) {
    }

    /**
     * blockState returning null is read by this code as no block state for that auxiliary.
     */
    interface Registry {
        boolean hasComplexAlias(String name);

        List<String> tags(NativeItemDefinitions.Definition<?> definition);

        Set<NativeItemDefinitions.Definition<?>> tagMembers(String name);

        Lookup lookupItem(String name, short auxiliary);

        NativeItemDefinitions.Definition<?> fallbackBlockItem(String name);

        boolean hasAssociatedBlock(NativeItemDefinitions.Definition<?> item);

        Object blockState(NativeItemDefinitions.Definition<?> item, short auxiliary);

        NativeItemDefinitions.Definition<?> aliasRepresentative(String name);

        List<String> aliasMembers(String name);

        NativeItemDefinitions.Definition<?> aliasMember(String name);
    }

    /**
     * Result of lookupItem; item may be null, and resolveName narrows auxiliary to a short.
     */
    record Lookup(NativeItemDefinitions.Definition<?> item, int auxiliary) {
    }

    enum Empty implements NativeRecipeDescriptor {
        INSTANCE;

        @Override
        public boolean isEmpty(final Registry registry) {
            return true;
        }
    }

    /**
     * Holds an unresolved item name. The first value call resolves it against the registry given
     * then and caches the result; later calls reuse it and ignore their registry.
     */
    final class Deferred implements NativeRecipeDescriptor {
        private final String name;
        private final short auxiliary;
        private NativeRecipeDescriptor resolved;

        public Deferred(final String name, final int auxiliary) {
            this.name = Objects.requireNonNull(name);
            this.auxiliary = (short) auxiliary;
        }

        private NativeRecipeDescriptor value(final Registry registry) {
            if (this.resolved == null) {
                this.resolved = resolveName(this.name, this.auxiliary, registry);
            }
            return this.resolved;
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            return this.value(registry).isEmpty(registry);
        }
    }

    record Ordinary(NativeItemDefinitions.Definition<?> item, short auxiliary)
            implements NativeRecipeDescriptor {
        public Ordinary {
            Objects.requireNonNull(item);
            if (auxiliary < 0) {
                throw new IllegalArgumentException("Resolved descriptor auxiliary must be nonnegative");
            }
        }

        public ItemRecipeKey key() {
            return new ItemRecipeKey(this.item.id() & 0xFFFF, this.auxiliary);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            // Only the item minecraft:air counts as empty.
            return this.item.identifier().equals("minecraft:air");
        }
    }

    record Tag(String name) implements NativeRecipeDescriptor {
        public Tag {
            Objects.requireNonNull(name);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            // A tag with no members or only air members is empty.
            for (final NativeItemDefinitions.Definition<?> member : registry.tagMembers(this.name)) {
                if (!member.identifier().equals("minecraft:air")) {
                    return false;
                }
            }
            return true;
        }
    }

    record Molang(RecipeMolangExpression expression) implements NativeRecipeDescriptor {
        public Molang {
            Objects.requireNonNull(expression);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            return true;
        }
    }

    record ComplexAlias(String name, NativeItemDefinitions.Definition<?> representative) implements NativeRecipeDescriptor {
        public ComplexAlias {
            Objects.requireNonNull(name);
        }

        @Override
        public boolean isEmpty(final Registry registry) {
            // An alias is empty unless at least one member resolves to a non-air definition;
            // unresolvable members are ignored.
            for (final String member : registry.aliasMembers(this.name)) {
                final NativeItemDefinitions.Definition<?> item = registry.aliasMember(member);
                if (item != null && !item.identifier().equals("minecraft:air")) {
                    return false;
                }
            }
            return true;
        }
    }
}
