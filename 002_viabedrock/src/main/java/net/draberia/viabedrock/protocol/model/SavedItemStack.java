/*
 * Turns a saved item NBT compound into a BedrockItem. First it resolves a name, from Name, from a
 * string id, or from a numeric id upgraded through a bundled legacy table, and special-cases spawn
 * eggs. Then it resolves the definition through the context's registry and checks that it is
 * valid. After that it may switch the item to its block form, moves damage into the tag for
 * damageable legacy items, and builds either a header-based stack or a plain instance. The legacy
 * table is loaded during class initialization, so a missing or mismatched resource makes the class
 * fail to initialize.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SavedItemStack {
    private static final LegacyIds LEGACY_IDS = loadLegacyIds();

    private SavedItemStack() {
    }

    public static BedrockItem read(final CompoundTag source, final Context context, final Target target) {
        if (source == null) {
            return BedrockItem.empty();
        }

        // A Damage value of any type other than a short counts as 0.
        short auxiliary = source.get("Damage") instanceof ShortTag value ? value.asShort() : 0;
        int identifier = 0;
        String name = "";
        // A Name key holding a value that is not a string leaves the name empty and skips both id
        // keys.
        if (source.contains("Name")) {
            if (source.get("Name") instanceof StringTag value) {
                name = value.getValue();
            }
        } else if (source.get("id") instanceof StringTag value) {
            name = value.getValue();
        } else {
            // Old numeric ids are upgraded through the bundled legacy id table
            final short oldIdentifier = source.get("id") instanceof ShortTag value ? value.asShort() : 0;
            // Pairs with no upgrade row pass through unchanged. For example, old id 5 with aux 2
            // and no matching row stays (5, 2). A missing numeric id becomes id 0.
            final LegacyKey upgraded = LEGACY_IDS.upgrades.getOrDefault(new LegacyKey(oldIdentifier, auxiliary), new LegacyKey(oldIdentifier, auxiliary));
            identifier = upgraded.identifier;
            auxiliary = upgraded.auxiliary;
            // The name is looked up by the upgraded id, and an id with no entry gives an empty
            // name.
            name = LEGACY_IDS.names.getOrDefault(upgraded.identifier, "");
        }
        if (name.equals("minecraft:spawn_egg") && source.contains("ItemIdentifier")) {
            // For example, ItemIdentifier "minecraft:pig" gives "minecraft:pig_spawn_egg". If
            // ItemIdentifier is not a string, the name becomes just "_spawn_egg".
            name = (source.get("ItemIdentifier") instanceof StringTag value ? value.getValue() : "") + "_spawn_egg";
        }

        final ItemRegistry registry = context.registry();
        final NativeItemDefinitions.Lookup<?> named = registry.lookup(name, auxiliary);
        // A successful lookup replaces both the id and the aux. Otherwise the id stays 0 for named
        // items, or the upgraded legacy id for numeric ones.
        if (named.definition() != null) {
            identifier = named.definition().id();
            auxiliary = (short) named.auxiliary();
        }
        // This first header uses aux 0, count 1 and no block, and serves only to check the id. If
        // it comes back null or without a definition, the result is an empty item.
        ItemStackHeader header = ItemStackHeader.initialize(
                identifier,
                (short) 0,
                1,
                null,
                true,
                context::associatedBlock,
                registry::definition,
                registry::canonicalDefinition
        );
        if (header == null || header.definition() == null) {
            return BedrockItem.empty();
        }

        NativeItemDefinitions.Definition<?> definition = header.definition();
        // Negative aux values are raised to 0 only at this point, after the name lookup has
        // already used the raw value.
        auxiliary = (short) Math.max(0, auxiliary);
        // A Count of any type other than a byte becomes 0. On the ITEM_STACK path the byte is read
        // as unsigned, so -1 becomes 255.
        final byte amount = source.get("Count") instanceof ByteTag value ? value.asByte() : 0;
        // The tag is copied, so inserting Damage below leaves the source compound unchanged.
        CompoundTag tag = source.get("tag") instanceof CompoundTag value ? value.copy() : null;

        // An explicit Block compound takes precedence over the block the context associates with
        // the definition and aux.
        ItemStackHeader.Block block = source.get("Block") instanceof CompoundTag blockTag
                ? context.serializedBlock(blockTag)
                : context.associatedBlock(definition, auxiliary);
        if (block != null) {
            final String blockIdentifier = context.blockIdentifier(block);
            // The item is switched to the block's own item definition when the block identifier
            // differs from the item's, or when the name is a block group. If the block's lookup
            // finds nothing, the original definition is kept. If it finds an id the registry
            // cannot resolve, the result is empty.
            if (!blockIdentifier.equals(definition.identifier()) || context.isBlockGroup(name)) {
                final NativeItemDefinitions.Lookup<?> selected = registry.lookup(blockIdentifier, 0);
                if (selected.definition() != null) {
                    if ((definition = registry.definition(selected.definition().id())) == null) {
                        return BedrockItem.empty();
                    }
                    auxiliary = (short) selected.auxiliary();
                }
            }
        }

        // Assumes the definition's receiver is an ItemDefinitionProperties; any other receiver
        // type throws ClassCastException.
        final ItemStackingProperties properties = ((ItemDefinitionProperties) definition.receiver()).stacking();
        // A damageable legacy item whose tag has no Damage gets one from the aux, or from the
        // block's canonical aux, and the aux is then reset to 0.
        if (properties instanceof LegacyItemStackingProperties legacy && legacy.maximumDamage() > 0 && (tag == null || !tag.contains("Damage"))) {
            if (tag == null) {
                tag = new CompoundTag();
            }
            tag.putInt("Damage", effectiveAuxiliary(auxiliary, block));
            auxiliary = 0;
        }
        // 32767 is the wildcard auxiliary value
        if (effectiveAuxiliary(auxiliary, block) == Short.MAX_VALUE) {
            auxiliary = 0;
        }

        final BedrockItem result;
        // ITEM_STACK builds through a second header that carries the block, the unsigned count and
        // a false flag, instead of the true flag used in the first check.
        if (target == Target.ITEM_STACK) {
            header = ItemStackHeader.initialize(
                    definition.id(),
                    auxiliary,
                    Byte.toUnsignedInt(amount),
                    block,
                    false,
                    context::associatedBlock,
                    registry::definition,
                    registry::canonicalDefinition
            );
            result = ItemRegistry.construct(header);
        } else {
            // ITEM_INSTANCE keeps the signed count and stores the block's runtime id directly on
            // the item.
            result = new BedrockItem(definition, auxiliary, amount);
            if (block != null) {
                result.setBlockRuntimeId(block.runtimeId());
            }
        }
        // The tag may be null when the source had none and no Damage was added.
        result.setTag(tag);
        result.setCanPlace(strings(source, "CanPlaceOn"));
        result.setCanBreak(strings(source, "CanDestroy"));
        result.setWasPickedUp(source.get("WasPickedUp") instanceof ByteTag value && value.asByte() != 0);
        return result;
    }

    /**
     * With a block, the block's canonical aux replaces the given aux, unless the given aux is the
     * wildcard. A block without a canonical aux throws IllegalArgumentException, which propagates
     * out of read.
     */
    private static short effectiveAuxiliary(final short auxiliary, final ItemStackHeader.Block block) {
        if (block == null || auxiliary == Short.MAX_VALUE) {
            return auxiliary;
        }
        if (block.canonicalAuxiliary() == null) {
            throw new IllegalArgumentException("Missing native Block auxiliary for saved Item");
        }
        return block.canonicalAuxiliary();
    }

    private static String[] strings(final CompoundTag source, final String key) {
        // A missing key, or a value that is not a list, gives an empty array. List entries that
        // are not strings become empty strings instead of being dropped.
        if (!(source.get(key) instanceof ListTag<?> list)) {
            return new String[0];
        }
        return list.getValue().stream().map(value -> value instanceof StringTag text ? text.getValue() : "").toArray(String[]::new);
    }

    private static LegacyIds loadLegacyIds() {
        final String path = "/assets/viabedrock/data/bedrock/saved_item_ids.json";
        try (final InputStream stream = SavedItemStack.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing native saved Item IDs");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // The resource must declare exactly format 1 and protocol 2225, or loading stops.
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2225) {
                throw new IllegalStateException("Saved Item IDs do not match the target protocol");
            }
            final Map<Short, String> names = new HashMap<>();
            // Name keys are decimal strings parsed as shorts, so a key outside the short range
            // throws.
            data.getAsJsonObject("names").entrySet().forEach(entry -> names.put(
                    Short.parseShort(entry.getKey()),
                    entry.getValue().getAsString()
            ));
            final Map<LegacyKey, LegacyKey> upgrades = new HashMap<>();
            for (final JsonElement entry : data.getAsJsonArray("upgrades")) {
                final JsonObject row = entry.getAsJsonObject();
                final LegacyKey oldKey = new LegacyKey(row.get("oldId").getAsShort(), row.get("oldAux").getAsShort());
                final LegacyKey newKey = new LegacyKey(row.get("newId").getAsShort(), row.get("newAux").getAsShort());
                // A repeated old (id, aux) pair is rejected rather than left for a later row to
                // overwrite.
                if (upgrades.put(oldKey, newKey) != null) {
                    throw new IllegalStateException("Duplicate saved Item ID upgrade");
                }
            }
            // Both maps are stored as immutable copies.
            return new LegacyIds(Map.copyOf(names), Map.copyOf(upgrades));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load native saved Item IDs", e);
        }
    }

    public enum Target {
        ITEM_INSTANCE,
        ITEM_STACK
    }

    /**
     * Supplies the registry and every block-related lookup, so read never needs to know where
     * blocks are resolved.
     */
    public interface Context {
        ItemRegistry registry();

        ItemStackHeader.Block associatedBlock(NativeItemDefinitions.Definition<?> item, short auxiliary);

        ItemStackHeader.Block serializedBlock(CompoundTag block);

        String blockIdentifier(ItemStackHeader.Block block);

        boolean isBlockGroup(String name);
    }

    /**
     * The record's generated equality lets an (id, aux) pair serve as a map key.
     */
    private record LegacyKey(short identifier, short auxiliary) {
    }

    private record LegacyIds(Map<Short, String> names, Map<LegacyKey, LegacyKey> upgrades) {
    }
}
