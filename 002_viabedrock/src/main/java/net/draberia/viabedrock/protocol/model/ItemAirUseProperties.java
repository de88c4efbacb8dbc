/*
 * Works out whether an item keeps a use action when aimed at air, either by being thrown or by a
 * legacy use trigger, and whether a shooter releases when use stops. fromRegistration picks a
 * starting value from fixed identifier lists by item version. It then merges component flags
 * through withComponentData.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

public record ItemAirUseProperties(boolean throwableItem, boolean useableItem, boolean releaseOnStop) {

    public static final ItemAirUseProperties NONE = new ItemAirUseProperties(false, false);

    /**
     * Items thrown without any component data; builtinConstructor adds the snowball.
     */
    private static final Set<String> LEGACY_THROWABLES = Set.of(
        "minecraft:egg",
        "minecraft:ender_pearl",
        "minecraft:ender_eye",
        "minecraft:experience_bottle",
        "minecraft:trident",
        "minecraft:splash_potion",
        "minecraft:lingering_potion"
    );

    public ItemAirUseProperties(final boolean throwableItem, final boolean useableItem) {
        this(throwableItem, useableItem, false);
    }

    public static ItemAirUseProperties legacyConstructor(final String identifier) {
        return LEGACY_THROWABLES.contains(identifier) ? new ItemAirUseProperties(true, false) : NONE;
    }

    public static ItemAirUseProperties builtinConstructor(final String identifier) {
        return "minecraft:snowball".equals(identifier) ? new ItemAirUseProperties(true, false) : legacyConstructor(identifier);
    }

    public static ItemAirUseProperties fromRegistration(final ItemEntry entry) {
        // Version None falls back to the entry's own componentBased flag.
        final boolean componentBased = entry.version() == ItemVersion.DataDriven || (entry.version() == ItemVersion.None && entry.componentBased());
        final CompoundTag definition = entry.componentData();
        // A missing or non-compound "components" entry becomes an empty tag, so the merge adds
        // nothing.
        final CompoundTag components = definition != null && definition.get("components") instanceof final CompoundTag tag
            ? tag : new CompoundTag();
        // E.g. a legacy-version trident gets throwable from the list, while a DataDriven item
        // starts at NONE and gains flags only from its components.
        final ItemAirUseProperties initial = entry.version() == ItemVersion.None
            ? builtinConstructor(entry.identifier())
            : (componentBased ? NONE : legacyConstructor(entry.identifier()));
        return initial.withComponentData(components, componentBased);
    }

    public ItemAirUseProperties withComponentData(final CompoundTag components, final boolean componentBased) {
        // Non-component items keep their list-based values unchanged.
        if (!componentBased) return this;
        // Flags only switch on: a present compound sets one, and an absent one leaves it as
        // before.
        return new ItemAirUseProperties(
            this.throwableItem || components.get("minecraft:throwable") instanceof CompoundTag,
            this.useableItem || components.get("minecraft:legacy_trigger_on_use") instanceof CompoundTag,
            this.releaseOnStop || components.get("minecraft:shooter") instanceof CompoundTag
        );
    }

    public boolean retainsAirUse() {
        // releaseOnStop alone does not count.
        return this.throwableItem || this.useableItem;
    }
}
