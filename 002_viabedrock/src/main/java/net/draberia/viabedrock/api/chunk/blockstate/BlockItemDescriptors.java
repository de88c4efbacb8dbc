/*
 * Assigns each canonical Bedrock block state an item descriptor made of the block's integer legacy
 * id and an auxiliary value packed from its property values, and checks caller-supplied
 * descriptors for custom states. The constructor groups palette states by identifier, keeping only
 * states whose tag holds an integer block_id, and hands each group to appendBuiltin. It then
 * checks the custom map against the same palette. Allowed property values come from a bundled JSON
 * resource read once at class load, so a missing or mismatched resource fails class
 * initialization. resolve prefers a custom descriptor over a built-in one.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;

public final class BlockItemDescriptors {

    /**
     * Maps each property name to its ordered list of allowed values; the position of a value in
     * this list is the number that gets packed into the auxiliary value.
     */
    private static final Map<String, List<String>> PROPERTY_VALUES = loadPropertyValues();

    private final Map<BlockState, BlockItemDescriptor> builtin;
    private final Map<BlockState, BlockItemDescriptor> custom;

    public BlockItemDescriptors(final List<BedrockBlockState> palette, final Map<BlockState, BlockItemDescriptor> custom) {
        final Map<String, List<BedrockBlockState>> groups = new LinkedHashMap<>();
        // This is an identity set, so a custom key counts as registered only when it is the same
        // instance as a palette entry, not merely an equal state.
        final Set<BlockState> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        registered.addAll(palette);
        for (final BedrockBlockState state : palette) {
            if (state.blockStateTag().get("block_id") instanceof IntTag) {
                groups.computeIfAbsent(state.namespacedIdentifier(), ignored -> new ArrayList<>()).add(state);
            }
        }

        final Map<BlockState, BlockItemDescriptor> builtin = new HashMap<>();
        for (final List<BedrockBlockState> states : groups.values()) {
            appendBuiltin(states, builtin);
        }
        final Map<BlockState, BlockItemDescriptor> ownedCustom = new IdentityHashMap<>();
        for (final Map.Entry<BlockState, BlockItemDescriptor> entry : custom.entrySet()) {
            // A custom key whose identifier also names a built-in group is rejected, so no palette
            // state can receive both a built-in and a custom descriptor.
            if (!registered.contains(entry.getKey()) || groups.containsKey(entry.getKey().namespacedIdentifier())) {
                throw new IllegalArgumentException("Custom descriptor must refer to a registered custom state");
            }
            ownedCustom.put(entry.getKey(), entry.getValue());
        }
        this.builtin = Map.copyOf(builtin);
        this.custom = Collections.unmodifiableMap(ownedCustom);
    }

    /**
     * Custom entries are looked up by identity first; built-in entries are keyed by equality, so
     * an equal but distinct state still finds its built-in descriptor.
     */
    public BlockItemDescriptor resolve(final BlockState state) {
        if (state == null) {
            return null;
        }
        final BlockItemDescriptor custom = this.custom.get(state);
        return custom != null ? custom : this.builtin.get(state);
    }

    private static void appendBuiltin(final List<BedrockBlockState> states, final Map<BlockState, BlockItemDescriptor> result) {
        final BedrockBlockState first = states.getFirst();
        final int legacyId = first.blockStateTag().getIntTag("block_id").asInt();
        final List<Domain> domains = new ArrayList<>();
        // For each property, observed collects values in palette order and firstChange records the
        // index where a second distinct value first appears; a property with one value keeps
        // states.size() and sorts last.
        for (final String property : first.properties().keySet()) {
            final Set<String> observed = new LinkedHashSet<>();
            int firstChange = states.size();
            for (int index = 0; index < states.size(); index++) {
                final String value = states.get(index).properties().get(property);
                if (observed.add(value) && observed.size() == 2) {
                    firstChange = index;
                }
            }
            final List<String> values = PROPERTY_VALUES.get(property);
            // The observed values, in order of first appearance, must be a prefix of the canonical
            // list, so observing [false, true] passes only if the list starts with false and then
            // true.
            if (values == null || observed.size() > values.size() || !List.copyOf(observed).equals(values.subList(0, observed.size()))) {
                throw new IllegalStateException("Unexpected canonical block property domain: " + property);
            }
            domains.add(new Domain(property, values.subList(0, observed.size()), firstChange));
        }
        // Properties that change earliest in palette order, so cycle fastest, take the lowest
        // bits.
        domains.sort(Comparator.comparingInt(Domain::firstChange));
        final Map<String, Integer> shifts = new HashMap<>();
        int bits = 0;
        for (final Domain domain : domains) {
            shifts.put(domain.name, bits);
            // This adds the bit length of n-1, the bits needed for n values: n=1 adds 0 bits, n=2
            // adds 1, and n=3 or n=4 add 2.
            bits += 32 - Integer.numberOfLeadingZeros(domain.values.size() - 1);
        }
        if (bits > 16) {
            throw new IllegalStateException("Canonical block metadata exceeds an unsigned short");
        }

        int previous = -1;
        for (final BedrockBlockState state : states) {
            if (state.blockStateTag().getIntTag("block_id").asInt() != legacyId
                || !state.properties().keySet().equals(first.properties().keySet())) {
                throw new IllegalStateException("Inconsistent canonical block palette");
            }
            int auxiliary = 0;
            for (final Domain domain : domains) {
                // With a two-value property at shift 0 and a four-value property at shift 1, a
                // state at indexes 1 and 2 packs to 1 | 2<<1 = 5.
                auxiliary |= domain.values.indexOf(state.properties().get(domain.name)) << shifts.get(domain.name);
            }
            // Values must strictly rise along the palette, which rejects duplicate states and any
            // palette whose order differs from the packing order.
            if (auxiliary <= previous) {
                throw new IllegalStateException("Canonical block palette is outside auxiliary order");
            }
            result.put(state, new BlockItemDescriptor(legacyId, (short) auxiliary));
            previous = auxiliary;
        }
    }

    private static Map<String, List<String>> loadPropertyValues() {
        try (final InputStream stream = BlockItemDescriptors.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_property_values.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing native block property values");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2225) {
                throw new IllegalStateException("Native block property values do not match the target protocol");
            }
            final Map<String, List<String>> values = new HashMap<>();
            for (final Map.Entry<String, JsonElement> entry : data.getAsJsonObject("properties").entrySet()) {
                final List<String> domain = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(value -> domain.add(value.getAsString()));
                values.put(entry.getKey(), List.copyOf(domain));
            }
            return Map.copyOf(values);
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native block property values", error);
        }
    }

    private record Domain(String name, List<String> values, int firstChange) {
    }
}
