/*
 * Accumulates one item's definition as the registry reads it. The constructor seeds defaults from
 * the builtin factory definition or from the item kind, and every read() call layers one
 * components compound onto them. Each property object folds new data in through its own
 * withComponentData-style method, while wearable slot, off-hand and creative category are tracked
 * here across calls, so a later read can override an earlier one. Getters expose the current
 * state; storagePolicy() binds the storage policy lazily and caches the result per policy object
 * and Molang version.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.container.NativeRecipeDescriptor;
import net.draberia.viabedrock.api.model.container.NativeStoragePolicy;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

final class ItemDefinitionProperties {

    private final String identifier;
    private final Kind kind;
    private final BuiltinItemFactories.Definition builtin;
    private final String block;
    private final BaseGameVersion minimumBaseGameVersion;
    /**
     * Copy of every read() input in arrival order; updates() hands out fresh copies.
     */
    private final List<CompoundTag> updates = new ArrayList<>();

    private ItemStackingProperties stacking;
    private ItemStorageProperties storage = ItemStorageProperties.NONE;
    private ItemAirUseProperties airUse = ItemAirUseProperties.NONE;
    /**
     * Cache key for storagePolicy: the policy object last bound, compared by identity.
     */
    private ItemStoragePolicy storagePolicySource;
    private NativeStoragePolicy storagePolicy;
    private Integer storagePolicyVersion;
    private boolean storagePolicyAttempted;
    private ItemCookingProperties cooking;
    private ItemFoodProperties food = ItemFoodProperties.NONE;
    private ItemBlockPlacer blockPlacer;
    /**
     * null until a wearable component is seen, -1 when its slot string is absent or unknown,
     * otherwise 0 to 6 from the slot table in read().
     */
    private Integer wearableSlot;
    /**
     * null until an allow_off_hand component is seen; it then overrides offhand unless the
     * wearable slot is the off hand.
     */
    private Boolean offhandComponent;
    private boolean offhand;
    /**
     * Kept in 0–255 once set by read() or category(int); items without a builtin start at 4.
     */
    private int category;
    private String description;
    private List<String> tags;

    ItemDefinitionProperties(
        final String identifier,
        final Kind kind,
        final BuiltinItemFactories.Definition builtin,
        final String block,
        final boolean blockItem,
        final BaseGameVersion minimumBaseGameVersion
    ) {
        this.identifier = identifier;
        this.kind = kind;
        this.builtin = builtin;
        this.block = block;
        // Only builtin items start with list-based air use; other kinds rely on read().
        if (kind == Kind.BUILTIN) this.airUse = ItemAirUseProperties.builtinConstructor(identifier);
        this.minimumBaseGameVersion = minimumBaseGameVersion;
        this.tags = switch (kind) {
            case BUILTIN, BLOCK, SLAB, DOOR -> BuiltinItemFactories.tags(identifier);
            case LEGACY, COMPONENT -> List.of();
        };
        // A builtin definition supplies stacking, cooking, category, off-hand and description;
        // otherwise the defaults depend on whether the kind is COMPONENT.
        this.stacking = builtin != null ? builtin.stacking()
            : (kind == Kind.COMPONENT ? ComponentItemStackingProperties.DEFAULT : LegacyItemStackingProperties.DEFAULT);
        this.cooking = builtin != null ? builtin.cooking() : new ItemCookingProperties(false, block, false);
        this.blockPlacer = blockItem ? new ItemBlockPlacer(identifier, false, true, false) : ItemBlockPlacer.NONE;
        this.category = builtin != null ? builtin.creativeCategory() : 4;
        this.offhand = builtin != null && builtin.offhand();
        // Component items default to "item." plus the namespace-stripped identifier; other
        // non-builtin kinds leave description null so ordinaryName() derives one.
        this.description = builtin != null ? builtin.componentDescription()
            : (kind == Kind.COMPONENT ? ItemDefinitionProperties.ordinaryDescription(identifier) : null);
    }

    void read(final CompoundTag components, final Function<String, String> block) {
        this.updates.add(components.copy());
        // Unless the item is data-driven, air use merges nothing and food skips its component-only
        // keys.
        this.airUse = this.airUse.withComponentData(components, this.component());
        this.food = this.food.withComponentData(components, this.component());
        this.stacking = this.stacking.withComponentData(components);
        this.storage = this.storage.withComponentData(components);
        this.cooking = this.component() ? this.cooking.withComponentItemData(components, this.identifier, block)
            : this.cooking.withLegacyItemData(components, block);
        if (this.component()) {
            // Non-string and empty entries are dropped; the rest merge after existing tags without
            // duplicates.
            if (components.get("item_tags") instanceof final ListTag<?> tags) {
                final List<String> added = new ArrayList<>();
                for (final var tag : tags) if (tag instanceof final StringTag string && !string.getValue().isEmpty())
                    added.add(string.getValue());
                this.addTags(added);
            }
            if (components.get("minecraft:wearable") instanceof final CompoundTag wearable) {
                // A wearable without a recognized slot still counts as wearable, with -1.
                if (this.wearableSlot == null) this.wearableSlot = -1;
                // Matching ignores case, e.g. "Slot.Armor.Chest" gives 3; an unknown slot keeps
                // the previous value.
                if (wearable.get("slot") instanceof final StringTag slot) this.wearableSlot = switch (slot.getValue().toLowerCase(Locale.ROOT)) {
                    case "slot.weapon.mainhand" -> 0;
                    case "slot.weapon.offhand" -> 1;
                    case "slot.armor.head" -> 2;
                    case "slot.armor.chest" -> 3;
                    case "slot.armor.legs" -> 4;
                    case "slot.armor.feet" -> 5;
                    case "slot.armor.body" -> 6;
                    default -> this.wearableSlot;
                };
            }
            if (components.get("item_properties") instanceof final CompoundTag properties) {
                // The presence of item_properties resets both values: a missing allow_off_hand
                // means false and a missing creative_category means 0. The category keeps its low
                // byte, so 260 becomes 4.
                this.offhand = properties.get("allow_off_hand") instanceof final ByteTag value && value.asByte() != 0;
                this.category = properties.get("creative_category") instanceof final IntTag value ? value.asInt() & 0xff : 0;
            }
            if (components.get("minecraft:allow_off_hand") instanceof final CompoundTag allowOffhand) {
                if (this.offhandComponent == null) this.offhandComponent = false;
                // A compound without a byte value counts as false.
                if (allowOffhand.get("value") instanceof final ByteTag value) this.offhandComponent = value.asByte() != 0;
            }
            // An off-hand wearable always wins; otherwise an explicit allow_off_hand component
            // decides, and with neither the item_properties or builtin value stays.
            if (this.wearableSlot != null && this.wearableSlot == 1) this.offhand = true;
            else if (this.offhandComponent != null) this.offhand = this.offhandComponent;
            // Armor wearables without an explicit maximum stack size stack to one.
            if (this.wearableSlot != null && this.wearableSlot > 1
                && this.stacking instanceof final ComponentItemStackingProperties properties
                && properties.componentMaximum() == null)
                this.stacking = new ComponentItemStackingProperties(1, null, properties.stackedByData(), properties.damageable());
            if (components.get("minecraft:block_placer") instanceof final CompoundTag placer)
                this.blockPlacer = this.blockPlacer.withNetworkData(placer, this.identifier, block);
        }
        // Only COMPONENT items take a display name; an empty value restores the default "item."
        // description.
        if (this.kind == Kind.COMPONENT && components.get("minecraft:display_name") instanceof final CompoundTag name && name.get("value") instanceof final StringTag value)
            this.description = value.getValue().isEmpty() ? ItemDefinitionProperties.ordinaryDescription(this.identifier) : value.getValue();
    }

    BaseGameVersion minimumBaseGameVersion() {
        return this.minimumBaseGameVersion;
    }

    boolean component() {
        // A builtin's item version decides, so builtins marked DataDriven read components like
        // COMPONENT items.
        return this.builtin != null ? this.builtin.version() == ItemVersion.DataDriven : this.kind == Kind.COMPONENT;
    }

    List<String> tags() {
        return this.tags;
    }

    void addTags(final List<String> additional) {
        if (additional.isEmpty()) return;
        // Existing tags keep their order and come first; duplicates are dropped and the result is
        // immutable.
        final LinkedHashSet<String> merged = new LinkedHashSet<>(this.tags);
        merged.addAll(additional);
        this.tags = List.copyOf(merged);
    }

    BuiltinItemFactories.Definition builtin() {
        return this.builtin;
    }

    String block() {
        return this.block;
    }

    ItemAirUseProperties airUse() {
        return this.airUse;
    }

    ItemBlockPlacer blockPlacer() {
        return this.blockPlacer;
    }

    ItemFoodProperties food() {
        return this.food;
    }

    ItemCookingProperties cooking() {
        return this.cooking;
    }

    Integer armorSlot() {
        final boolean block = BuiltinItemFactories.headBlock(this.cooking.blockIdentifier());
        if (this.component() && this.wearableSlot != null) {
            // Wearable slots 2 to 6 map to armor slots 0 to 4, e.g. armor.legs (4) gives 2.
            return this.wearableSlot >= 2 && this.wearableSlot <= 6 || block ? this.wearableSlot - 2 : null;
        }
        if (this.builtin != null && this.builtin.armorSlot() != null) return this.builtin.armorSlot();
        // Head blocks without another rule take slot 0, or 4 when the builtin marks slotFour;
        // everything else has no armor slot.
        return block ? (this.builtin != null && this.builtin.slotFour() ? 4 : 0) : null;
    }

    ItemStackingProperties stacking() {
        return this.stacking;
    }

    boolean offhand() {
        return this.offhand;
    }

    int category() {
        return this.category;
    }

    ItemStorageProperties storage() {
        return this.storage;
    }

    NativeStoragePolicy storagePolicy(final NativeRecipeDescriptor.Registry registry, final Integer molangVersion) {
        // A new or changed policy object clears the cache so it is bound afresh.
        if (this.storagePolicySource != this.storage.policy()) {
            this.storagePolicySource = this.storage.policy();
            this.storagePolicy = null;
            this.storagePolicyVersion = null;
            this.storagePolicyAttempted = false;
        }
        if (this.storagePolicySource == null) return null;
        // A policy bound without a Molang version fits every version, so it is reused.
        if (this.storagePolicy != null && this.storagePolicy.molangVersion() == null) return this.storagePolicy;
        // A version-specific policy is withheld when the caller gives no version.
        if (this.storagePolicy != null && molangVersion == null) return null;
        // Retry only after a policy change or a different Molang version.
        if (!this.storagePolicyAttempted || !Objects.equals(this.storagePolicyVersion, molangVersion)) {
            this.storagePolicy = NativeStoragePolicy.bind(this.storagePolicySource, registry, molangVersion);
            this.storagePolicyVersion = molangVersion;
            this.storagePolicyAttempted = true;
        }
        return this.storagePolicy;
    }

    void category(final int category) {
        // Keeps only the low byte, e.g. 300 becomes 44.
        this.category = category & 0xff;
    }

    String description() {
        return this.description;
    }

    List<CompoundTag> updates() {
        return this.updates.stream().map(CompoundTag::copy).toList();
    }

    BuiltinItemFactories.SecondaryDescription secondaryDescription() {
        return this.builtin != null ? this.builtin.secondaryDescription()
            : BuiltinItemFactories.SecondaryDescription.COMMON;
    }

    boolean writtenBook() {
        return this.builtin != null && this.identifier.equals("minecraft:written_book") && !this.component();
    }

    String ordinaryName(final Short aux, final CompoundTag userData, final ItemNameContext context) {
        // A description from the builtin, the constructor or a display_name wins over every
        // derived key.
        if (this.description != null) return this.description;
        if (this.builtin != null) {
            return this.builtin.ordinaryName() != null ? this.builtin.ordinaryName().key(this.identifier, aux, userData, context) : null;
        }
        // Non-builtin block and slab items use the block name key; others fall back to the
        // description key plus ".name".
        return this.block != null && (this.kind == Kind.BLOCK || this.kind == Kind.SLAB)
            ? new BuiltinItemName.Block(BuiltinItemName.BlockKind.BLOCK, this.block, null, null).key(this.identifier, aux, userData, context)
            : ItemDefinitionProperties.ordinaryDescription(this.identifier) + ".name";
    }

    private static String ordinaryDescription(final String identifier) {
        return "item." + Key.stripMinecraftNamespace(identifier);
    }

    enum Kind {
        BUILTIN,
        LEGACY,
        COMPONENT,
        BLOCK,
        SLAB,
        DOOR
    }
}
