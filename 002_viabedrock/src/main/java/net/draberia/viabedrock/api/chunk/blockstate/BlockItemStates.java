/*
 * Maps an item's block identifier and metadata value to a palette block state. The constructor
 * replaces every state from the bundled definitions and the legacy table with the palette instance
 * it equals, throwing if none exists, and keeps only identifiers that have a block item
 * descriptor. resolve turns the identifier into a registered name and falls back to that name's
 * default state. For metadata 0 to 63 on minecraft: names, it tries an explicit auxiliary variant,
 * then the legacy table, and caches each answer per name and metadata. The definitions are read
 * once at class load.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;

public final class BlockItemStates {

    private static final Definitions DEFINITIONS = loadDefinitions();

    private final BlockRegistryNames names;
    private final Map<String, BedrockBlockState> defaults;
    private final Map<String, Map<Short, BedrockBlockState>> auxiliary;
    private final Map<String, Integer> legacyIds;
    private final Map<Integer, BedrockBlockState> legacyStates;
    /**
     * Filled lazily by resolve and never cleared; each name holds at most 64 entries because only
     * metadata 0 to 63 reaches it.
     */
    private final Map<String, Map<Short, BedrockBlockState>> cache = new HashMap<>();

    public BlockItemStates(
        final List<BedrockBlockState> palette,
        final BlockRegistryNames names,
        final BlockItemDescriptors descriptors,
        final Map<String, Integer> legacyIds,
        final Map<Integer, BedrockBlockState> legacyStates
    ) {
        this.names = names;
        this.legacyIds = Map.copyOf(legacyIds);
        // Maps each state to the first equal palette instance, so lookups return palette objects
        // rather than the instances parsed from JSON.
        final Map<BlockState, BedrockBlockState> registered = new HashMap<>();
        final Map<String, BedrockBlockState> defaults = new HashMap<>();
        for (final BedrockBlockState state : palette) {
            if (descriptors.resolve(state) != null) {
                registered.putIfAbsent(state, state);
                // The default for an identifier starts as its first described palette state;
                // bundled defaults override it only for identifiers already present here.
                defaults.putIfAbsent(state.namespacedIdentifier(), state);
            }
        }
        DEFINITIONS.defaults.forEach((name, state) -> {
            if (defaults.containsKey(name)) {
                defaults.put(name, requireRegistered(registered, state));
            }
        });

        final Map<Integer, BedrockBlockState> canonicalLegacy = new HashMap<>();
        // Every legacy entry must be registered, whereas bundled defaults and auxiliary entries
        // are skipped for identifiers without a described palette state.
        legacyStates.forEach((id, state) -> canonicalLegacy.put(id, requireRegistered(registered, state)));
        this.legacyStates = Map.copyOf(canonicalLegacy);
        this.defaults = Map.copyOf(defaults);

        final Map<String, Map<Short, BedrockBlockState>> auxiliary = new HashMap<>();
        DEFINITIONS.auxiliary.forEach((name, variants) -> {
            // Variants for identifiers with no described palette state are dropped without being
            // checked.
            if (!defaults.containsKey(name)) {
                return;
            }
            final Map<Short, BedrockBlockState> resolved = new HashMap<>();
            variants.forEach((metadata, state) -> resolved.put(metadata, requireRegistered(registered, state)));
            auxiliary.put(name, Map.copyOf(resolved));
        });
        this.auxiliary = Map.copyOf(auxiliary);
    }

    public BedrockBlockState resolve(final String identifier, final short metadata) {
        final String registered = this.names.resolve(identifier);
        if (registered == null) {
            return null;
        }
        final BedrockBlockState fallback = this.defaults.get(registered);
        // Out-of-range metadata, names outside minecraft: and names without a default all return
        // the default, which may be null, and bypass the cache.
        if (fallback == null || metadata < 0 || metadata > 0x3F || !registered.startsWith("minecraft:")) {
            return fallback;
        }
        return this.cache.computeIfAbsent(registered, ignored -> new HashMap<>())
            .computeIfAbsent(metadata, ignored -> this.resolveUncached(registered, metadata, fallback));
    }

    private BedrockBlockState resolveUncached(final String identifier, final short metadata, final BedrockBlockState fallback) {
        // An explicit auxiliary variant takes priority over the legacy table.
        final BedrockBlockState variant = this.auxiliary.getOrDefault(identifier, Map.of()).get(metadata);
        if (variant != null) {
            return variant;
        }
        final String legacyName = DEFINITIONS.legacyNames.getOrDefault(identifier, identifier);
        final Integer legacyId = this.legacyIds.get(legacyName);
        // The legacy key packs the id above six metadata bits, so id 5 and metadata 3 give 5*64+3
        // = 323; a missing id or key yields the default.
        return legacyId != null ? this.legacyStates.getOrDefault(legacyId << 6 | metadata, fallback) : fallback;
    }

    private static BedrockBlockState requireRegistered(final Map<BlockState, BedrockBlockState> registered, final BlockState state) {
        final BedrockBlockState resolved = registered.get(state);
        if (resolved == null) {
            throw new IllegalStateException("Unregistered block item state: " + state.toBlockStateString());
        }
        return resolved;
    }

    private static Definitions loadDefinitions() {
        try (final InputStream stream = BlockItemStates.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_item_states.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing block item state definitions");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2225) {
                throw new IllegalStateException("Block item state definitions do not match the target protocol");
            }
            final Map<String, BlockState> defaults = new HashMap<>();
            data.getAsJsonObject("defaults").entrySet().forEach(entry -> defaults.put(entry.getKey(), BlockState.fromString(entry.getValue().getAsString())));
            final Map<String, Map<Short, BlockState>> auxiliary = new HashMap<>();
            data.getAsJsonObject("auxiliary").entrySet().forEach(entry -> {
                final Map<Short, BlockState> variants = new HashMap<>();
                entry.getValue().getAsJsonObject().entrySet().forEach(variant -> {
                    final short metadata = Short.parseShort(variant.getKey());
                    // Rejecting values outside 0 to 63 at load keeps every variant reachable,
                    // because resolve only consults auxiliary data in that range.
                    if (metadata < 0 || metadata > 0x3F) {
                        throw new IllegalStateException("Block item auxiliary value is outside the native cache range");
                    }
                    variants.put(metadata, BlockState.fromString(variant.getValue().getAsString()));
                });
                auxiliary.put(entry.getKey(), Map.copyOf(variants));
            });
            final Map<String, String> legacyNames = new HashMap<>();
            data.getAsJsonObject("legacyNames").entrySet().forEach(entry -> legacyNames.put(entry.getKey(), entry.getValue().getAsString()));
            return new Definitions(Map.copyOf(defaults), Map.copyOf(auxiliary), Map.copyOf(legacyNames));
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load block item state definitions", error);
        }
    }

    private record Definitions(Map<String, BlockState> defaults, Map<String, Map<Short, BlockState>> auxiliary, Map<String, String> legacyNames) {
    }
}
