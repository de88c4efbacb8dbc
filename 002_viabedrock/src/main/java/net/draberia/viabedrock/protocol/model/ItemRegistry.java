/*
 * Keeps an immutable registry of item definitions built once from a copied ItemEntry array through
 * BuiltinItemRegistry.create. It answers lookups by identifier, numeric id or BedrockItem, and
 * reads per-item properties by casting each definition's receiver to ItemDefinitionProperties.
 * Item construction goes through the ItemStackHeader factories, which get this registry's
 * definition and canonicalDefinition methods as callbacks, and then through construct. The only
 * state that changes after construction is each definition's creative category, set through
 * assignCreativeCategory and read back by creativeCategory.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.model.NativeItemNames;
import net.draberia.viabedrock.api.model.container.NativeRecipeDescriptor;
import net.draberia.viabedrock.api.model.container.NativeStoragePolicy;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;

/**
 * Everything derived in the constructor (ids, tagIndex) is computed once, so later changes to
 * definitions are not reflected in these maps.
 */
public final class ItemRegistry {

    private final NativeItemDefinitions<ItemDefinitionProperties> definitions;
    private final List<ItemEntry> registrations;
    /**
     * Identifier-to-numeric-id map over all definitions; toUnmodifiableMap throws if two
     * definitions share an identifier, so identifiers must be unique.
     */
    private final Map<String, Integer> ids;
    /**
     * Tag name to the owned definitions carrying that tag, limited to those allowed by the base
     * game version given at construction.
     */
    private final Map<String, Set<NativeItemDefinitions.Definition<?>>> tagIndex;

    public ItemRegistry(final ItemEntry[] entries) {
        this(entries, BuiltinItemRegistry::resolveBlock, BaseGameVersion.INVALID);
    }

    public ItemRegistry(final ItemEntry[] entries, final BaseGameVersion baseGameVersion) {
        this(entries, BuiltinItemRegistry::resolveBlock, baseGameVersion);
    }

    public ItemRegistry(final ItemEntry[] entries, final Function<String, String> resolveBlock) {
        this(entries, resolveBlock, BaseGameVersion.INVALID);
    }

    /**
     * The entries array is cloned before List.of, so later writes to the caller's array do not
     * reach the registry; List.of also rejects null entries.
     */
    public ItemRegistry(final ItemEntry[] entries, final Function<String, String> resolveBlock, final BaseGameVersion baseGameVersion) {
        Objects.requireNonNull(baseGameVersion);
        this.registrations = List.of(entries.clone());
        this.definitions = BuiltinItemRegistry.create(this.registrations, resolveBlock);
        this.ids = this.definitions.definitions().stream().collect(Collectors.toUnmodifiableMap(NativeItemDefinitions.Definition::identifier, NativeItemDefinitions.Definition::id));

        Map<String, Set<NativeItemDefinitions.Definition<?>>> index = new HashMap<>();
        // Only ownedDefinitions are indexed by tag, while ids and definitions() cover the full
        // definitions list.
        for (NativeItemDefinitions.Definition<ItemDefinitionProperties> definition : this.definitions.ownedDefinitions()) {
            final BaseGameVersion minimum = definition.receiver().minimumBaseGameVersion();
            // A definition is left out of the tag index only when it declares a valid minimum and
            // the configured version is lower than that minimum; definitions without a valid
            // minimum are always indexed.
            if (minimum.valid() && baseGameVersion.isLowerThan(minimum)) {
                continue;
            }
            for (String tag : definition.receiver().tags()) {
                index.computeIfAbsent(tag, ignored -> new HashSet<>()).add(definition);
            }
        }
        // Each tag's HashSet is copied into an immutable set, so callers of tagMembers and
        // tagIndex cannot change the index.
        this.tagIndex = index.entrySet().stream().collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> Set.copyOf(entry.getValue())));
    }

    public Map<String, Integer> ids() {
        return this.ids;
    }
    public List<? extends NativeItemDefinitions.Definition<?>> definitions() {
        return this.definitions.definitions();
    }
    public List<ItemEntry> registrations() {
        return this.registrations;
    }
    public NativeItemDefinitions.Definition<?> definition(final String identifier) {
        return this.definitions.exact(identifier);
    }
    public NativeItemDefinitions.Definition<?> definition(final int id) {
        return this.definitions.numeric(id);
    }
    /**
     * Prefers the definition already attached to the item and falls back to an exact identifier
     * lookup; a null item yields null rather than throwing.
     */
    public NativeItemDefinitions.Definition<?> definition(final BedrockItem item) {
        if (item == null) return null;
        return item.definition() != null ? item.definition() : this.definition(item.identifier());
    }
    public String identifier(final BedrockItem item) {
        final var definition = this.definition(item);
        return definition != null ? definition.identifier() : null;
    }
    /**
     * A null definition gives an empty list, so callers can chain definition(item) without a null
     * check.
     */
    public List<String> tags(final NativeItemDefinitions.Definition<?> definition) {
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).tags() : List.of();
    }
    public List<String> tags(final BedrockItem item) {
        return this.tags(this.definition(item));
    }
    /**
     * Unlike most accessors here, this has no null guard, so the definition must be non-null.
     */
    public BaseGameVersion minimumBaseGameVersion(final NativeItemDefinitions.Definition<?> definition) {
        return ((ItemDefinitionProperties) definition.receiver()).minimumBaseGameVersion();
    }
    /**
     * An empty tag gives an empty set without touching the index, and an unknown tag also gives an
     * empty set; a null tag throws at isEmpty.
     */
    public Set<NativeItemDefinitions.Definition<?>> tagMembers(final String tag) {
        return tag.isEmpty() ? Set.of() : this.tagIndex.getOrDefault(tag, Set.of());
    }
    public Map<String, Set<NativeItemDefinitions.Definition<?>>> tagIndex() {
        return this.tagIndex;
    }
    /**
     * Compares by reference, so two unresolvable items are not the same definition, because null
     * never matches.
     */
    public boolean sameDefinition(final BedrockItem first, final BedrockItem second) {
        final var definition = this.definition(first);
        return definition != null && definition == this.definition(second);
    }
    /**
     * Looser than sameDefinition: two distinct definition objects count as the same item when both
     * numeric id and identifier match.
     */
    public boolean sameItem(final BedrockItem first, final BedrockItem second) {
        final var a = this.definition(first);
        final var b = this.definition(second);
        return a != null && b != null && a.id() == b.id() && a.identifier().equals(b.identifier());
    }

    public NativeItemDefinitions.Definition<?> directDefinition(final String name) {
        return this.definitions.direct(name);
    }
    /**
     * The associated block comes from the cooking properties; createRecipeResult uses a non-null
     * value to force the auxiliary value to zero.
     */
    public String associatedBlock(final NativeItemDefinitions.Definition<?> definition) {
        return ((ItemDefinitionProperties) definition.receiver()).cooking().blockIdentifier();
    }
    public String identifier(final int id) {
        final var definition = this.definitions.numeric(id);
        return definition != null ? definition.identifier() : null;
    }
    public NativeItemDefinitions.Lookup<?> lookup(final String name, final int auxiliary) {
        return this.definitions.lookup(name, auxiliary);
    }
    public NativeItemDefinitions.Lookup<?> lookup(final NativeItemName name) {
        return this.definitions.lookup(name);
    }
    public Integer armorSlot(final BedrockItem item) {
        final var definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).armorSlot() : null;
    }
    public boolean allowsOffhand(final BedrockItem item) {
        final var definition = this.definition(item);
        return definition != null && ((ItemDefinitionProperties) definition.receiver()).offhand();
    }
    public ItemStackingProperties stackingProperties(final BedrockItem item) {
        final var definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).stacking() : null;
    }
    public ItemAirUseProperties airUseProperties(final NativeItemDefinitions.Definition<?> definition) {
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).airUse() : ItemAirUseProperties.NONE;
    }
    public ItemAirUseProperties airUseProperties(final BedrockItem item) {
        return this.airUseProperties(this.definition(item));
    }
    public ItemStorageProperties storageProperties(final BedrockItem item) {
        final var definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).storage() : ItemStorageProperties.NONE;
    }
    public NativeStoragePolicy storagePolicy(final BedrockItem item,
                                             final NativeRecipeDescriptor.Registry recipes,
                                             final Integer molangVersion) {
        final var definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).storagePolicy(recipes, molangVersion) : null;
    }
    /**
     * Unknown ids report category 0, which is the same value a known definition may hold, so 0
     * does not prove the id exists.
     */
    public int creativeCategory(final int id) {
        final var definition = this.definitions.numeric(id);
        return definition != null ? definition.receiver().category() : 0;
    }
    /**
     * Package-private writer that changes the shared definition receiver, so the new category is
     * seen by every holder of that definition; returns false and changes nothing for an unknown
     * id.
     */
    boolean assignCreativeCategory(final int id, final int category) {
        final var definition = this.definitions.numeric(id);
        if (definition == null) return false;

        definition.receiver().category(category);
        return true;
    }
    public boolean hasComplexAlias(final String name) {
        return BuiltinItemAliases.hasComplexAlias(name);
    }
    public List<String> complexAliasMembers(final String name) {
        return BuiltinItemAliases.members(name);
    }
    public NativeItemName rewriteLegacyName(final NativeItemName query) {
        return BuiltinItemAliases.rewrite(query);
    }

    public ItemRecipeKey recipeKey(final BedrockItem item,
                                   final BlockItemDescriptor block) {
        final ItemRecipeDescriptor descriptor = this.recipeDescriptor(item, block);
        return descriptor != null ? descriptor.key() : null;
    }

    /**
     * Null or empty items have no recipe descriptor; numeric ids met while building the descriptor
     * are resolved through numericRecipeDefinition.
     */
    public ItemRecipeDescriptor recipeDescriptor(final BedrockItem item,
                                                 final BlockItemDescriptor block) {
        if (item == null || item.isEmpty()) {
            return null;
        }
        return ItemRecipeDescriptor.fromDefinition(
                item.identifier(),
                item.data(),
                block,
                this::numericRecipeDefinition
        );
    }

    public BedrockItem createNetworkItem(final int identifier,
                                         final short metadata,
                                         final byte amount,
                                         final ItemStackHeader.Block runtimeBlock,
                                         final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock) {
        // The header factory resolves the definition and its canonical form through this
        // registry's callbacks, and construct turns the header into a BedrockItem.
        return construct(ItemStackHeader.fromNetwork(identifier, metadata, amount, runtimeBlock, associatedBlock, this::definition, this::canonicalDefinition));
    }

    public BedrockItem createRecipeResult(final int identifier,
                                          final short metadata,
                                          final byte amount,
                                          final ItemStackHeader.Block runtimeBlock,
                                          final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock) {
        // An id with no definition yields an empty item instead of an item with an unresolved id.
        final var selected = this.definition(identifier);
        if (selected == null) {
            return BedrockItem.empty();
        }

        // Block-associated items always use auxiliary 0; other items have negative metadata
        // clamped, so -1 becomes 0 while 5 stays 5.
        final short auxiliary = this.associatedBlock(selected) != null ? 0 : (short) Math.max(0, metadata);
        return this.createNetworkItem(identifier, auxiliary, amount, runtimeBlock, associatedBlock);
    }

    public BedrockItem createDefinitionItem(final NativeItemDefinitions.Definition<?> definition,
                                            final int metadata,
                                            final int amount,
                                            final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock) {
        return construct(ItemStackHeader.fromDefinition(definition, metadata, amount, associatedBlock, this::definition, this::canonicalDefinition));
    }

    public BedrockItem createNamedItem(final String name,
                                       final int metadata,
                                       final int amount,
                                       final BiFunction<NativeItemDefinitions.Definition<?>, Short, ItemStackHeader.Block> associatedBlock) {
        return construct(ItemStackHeader.fromNamed(this.lookup(name, metadata), amount, associatedBlock, this::definition, this::canonicalDefinition));
    }

    /**
     * A null header maps to an empty item; a header without a definition still produces an item
     * with numeric id 0 and the header's metadata and amount.
     */
    static BedrockItem construct(final ItemStackHeader header) {
        if (header == null) return BedrockItem.empty();

        final BedrockItem item = header.definition() != null
                ? new BedrockItem(header.definition(), header.metadata(), header.amount())
                : new BedrockItem(0, header.metadata(), header.amount());
        // The block runtime id is set only when the header carries a block, so items without a
        // block keep whatever BedrockItem sets by default.
        if (header.block() != null) item.setBlockRuntimeId(header.block().runtimeId());

        return item;
    }

    /**
     * Maps a selected definition plus auxiliary value to the definition the lookup table gives for
     * that exact name and auxiliary pair.
     */
    NativeItemDefinitions.Definition<?> canonicalDefinition(final NativeItemDefinitions.Definition<?> selected, final Short auxiliary) {
        // A missing auxiliary is accepted only when the identifier has a priority entry or is
        // known to be metadata-independent; otherwise the item cannot be resolved without
        // guessing, so it throws.
        if (auxiliary == null && this.definitions.priority(selected.identifier()) == null && !BuiltinItemAliases.metadataIndependent(selected.identifier())) {
            throw new IllegalArgumentException("Missing native block auxiliary for metadata-dependent Item " + selected.identifier());
        }
        // A null auxiliary that passed the check is looked up as auxiliary 0.
        return this.lookup(new NativeItemName(selected.identifier(), auxiliary != null ? auxiliary : 0)).definition();
    }

    /**
     * The id is narrowed to a short before lookup, and 0 and -1 after narrowing mean no item; for
     * example 65536 narrows to 0 and 65535 narrows to -1, so both give null.
     */
    private NativeItemDefinitions.Definition<?> numericRecipeDefinition(final int id) {
        final short narrowed = (short) id;
        return narrowed != 0 && narrowed != -1 ? this.definition(narrowed) : null;
    }

    public ItemCookingProperties cookingProperties(final BedrockItem item) {
        final var definition = this.definition(item);
        return definition != null ? ((ItemDefinitionProperties) definition.receiver()).cooking() : ItemCookingProperties.NONE;
    }
    /**
     * Built fresh on each call from every definition, keyed by identifier; like the other map
     * builders below, toUnmodifiableMap throws if any property value is null.
     */
    public Map<String, ItemCookingProperties> cookingProperties() {
        return this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(NativeItemDefinitions.Definition::identifier, definition -> definition.receiver().cooking()));
    }

    public String customName(final String identifier, final CompoundTag data) {
        final var definition = this.definitions.exact(identifier);
        return definition != null ? NativeItemNames.customName(data, definition.receiver().writtenBook()) : null;
    }
    public String componentDescription(final String identifier) {
        final var definition = this.definitions.exact(identifier);
        return definition != null ? definition.receiver().description() : null;
    }
    public String ordinaryNameKey(final String identifier, final Short auxiliaryData, final CompoundTag data, final ItemNameContext context) {
        final var definition = this.definitions.exact(identifier);
        return definition != null ? definition.receiver().ordinaryName(auxiliaryData, data, context) : null;
    }
    /**
     * Unresolvable items get an empty string; the ordinary name is wrapped in a supplier, so it is
     * only computed and translated if NativeItemNames.primary asks for it.
     */
    public String primaryName(final BedrockItem item, final ItemNameContext context, final BiFunction<String, List<String>, String> formatter) {
        final var definition = this.definition(item);
        if (definition == null) return "";
        final var properties = (ItemDefinitionProperties) definition.receiver();
        return NativeItemNames.primary(true, item.tag(), properties.writtenBook(),
                () -> context.translate().apply(properties.ordinaryName(item.data(), item.tag(), context)),
                context.translate(), formatter);
    }
    /**
     * An item counts as empty when it is null, reports itself empty, cannot be resolved, or
     * resolves to minecraft:air.
     */
    public boolean isEmpty(final BedrockItem item) {
        final var definition = this.definition(item);
        return item == null || item.isEmpty() || definition == null || definition.identifier().equals("minecraft:air");
    }
    /**
     * Passes this registry's isEmpty as the emptiness test, so described contents are judged empty
     * by the same rule as above.
     */
    public String secondaryDescription(final BedrockItem item, final boolean creative, final ItemDescriptionContext context) {
        final var definition = this.definition(item);
        if (definition == null) return "";
        return BuiltinItemDescriptions.describe(((ItemDefinitionProperties) definition.receiver()).secondaryDescription(),
                definition.identifier(), item, creative, context, this::isEmpty);
    }
    public Map<String, ItemFoodProperties> foodProperties() {
        return this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(NativeItemDefinitions.Definition::identifier, definition -> definition.receiver().food()));
    }
    /**
     * Collects the identifiers of every definition whose receiver marks it as component-based.
     */
    public Set<String> componentItems() {
        return this.definitions.definitions().stream().filter(definition -> definition.receiver().component())
                .map(NativeItemDefinitions.Definition::identifier).collect(Collectors.toUnmodifiableSet());
    }
    public Map<String, ItemStackingProperties> stackingProperties() {
        return this.definitions.definitions().stream()
                .collect(Collectors.toUnmodifiableMap(NativeItemDefinitions.Definition::identifier, definition -> definition.receiver().stacking()));
    }
}
