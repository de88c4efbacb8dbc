/*
 * The constructor works in three passes. First, collect walks the topmost server pack's
 * ui/scoreboards.json and gathers controls with a literal texture and size. Next, the first
 * background control that decodes and fits the bounds becomes one PanelBackground. Last, every
 * other control that decodes becomes a SidebarImage sharing that background. Images and sidecars
 * are looked up through image and json, which search all packs top to bottom. Each image's Java
 * ids come from a SHA-256 hash of its source path and control name.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Images that a server pack's ui/scoreboards.json puts into the sidebar. Each gets its own Java
 * font holding the single IMAGE_CHARACTER, so a sidebar title in that font shows the image. An
 * image control whose name contains "background" becomes the panel behind the other images.
 */
public class ScoreboardUiDefinitions {

    public static final String IMAGE_CHARACTER = "\ue000";
    /**
     * Images past this count are dropped, in the order collect found them.
     */
    private static final int MAX_IMAGES = 64;
    /**
     * Every image gets this same rowHeight.
     */
    private static final int ROW_HEIGHT = 9;

    /**
     * Filled only by the constructor and returned without copying.
     */
    private final List<SidebarImage> images = new ArrayList<>();

    /**
     * Only the topmost server pack with ui/scoreboards.json counts. Controls with a literal
     * texture and a literal pixel size are taken; an image no pack can decode is left out.
     */
    public ScoreboardUiDefinitions(final ResourcePackStorage storage) {
        final List<Control> controls = new ArrayList<>();
        // The loop stops at the first server pack holding the file, even if that file fails to
        // parse, so a lower pack's file is never read.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            if (!storage.isServerPack(pack) || !pack.content().contains("ui/scoreboards.json")) continue;
            try {
                collect("", pack.content().getJson("ui/scoreboards.json"), controls);
            } catch (final RuntimeException invalid) {
                // collect may have added controls before the throw; clearing them leaves no images
                // at all from a broken file.
                controls.clear();
            }
            break;
        }
        PanelBackground background = null;
        for (final Control control : controls) {
            // Once a background is chosen, later background controls are passed over.
            if (!control.name.contains("background") || background != null) continue;
            final Image image = image(storage, control.texture);
            if (image == null) continue;
            // The sidecar sits beside the texture reference, e.g. textures/ui/panel.json for
            // textures/ui/panel. When it is missing or not an object, the base size is the image's
            // own size and slice is 0.
            final JsonElement sidecar = json(storage, control.texture + ".json");
            final JsonObject nineslice = sidecar != null && sidecar.isJsonObject() ? sidecar.getAsJsonObject() : new JsonObject();
            final int baseWidth;
            final int baseHeight;
            final int slice;
            try {
                final JsonArray base = nineslice.has("base_size") ? nineslice.getAsJsonArray("base_size") : null;
                baseWidth = base == null ? image.width : base.get(0).getAsInt();
                baseHeight = base == null ? image.height : base.get(1).getAsInt();
                // Example: base_size [16, 16] with nineslice_size 4 passes the check below since 8
                // <= 16, while 9 would be rejected. A non-primitive nineslice_size counts as 0.
                slice = nineslice.has("nineslice_size") && nineslice.get("nineslice_size").isJsonPrimitive() ? nineslice.get("nineslice_size").getAsInt() : 0;
            } catch (final RuntimeException invalid) {
                // A malformed base_size skips this control, and the next background candidate is
                // tried.
                continue;
            }
            // The client refuses the whole sidebar metadata for a panel outside these bounds.
            if (control.alpha <= 0F || control.alpha > 1F || baseWidth < 1 || baseWidth > 1024 || baseHeight < 1 || baseHeight > 1024
                || slice < 0 || slice * 2 > Math.min(baseWidth, baseHeight)) continue;
            // Padding is always 0 here; the control's offset becomes the row offset.
            background = new PanelBackground(image.path, control.alpha, baseWidth, baseHeight, slice, 0, 0, control.offsetX, control.offsetY);
        }
        for (final Control control : controls) {
            // Background controls never become images, even when rejected as panels.
            if (control.name.contains("background") || this.images.size() >= MAX_IMAGES) continue;
            final Image image = image(storage, control.texture);
            if (image == null) continue;
            // Hashing path and name means one texture used by two differently named controls
            // yields two ids. Two controls with the same texture and name yield the same ids
            // twice.
            final String hash = sha256(image.path + "\n" + control.name);
            // The texture id and the font id share the 64-digit lowercase hex hash.
            this.images.add(new SidebarImage(image.path, "viabedrock:textures/scoreboard/" + hash + ".png", "viabedrock:scoreboard/" + hash,
                control.width, control.height, image.width, image.height, control.keepRatio, ROW_HEIGHT, control.offsetX, control.offsetY, background));
        }
    }

    /**
     * Walks every control definition, including the nested "controls" lists; the name is the
     * part before '@'.
     */
    private static void collect(final String name, final JsonObject control, final List<Control> result) {
        final JsonElement texture = control.get("texture");
        final JsonElement size = control.get("size");
        // A control qualifies only when texture is a string starting with "textures/" and size is
        // exactly two numbers; sizes written as strings or expressions are left out.
        if (texture != null && texture.isJsonPrimitive() && texture.getAsString().startsWith("textures/")
            && size != null && size.isJsonArray() && size.getAsJsonArray().size() == 2
            && size.getAsJsonArray().get(0).isJsonPrimitive() && size.getAsJsonArray().get(0).getAsJsonPrimitive().isNumber()
            && size.getAsJsonArray().get(1).isJsonPrimitive() && size.getAsJsonArray().get(1).getAsJsonPrimitive().isNumber()) {
            final int width = size.getAsJsonArray().get(0).getAsInt();
            final int height = size.getAsJsonArray().get(1).getAsInt();
            // An offset with any non-numeric entry, such as a percentage string, falls back to 0,
            // 0.
            final JsonArray offset = control.has("offset") && control.get("offset").isJsonArray() ? control.getAsJsonArray("offset") : null;
            final boolean literalOffset = offset != null && offset.size() == 2 && offset.asList().stream().allMatch(value -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber());
            // Sizes outside 1..1024 drop the control itself, but its children are still walked
            // below.
            if (width >= 1 && width <= 1024 && height >= 1 && height <= 1024) {
                // keep_ratio defaults to true and alpha to 1. A value these getters cannot read
                // throws, and the constructor then discards every control.
                result.add(new Control(name, texture.getAsString(), width, height,
                    !control.has("keep_ratio") || control.get("keep_ratio").getAsBoolean(),
                    control.has("alpha") && control.get("alpha").isJsonPrimitive() ? control.get("alpha").getAsFloat() : 1F,
                    literalOffset ? offset.get(0).getAsInt() : 0, literalOffset ? offset.get(1).getAsInt() : 0));
            }
        }
        for (final Map.Entry<String, JsonElement> entry : control.entrySet()) {
            if (entry.getValue().isJsonObject()) collect(entry.getKey().split("@", 2)[0], entry.getValue().getAsJsonObject(), result);
            if (entry.getKey().equals("controls") && entry.getValue().isJsonArray()) {
                for (final JsonElement child : entry.getValue().getAsJsonArray()) {
                    if (child.isJsonObject()) collect("", child.getAsJsonObject(), result);
                }
            }
        }
    }

    /**
     * The topmost pack's image for the texture reference (.png, .tga, .jpg or .jpeg), with its
     * decoded size (1..4096).
     */
    private static Image image(final ResourcePackStorage storage, final String texture) {
        // The first pack and extension that exist decide the result. An image that fails to
        // decode, or is over 4096 pixels on a side, gives null rather than falling back to a lower
        // pack or another extension.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            for (final String extension : List.of(".png", ".tga", ".jpg", ".jpeg")) {
                if (!pack.content().contains(texture + extension)) continue;
                try {
                    final BufferedImage pixels = pack.content().getImage(texture + extension).getImage();
                    if (pixels == null || pixels.getWidth() > 4096 || pixels.getHeight() > 4096) return null;
                    // The path keeps its extension, so sourcePath names the actual file.
                    return new Image(texture + extension, pixels.getWidth(), pixels.getHeight());
                } catch (final RuntimeException unreadable) {
                    return null;
                }
            }
        }
        return null;
    }

    private static JsonElement json(final ResourcePackStorage storage, final String path) {
        // As with image, the topmost pack holding the path decides, and an unparsable file gives
        // null.
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            if (!pack.content().contains(path)) continue;
            try {
                return pack.content().getJson(path);
            } catch (final RuntimeException invalid) {
                return null;
            }
        }
        return null;
    }

    private static String sha256(final String value) {
        try {
            // Every Java platform must support SHA-256, so the catch only turns the checked
            // exception into an unchecked one.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public List<SidebarImage> images() {
        return this.images;
    }

    private record Control(String name, String texture, int width, int height, boolean keepRatio, float alpha, int offsetX, int offsetY) {
    }

    private record Image(String path, int width, int height) {
    }

    /**
     * sourcePath is the image file in the pack; texture and font are the Java ids it is written
     * under; width and height are the drawn size, sourceWidth and sourceHeight the file's size.
     */
    public record SidebarImage(String sourcePath, String texture, String font, int width, int height, int sourceWidth, int sourceHeight,
                               boolean keepRatio, int rowHeight, int offsetX, int offsetY, PanelBackground background) {
    }

    /**
     * paddingX and paddingY are always 0 from this constructor. rowOffsetX and rowOffsetY carry
     * the background control's offset, and slice is at most half the smaller base side.
     */
    public record PanelBackground(String sourcePath, float alpha, int baseWidth, int baseHeight, int slice, int paddingX, int paddingY,
                                  int rowOffsetX, int rowOffsetY) {
    }

}
