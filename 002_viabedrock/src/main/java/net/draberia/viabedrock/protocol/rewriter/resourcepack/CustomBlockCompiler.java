/*
 * Maps each server custom block that has a components compound onto the next free carrier state.
 * For each such block it builds a Java cube model, face textures, render methods, collision,
 * selection box, occlusion and light levels. The resulting snapshot holds those visuals keyed by
 * carrier, plus a map from block name to carrier. pack reuses CustomBlockResourceRewriter to emit
 * only the files for the storage's visuals and adds its own pack.mcmeta.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.CustomBlockLighting;
import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Turns the server's custom block definitions into visuals on free carrier states, and those
 * visuals into the Java pack of the custom blocks.
 */
public final class CustomBlockCompiler {

    /** The faces of Java's "block/cube" model, each a texture slot of the visual. */
    private static final List<String> FACES = List.of("down", "up", "north", "south", "west", "east");
    /**
     * Whole-block selection box, used when a block has no minecraft:selection_box component.
     */
    private static final CustomBlockVisual.Box FULL = new CustomBlockVisual.Box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private CustomBlockCompiler() {
    }

    /**
     * One visual per custom block, in definition order, each on the next unused carrier state; the
     * block's state maps to its carrier. Blocks past the last carrier get none. The block is drawn
     * as a cube textured from its material instances (a face's own, else "*"), and occludes when
     * every face is opaque.
     */
    public static CustomBlockVisualCache.Snapshot compile(final BlockProperties[] blocks) {
        // A single iterator is shared by all blocks, so each carrier is handed out at most once
        // per compile.
        final Iterator<Integer> carriers = CustomBlockResourceRewriter.availableStates().iterator();
        final Map<Integer, CustomBlockVisual> visuals = new HashMap<>();
        final Map<String, Integer> mappings = new HashMap<>();
        for (final BlockProperties block : blocks) {
            // Blocks without a components compound are skipped and use up no carrier.
            if (!(block.properties().get("components") instanceof final CompoundTag components)) continue;
            if (!carriers.hasNext()) break;
            final int carrier = carriers.next();
            // Both levels must be compounds; otherwise an empty compound is used, so no face finds
            // a material of its own.
            final CompoundTag materials = components.get("minecraft:material_instances") instanceof final CompoundTag instances
                && instances.get("materials") instanceof final CompoundTag all ? all : new CompoundTag();
            final JsonObject slots = new JsonObject();
            final Map<String, String> textures = new HashMap<>();
            final Map<String, String> methods = new HashMap<>();
            CompoundTag lit = null;
            for (final String face : FACES) {
                // Every face gets a slot path even without a texture, so the model always names
                // six textures under this carrier.
                slots.addProperty(face, "viabedrock:block/custom/slot_" + carrier + "/" + face);
                final CompoundTag material = materials.get(face) instanceof final CompoundTag own ? own : materials.getCompoundTag("*");
                // Keeps the first face, in FACES order, that resolves to a material; later faces
                // do not replace it.
                if (lit == null) lit = material;
                // A face without a texture string is left out of both textures and methods, so it
                // has no say in occlusion.
                if (material == null || !(material.get("texture") instanceof final StringTag texture)) continue;
                textures.put(face, texture.getValue());
                methods.put(face, material.get("render_method") instanceof final StringTag method ? method.getValue() : "opaque");
            }
            // The particle texture reuses the north face's slot.
            slots.addProperty("particle", "viabedrock:block/custom/slot_" + carrier + "/north");
            final JsonObject model = new JsonObject();
            model.addProperty("parent", "minecraft:block/cube");
            model.add("textures", slots);
            // The first face's material lights the block: ambient occlusion (a flag or an exponent) and
            // face dimming, both on unless it says otherwise.
            if (lit != null) model.add(CustomBlockLighting.KEY, new CustomBlockLighting(
                lit.get("ambient_occlusion") instanceof final NumberTag occlusion ? Math.clamp(occlusion.asFloat(), 0.0F, 10.0F) : 1.0F,
                !(lit.get("face_dimming") instanceof final NumberTag dimming) || dimming.asBoolean()).json());
            // If a box is present but decodes to null, the selection list below is empty rather
            // than the full block.
            final CustomBlockVisual.Box selection = components.get("minecraft:selection_box") instanceof final CompoundTag box ? NativeBlockSelection.decode(box) : FULL;
            // Occlusion is an allMatch over the faces' methods, which is also true when no face
            // has a texture. Emission defaults to 0 and dampening to 15 when their component or
            // key is missing.
            visuals.put(carrier, new CustomBlockVisual(block.name(), carrier, model.toString(), textures, methods, NativeBlockCollision.decode(components),
                selection == null ? List.of() : List.of(selection), methods.values().stream().allMatch("opaque"::equals),
                level(components, "minecraft:light_emission", "emission", 0), level(components, "minecraft:light_dampening", "lightLevel", 15), CustomBlockOffset.NONE));
            mappings.put(block.name(), carrier);
        }
        return new CustomBlockVisualCache.Snapshot(visuals, mappings);
    }

    /**
     * The Java pack of the storage's custom block visuals alone: their files and a pack.mcmeta.
     */
    public static Content pack(final ResourcePackStorage storage) {
        final Content result = new InMemoryContent();
        // Runs the rewriter's tasks directly on this thread as each one is submitted, with later
        // files replacing earlier ones at the same path.
        new CustomBlockResourceRewriter().submitTasks(storage, task -> result.putAll(task.get()));
        final JsonObject pack = new JsonObject();
        pack.addProperty("description", "Converted Bedrock custom blocks");
        pack.addProperty("pack_format", 75);
        pack.addProperty("min_format", 75);
        pack.addProperty("max_format", Integer.MAX_VALUE);
        final JsonObject metadata = new JsonObject();
        metadata.add("pack", pack);
        result.putJson("pack.mcmeta", metadata);
        return result;
    }

    /**
     * A light level of a component, 0 to 15; the fallback when it is missing.
     */
    private static int level(final CompoundTag components, final String component, final String key, final int fallback) {
        // Both the component and its key must be present and the value numeric; it is then
        // clamped, so 20 gives 15 and -3 gives 0.
        return components.get(component) instanceof final CompoundTag tag && tag.get(key) instanceof final NumberTag value ? Math.clamp(value.asInt(), 0, 15) : fallback;
    }

}
