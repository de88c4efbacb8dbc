/*
 * Builds blockstate JSON for the carrier blocks, note block and redstone wire, whose states hold
 * custom models. Carriers are first picked from the states that have a custom model. Then every
 * state of each picked block gets a variant, so the pack's file fully replaces the vanilla one.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.model.BlockState;

/**
 * Java block state definitions for the carrier blocks whose states stand in for custom blocks.
 */
final class CustomBlockStateDefinitions {

    /**
     * The model each carrier state keeps when it carries no custom block. Note blocks look the
     * same in every state; unused redstone wire states are drawn as a plain dot.
     */
    private static final Map<String, String> VANILLA_MODELS = Map.of(
        "minecraft:note_block", "minecraft:block/note_block",
        "minecraft:redstone_wire", "minecraft:block/redstone_dust_dot"
    );
    /**
     * Only blocks with a vanilla fallback model can carry, so carrier() and the fallback lookup
     * always agree.
     */
    private static final Set<String> CARRIERS = VANILLA_MODELS.keySet();

    private CustomBlockStateDefinitions() {
    }

    static boolean carrier(final BlockState state) {
        return CARRIERS.contains(state.namespacedIdentifier());
    }

    /**
     * One "variants" definition per carrier block that carries a custom model, keyed by the block
     * name without namespace. It covers every state of the block, since a pack's definition
     * replaces the vanilla one: carrying states get their model, the others the vanilla model.
     */
    static Map<String, JsonElement> create(final Map<BlockState, Integer> javaStates, final Map<Integer, String> models) {
        // Blocks are kept in a TreeMap, so they come out in sorted name order.
        final Map<String, JsonObject> variants = new TreeMap<>();
        javaStates.forEach((state, id) -> {
            if (carrier(state) && models.containsKey(id)) variants.put(state.namespacedIdentifier(), new JsonObject());
        });
        // This second pass covers all states; a block not picked in the first pass is skipped
        // entirely.
        javaStates.forEach((state, id) -> {
            final JsonObject block = variants.get(state.namespacedIdentifier());
            if (block == null) return;
            final JsonObject model = new JsonObject();
            model.addProperty("model", models.getOrDefault(id, VANILLA_MODELS.get(state.namespacedIdentifier())));
            // Variant key: the properties sorted by name as name=value, joined by commas, for
            // example "instrument=harp,note=3,powered=false"; a state without properties gives the
            // empty key.
            block.add(new TreeMap<>(state.properties()).entrySet().stream()
                .map(property -> property.getKey() + "=" + property.getValue()).collect(Collectors.joining(",")), model);
        });
        final Map<String, JsonElement> result = new TreeMap<>();
        variants.forEach((block, states) -> {
            final JsonObject definition = new JsonObject();
            definition.add("variants", states);
            // The namespace is dropped, so minecraft:note_block becomes note_block.
            result.put(block.substring(block.indexOf(':') + 1), definition);
        });
        return result;
    }

}
