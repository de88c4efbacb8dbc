/*
 * Builds the generated resource-pack content for custom Bedrock blocks. submitTasks queues
 * convertVisuals only when the storage holds visuals. That task writes the property and culling
 * tables and exports each referenced texture as a PNG whose alpha is reshaped for its render
 * method. It then rewrites each block model's placeholder sprites to the exported paths and
 * finally writes blockstate files that point carrier states at the per-slot models. Exported
 * textures are named by the SHA-256 of their PNG bytes, so identical output is written once.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public class CustomBlockResourceRewriter implements ResourcePackRewriter.Rewriter {

    /** Unused carrier states: note blocks first, then redstone wire, then the rest, each ordered by state id. */
    public static List<Integer> availableStates() {
        // Every Java state that some Bedrock state already translates to is reserved, so a carrier
        // used by a normal block is never handed out as a custom slot.
        final Set<BlockState> occupied = new HashSet<>(BedrockProtocol.MAPPINGS.getBedrockToJavaBlockStates().values());
        return BedrockProtocol.MAPPINGS.getJavaBlockStates().entrySet().stream()
            .filter(entry -> CustomBlockStateDefinitions.carrier(entry.getKey()))
            .filter(entry -> !occupied.contains(entry.getKey()))
            .sorted(Comparator.<Map.Entry<BlockState, Integer>>comparingInt(entry -> switch (entry.getKey().namespacedIdentifier()) {
                case "minecraft:note_block" -> 0;
                case "minecraft:redstone_wire" -> 1;
                default -> 2;
            }).thenComparingInt(Map.Entry::getValue))
            .map(Map.Entry::getValue)
            .toList();
    }

    /**
     * Maps a Bedrock terrain texture name to the vanilla Java block texture showing the same
     * image: mushroom_block_skin_red gives minecraft:block/red_mushroom_block, obsidian gives
     * minecraft:block/obsidian, and any other name gives null.
     */
    public static String vanillaTexture(final String texture) {
        final String renamed = switch (texture) {
            case "mushroom_block_skin_red" -> "red_mushroom_block";
            case "mushroom_block_skin_brown" -> "brown_mushroom_block";
            case "mushroom_block_skin_stem" -> "mushroom_stem";
            case "mushroom_block_inside", "obsidian", "crying_obsidian" -> texture;
            default -> null;
        };
        return renamed == null ? null : "minecraft:block/" + renamed;
    }

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        // The supplier defers all image work until the caller runs it.
        if (!storage.getCustomBlockVisuals().isEmpty()) {
            submitter.accept(() -> convertVisuals(storage));
        }
    }

    private static Content convertVisuals(final ResourcePackStorage storage) {
        final Content result = new InMemoryContent();
        // One lookup object per run, so each texture path resolves to a single LazyImage instance,
        // which the identity map below relies on.
        final CustomBlockTextures textures = new CustomBlockTextures(storage);
        // Each image is exported once per pixel treatment; all alpha_test variants share one export.
        final Map<Content.LazyImage, Map<String, String>> exported = new IdentityHashMap<>();
        result.putJson("assets/viabedrock/custom_blocks.json", CustomBlockProperties.encode(storage.getCustomBlockVisuals().values()));
        result.putJson("assets/viabedrock/block_culling.json", CustomBlockCulling.encode(storage.getCustomBlockVisuals()));
        for (CustomBlockVisual visual : storage.getCustomBlockVisuals().values()) {
            final Map<String, String> replacements = new HashMap<>();
            for (Map.Entry<String, String> texture : visual.textures().entrySet()) {
                final Content.LazyImage image = textures.get(texture.getValue());
                // A texture the pack stack cannot resolve gets no replacement, so the model keeps
                // its placeholder sprite.
                if (image == null) continue;
                final String method = visual.textureRenderMethods().get(texture.getKey());
                // Every alpha_test variant yields the same alpha in materialAlpha, so they share
                // one key; the first method seen for an image is the one passed to exportTexture.
                final String pixels = method.startsWith("alpha_test") ? "alpha_test" : method;
                final String path = exported.computeIfAbsent(image, ignored -> new HashMap<>())
                    .computeIfAbsent(pixels, ignored -> exportTexture(result, image, method));
                // Keyed by the placeholder sprite id the model uses, e.g.
                // viabedrock:block/custom/slot_57/side for state 57 and texture key side.
                replacements.put("viabedrock:block/custom/slot_" + visual.javaState() + "/" + texture.getKey(), path);
            }

            final JsonObject model = JsonParser.parseString(visual.modelJson()).getAsJsonObject();
            // A texture entry is either a plain sprite string or an object with a sprite field;
            // both forms are rewritten in place when they name a known placeholder.
            for (Map.Entry<String, JsonElement> entry : model.getAsJsonObject("textures").entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    final JsonObject reference = entry.getValue().getAsJsonObject();
                    final String replacement = replacements.get(reference.get("sprite").getAsString());
                    if (replacement != null) reference.addProperty("sprite", replacement);
                } else {
                    final String replacement = replacements.get(entry.getValue().getAsString());
                    if (replacement != null) entry.setValue(new JsonPrimitive(replacement));
                }
            }
            result.putJson("assets/viabedrock/models/block/custom/slot_" + visual.javaState() + ".json", model);
        }

        final Map<Integer, String> models = new LinkedHashMap<>();
        storage.getCustomBlockVisuals().keySet().forEach(state -> models.put(state, "viabedrock:block/custom/slot_" + state));
        writeStateDefinitions(result, models);
        return result;
    }

    /**
     * Copies the image into ARGB row by row, keeping each pixel's RGB and replacing its alpha with
     * materialAlpha.
     */
    public static BufferedImage materialTexture(final Content.LazyImage texture, final String method) {
        final BufferedImage source = texture.getImage();
        final BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final int[] row = new int[source.getWidth()];
        for (int y = 0; y < source.getHeight(); y++) {
            source.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int x = 0; x < row.length; x++) {
                row[x] = (row[x] & 0xFFFFFF) | (materialAlpha(row[x], method) << 24);
            }
            result.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
        return result;
    }

    /**
     * opaque forces 255; any alpha_test method thresholds at 128, so 127 becomes 0 and 128 becomes
     * 255; other methods keep the source alpha.
     */
    private static int materialAlpha(final int pixel, final String method) {
        if (method.equals("opaque")) return 0xFF;
        if (method.startsWith("alpha_test")) return (pixel >>> 24) >= 128 ? 0xFF : 0x00;
        return pixel >>> 24;
    }

    /**
     * Encodes the treated image as PNG and stores it under its SHA-256 hex digest, so
     * byte-identical output from different images lands in one file; returns the namespaced id
     * used in model JSON.
     */
    private static String exportTexture(final Content result, final Content.LazyImage texture, final String method) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes)) {
            ImageIO.write(materialTexture(texture, method), "png", output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final byte[] png = bytes.toByteArray();
        final String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        final String path = "block/custom/shared/" + hash;
        result.put("assets/viabedrock/textures/" + path + ".png", png);
        return "viabedrock:" + path;
    }

    /**
     * One definition per block, built from all Java states and the slot models, is written at that
     * block's path under the minecraft namespace.
     */
    private static void writeStateDefinitions(final Content result, final Map<Integer, String> models) {
        CustomBlockStateDefinitions.create(BedrockProtocol.MAPPINGS.getJavaBlockStates(), models)
            .forEach((block, definition) -> result.putJson("assets/minecraft/blockstates/" + block + ".json", definition));
    }

}
