/*
 * Turns the server's list of item entries into one definition per entry, in list order. Each entry
 * is classified by namespace, placed block and version, built-in entries get properties derived
 * from their identifier, and any component data the entry carries is then read over the result.
 * The block resolver passed in is used both for classification and while reading component data.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.draberia.viabedrock.api.chunk.blockstate.BuiltinBlockNames;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

/**
 * Builds the item definitions of a server's item registry.
 */
final class BuiltinItemRegistry {

    private BuiltinItemRegistry() {
    }

    /**
     * The block an item places by default: the block of the same identifier, when it is a known
     * block.
     */
    static String resolveBlock(final String identifier) {
        // Only an exact identifier match counts, so an item whose block has a different name gets
        // null here.
        return BuiltinBlockNames.get(identifier) != null ? identifier : null;
    }

    /**
     * Vanilla block items become block, slab or door definitions and other vanilla items built-in
     * ones. Other namespaces are component items when their entry says so, and legacy items
     * otherwise. Each entry's component data is then read over its definition.
     */
    static NativeItemDefinitions<ItemDefinitionProperties> create(final List<ItemEntry> entries, final Function<String, String> resolveBlock) {
        final List<NativeItemDefinitions.Definition<ItemDefinitionProperties>> definitions = new ArrayList<>(entries.size());
        for (final ItemEntry entry : entries) {
            final String identifier = entry.identifier();
            final String block = resolveBlock.apply(identifier);
            final boolean vanilla = identifier.startsWith("minecraft:");
            // DataDriven always means a component item, None defers to the entry's own flag, and
            // any other version counts as legacy.
            final boolean component = entry.version() == ItemVersion.DataDriven || entry.version() == ItemVersion.None && entry.componentBased();
            // Among vanilla block items, "_slab" anywhere in the identifier wins over a door
            // ending: "minecraft:oak_slab" is SLAB, "minecraft:oak_door" is DOOR and
            // "minecraft:stone" is BLOCK. Items outside the vanilla namespace never get a block
            // kind here, even when they place a block.
            final ItemDefinitionProperties.Kind kind = vanilla && block != null
                    ? identifier.contains("_slab") ? ItemDefinitionProperties.Kind.SLAB : identifier.endsWith("_door") ? ItemDefinitionProperties.Kind.DOOR : ItemDefinitionProperties.Kind.BLOCK
                    : vanilla ? ItemDefinitionProperties.Kind.BUILTIN : component ? ItemDefinitionProperties.Kind.COMPONENT : ItemDefinitionProperties.Kind.LEGACY;
            // Only built-in items get derived properties; other kinds pass null.
            final BuiltinItemFactories.Definition builtin = kind == ItemDefinitionProperties.Kind.BUILTIN ? BuiltinItemFactories.definition(identifier, block, entry.version()) : null;
            final ItemDefinitionProperties properties = new ItemDefinitionProperties(identifier, kind, builtin, block, block != null, BaseGameVersion.INVALID);
            if (entry.componentData() != null) {
                // Reads the nested components compound when there is one, and otherwise treats the
                // whole component data as the components.
                properties.read(entry.componentData().get("components") instanceof final CompoundTag components ? components : entry.componentData(), resolveBlock);
            }
            definitions.add(new NativeItemDefinitions.Definition<>(identifier, entry.id(), properties));
        }
        return new NativeItemDefinitions<>(definitions);
    }

}
