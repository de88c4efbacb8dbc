/*
 * Loads scoreboard image definitions from a JSON resource that only a server-sourced resource pack
 * may supply, and lets callers look up a definition by the font of a scoreboard title. During a
 * resource reload, prepare publishes an empty pending state, reads and validates the JSON, and
 * checks that each referenced texture, font and background resolves to the same pack. apply then
 * installs the parsed map only if no other reload or clear() has replaced that pending state in
 * the meantime. Failures yield an empty map rather than an error, and image() reads whatever state
 * is currently published.
 */
package com.viaversion.viafabricplus.bedrock.render.hud;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class BedrockScoreboardImages extends SimplePreparableReloadListener<BedrockScoreboardImages.Prepared> {
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "scoreboard_ui.json");
    /**
     * Holds the published state. Each State is a fresh object, so compareAndSet in apply can tell
     * by identity, not by record equality, whether this is still the state prepare installed.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(Map.of()));

    public static Image image(final Component title) {
        // Returns a definition only when the title is exactly that literal, has no siblings and
        // uses a resource font. The font id is the lookup key, so any other title, or an unknown
        // font, gives null.
        return "\ue000".equals(title.getString()) && title.getSiblings().isEmpty() && title.getStyle().getFont() instanceof FontDescription.Resource font ? STATE.get().images.get(font.id()) : null;
    }

    public static void clear() {
        // Replacing the state also makes the compareAndSet in any in-flight reload's apply fail,
        // so that reload's result is discarded.
        STATE.set(new State(Map.of()));
    }

    @Override
    protected Prepared prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        // Publishing an empty pending state first hides the old images during the reload and gives
        // apply an identity token to compare against.
        final State pending = new State(Map.of());
        STATE.set(pending);
        final List<Resource> stack = resources.getResourceStack(LOCATION);
        // Walks the stack from its last entry backwards and skips entries not from a server pack.
        // The first server entry found decides the result, because every path below returns.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Resource resource = stack.get(i);
            if (resource.source().location().source() != PackSource.SERVER) {
                continue;
            }
            try (final InputStream input = resource.open()) {
                // Reading one byte past the 32768 limit detects oversize input without reading all
                // of it. A 40000-byte file yields 32769 bytes and is rejected, while a 32768-byte
                // file passes.
                final byte[] bytes = input.readNBytes(32769);
                if (bytes.length > 32768) {
                    return new Prepared(pending, Map.of());
                }
                final Map<Identifier, Image> images = parse(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)));
                for (final Image image : images.values()) {
                    // Each texture, the font definition file and any background must resolve to
                    // the very pack that supplied this metadata. For example,
                    // viabedrock:scoreboard/<hash> is checked as
                    // viabedrock:font/scoreboard/<hash>.json. One bad reference drops all images.
                    if (!sameServerPack(resources, resource, image.texture)
                        || !sameServerPack(resources, resource, image.font.withPrefix("font/").withSuffix(".json"))
                        || image.background != null && !sameServerPack(resources, resource, image.background.texture)) {
                        return new Prepared(pending, Map.of());
                    }
                }
                return new Prepared(pending, images);
            } catch (final IOException | RuntimeException ignored) {
                return new Prepared(pending, Map.of());
            }
        }
        return new Prepared(pending, Map.of());
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        // If clear() or a later prepare has swapped the state since this prepare ran, the
        // comparison fails and these images are dropped.
        STATE.compareAndSet(prepared.pending, new State(prepared.images));
    }

    private static boolean sameServerPack(final ResourceManager resources, final Resource metadata, final Identifier location) {
        final Optional<Resource> resource = resources.getResource(location);
        // Compares the pack objects by identity, so a same-named resource from a different pack
        // does not count.
        return resource.isPresent() && resource.get().source() == metadata.source();
    }

    static Map<Identifier, Image> parse(final JsonElement element) {
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("Invalid scoreboard image metadata");
        }
        final JsonObject object = element.getAsJsonObject();
        // The integer bounds pin both header values to a single allowed number, and the images
        // array is capped at 64 entries.
        if (integer(object.get("format"), 1, 1) != 1 || integer(object.get("bedrock_protocol"), 2225, 2225) != 2225
            || !object.has("images") || !object.get("images").isJsonArray() || object.getAsJsonArray("images").size() > 64) {
            throw new IllegalArgumentException("Unsupported scoreboard image metadata");
        }
        final Map<Identifier, Image> images = new LinkedHashMap<>();
        for (final JsonElement entry : object.getAsJsonArray("images")) {
            final JsonObject image = entry.getAsJsonObject();
            final String fontName = image.get("font").getAsString();
            final String textureName = image.get("texture").getAsString();
            // The texture name must be derived from the font name. For example,
            // viabedrock:scoreboard/<64 hex> must pair with viabedrock:textures/scoreboard/<64
            // hex>.png, and anything else is rejected.
            if (!fontName.matches("viabedrock:scoreboard/[a-f0-9]{64}")
                || !textureName.equals(fontName.replace("viabedrock:", "viabedrock:textures/") + ".png")) {
                throw new IllegalArgumentException("Invalid scoreboard image identifier");
            }
            final Identifier font = Identifier.parse(fontName);
            final Background background;
            if (image.has("background")) {
                final JsonObject panel = image.getAsJsonObject("background");
                final String backgroundTexture = panel.get("texture").getAsString();
                // The background must be the texture path with .png replaced by _background.png.
                if (!backgroundTexture.equals(textureName.replace(".png", "_background.png"))) {
                    throw new IllegalArgumentException("Invalid scoreboard background identifier");
                }
                final float alpha = panel.get("alpha").getAsFloat();
                // Alpha must lie in (0, 1]; the finiteness check rejects NaN and infinities.
                if (!Float.isFinite(alpha) || alpha <= 0F || alpha > 1F) {
                    throw new IllegalArgumentException("Invalid scoreboard background alpha");
                }
                background = new Background(
                    Identifier.parse(backgroundTexture),
                    alpha,
                    integer(panel.get("base_width"), 1, 1024),
                    integer(panel.get("base_height"), 1, 1024),
                    integer(panel.get("slice"), 0, 512),
                    integer(panel.get("padding_x"), 0, 1024),
                    integer(panel.get("padding_y"), 0, 1024),
                    integer(panel.get("row_offset_x"), -1024, 1024),
                    integer(panel.get("row_offset_y"), -1024, 1024)
                );
                // Two slices must fit in the smaller base side. A 20x10 base allows a slice of up
                // to 5, while a slice of 6 needs 12 and is rejected.
                if (background.slice * 2 > Math.min(background.baseWidth, background.baseHeight)) {
                    throw new IllegalArgumentException("Scoreboard background slice exceeds its base dimensions");
                }
            } else {
                background = null;
            }
            final Image definition = new Image(
                font,
                Identifier.parse(textureName),
                integer(image.get("width"), 1, 1024),
                integer(image.get("height"), 1, 1024),
                integer(image.get("offset_x"), -1024, 1024),
                integer(image.get("offset_y"), -1024, 1024),
                integer(image.get("row_height"), 1, 64),
                background,
                integer(image.get("source_width"), 1, 4096),
                integer(image.get("source_height"), 1, 4096),
                bool(image.get("keep_ratio"))
            );
            // Two entries with the same font id are an error rather than a silent overwrite.
            if (images.putIfAbsent(font, definition) != null) {
                throw new IllegalArgumentException("Duplicate scoreboard image font");
            }
        }
        // The returned map is unmodifiable; the LinkedHashMap here only collects entries and
        // detects duplicates.
        return Map.copyOf(images);
    }

    private static boolean bool(final JsonElement value) {
        // Only a real JSON boolean is accepted; the string "true" or a number throws.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Expected scoreboard image boolean");
        }
        return value.getAsBoolean();
    }

    private static int integer(final JsonElement value, final int min, final int max) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected scoreboard image integer");
        }
        final BigDecimal number = value.getAsBigDecimal();
        // intValueExact rejects a nonzero fraction or a value beyond int range. So 2.0 gives 2,
        // while 1.5 or 1e10 throw ArithmeticException; the bounds check follows.
        final int result = number.intValueExact();
        if (result < min || result > max) {
            throw new IllegalArgumentException("Scoreboard image value exceeds bounds");
        }
        return result;
    }

    record State(Map<Identifier, Image> images) {
    }

    /**
     * Carries the pending state token from prepare to apply, along with the parsed images, which
     * are empty on any failure.
     */
    record Prepared(State pending, Map<Identifier, Image> images) {
    }

    public record Background(Identifier texture, float alpha, int baseWidth, int baseHeight, int slice, int paddingX, int paddingY, int rowOffsetX, int rowOffsetY) {
    }

    public record Image(
        Identifier font, Identifier texture, int width, int height,
        int offsetX, int offsetY, int rowHeight, Background background,
        int sourceWidth, int sourceHeight, boolean keepRatio
    ) {
    }
}
