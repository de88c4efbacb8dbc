/*
 * Reads an account's stored appearance from disk and turns it into the records and skin payload
 * used elsewhere. accountId gives the folder name, account checks that name and resolves the
 * folder, and load reads appearance.json and then the images, model text and persona it names.
 * Every file goes through file(), which limits names and sizes. Optional fields that are absent
 * get defaults, and malformed content surfaces as an IOException rather than a runtime exception.
 * A loaded Appearance builds SkinData on demand, and Profile turns the persona's pieces and tints
 * into ordered claim maps.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.protocol.model.SkinData;

/**
 * The appearances stored per account: one folder per account holding appearance.json and the
 * images it names, and the account's wardrobe (emote packs).
 *
 * <p>appearance.json: {"skin": file, "skinId", "armSize", "resourcePatch": {...}, "geometry":
 * file of a classic model, "cape": file, "capeId", "persona": {"profileHash", "skinColor",
 * "pieces": [{"pieceId", "pieceType", "packId", "isDefault", "productId"}], "tints":
 * [{"pieceType", "colors": [...]}], "animations": [{"image": file, "type", "frames",
 * "expression"}]}, "emotes": [4 ids]}.</p>
 */
public final class BedrockAppearanceStore {
    /**
     * 8 << 20 is 8,388,608 bytes (8 MiB). It is the largest size any single stored file may have.
     */
    private static final int MAX_FILE_BYTES = 8 << 20;
    /**
     * The root that holds one folder per account id.
     */
    private final Path directory;

    public BedrockAppearanceStore(final Path directory) {
        this.directory = directory;
    }

    /**
     * The folder name of an account: a digest of its session, or "offline" without an account.
     */
    public static String accountId(final BedrockAuthManager account) throws IOException {
        // A null account maps to "offline", which also passes the pattern in account().
        if (account == null) return "offline";
        try {
            // The digest covers the session's authorization header. Only its first 16 bytes are
            // kept, which gives 32 lowercase hex characters, well within the 64 allowed by
            // account().
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(account.getMinecraftSession().getUpToDate()
                    .getAuthorizationHeader().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    Path account(final String accountId) throws IOException {
        // Only lowercase letters and digits are allowed, so the id can hold no separator or dot
        // and always resolves to a direct child of the directory.
        if (!accountId.matches("[0-9a-z]{1,64}")) throw new IOException("Invalid appearance account");
        return this.directory.resolve(accountId);
    }

    /**
     * @throws NoSuchFileException when the account has no stored appearance
     */
    public Appearance load(final String accountId) throws IOException {
        // A missing appearance.json surfaces as the NoSuchFileException from Files.readAllBytes;
        // json() wraps only runtime exceptions.
        final Path folder = this.account(accountId);
        final JsonObject stored = json(folder, "appearance.json");
        try {
            // armSize is read first because the default resource patch depends on it.
            final String armSize = stored.has("armSize") ? stored.get("armSize").getAsString() : "wide";
            final JsonObject patch = stored.has("resourcePatch") ? stored.getAsJsonObject("resourcePatch") : defaultPatch(armSize);
            // Fields are read in this order. A missing "skin" fails with a runtime exception,
            // which becomes an IOException below. IOExceptions from image() and text() pass
            // through unwrapped. For example, account "offline" with no skinId gets
            // "offline.Custom", and an absent capeId gives "".
            return new Appearance(
                    image(folder, stored.get("skin").getAsString()),
                    stored.has("skinId") ? stored.get("skinId").getAsString() : accountId + ".Custom",
                    armSize,
                    patch.toString(),
                    stored.has("geometry") ? text(folder, stored.get("geometry").getAsString()) : null,
                    stored.has("persona") ? persona(folder, stored.getAsJsonObject("persona")) : null,
                    stored.has("cape") ? image(folder, stored.get("cape").getAsString()) : null,
                    stored.has("capeId") ? stored.get("capeId").getAsString() : "",
                    strings(stored.getAsJsonArray("emotes"))
            );
        } catch (final RuntimeException invalid) {
            // Covers missing required fields and values of the wrong JSON type, including those
            // inside persona().
            throw new IOException("Invalid stored appearance", invalid);
        }
    }

    /**
     * Builds {"geometry":{"default": ...}}. Only "slim" picks "geometry.humanoid.customSlim";
     * "wide" or any other value picks "geometry.humanoid.custom".
     */
    private static JsonObject defaultPatch(final String armSize) {
        final JsonObject geometry = new JsonObject();
        geometry.addProperty("default", "slim".equals(armSize) ? "geometry.humanoid.customSlim" : "geometry.humanoid.custom");
        final JsonObject patch = new JsonObject();
        patch.add("geometry", geometry);
        return patch;
    }

    /**
     * Every section is optional. Inside an entry, only the fields handled with has() may be
     * missing, and the rest must be present or load() fails.
     */
    private static Persona persona(final Path folder, final JsonObject persona) throws IOException {
        final List<SkinData.AnimationData> animations = new ArrayList<>();
        if (persona.has("animations")) {
            for (final JsonElement element : persona.getAsJsonArray("animations")) {
                final JsonObject animation = element.getAsJsonObject();
                // Each animation image is read from the same account folder. "type" and "frames"
                // are required, and "expression" defaults to 0.
                animations.add(new SkinData.AnimationData(image(folder, animation.get("image").getAsString()), animation.get("type").getAsInt(),
                        animation.get("frames").getAsFloat(), animation.has("expression") ? animation.get("expression").getAsInt() : 0));
            }
        }
        final List<SkinData.PersonaPiece> pieces = new ArrayList<>();
        if (persona.has("pieces")) {
            for (final JsonElement element : persona.getAsJsonArray("pieces")) {
                final JsonObject piece = element.getAsJsonObject();
                // pieceId, pieceType and packId are required. isDefault counts as false unless
                // present and true, and productId defaults to "".
                pieces.add(new SkinData.PersonaPiece(piece.get("pieceId").getAsString(), piece.get("pieceType").getAsString(), piece.get("packId").getAsString(),
                        piece.has("isDefault") && piece.get("isDefault").getAsBoolean(), piece.has("productId") ? piece.get("productId").getAsString() : ""));
            }
        }
        final List<SkinData.PieceTintColor> tints = new ArrayList<>();
        if (persona.has("tints")) {
            for (final JsonElement element : persona.getAsJsonArray("tints")) {
                final JsonObject tint = element.getAsJsonObject();
                // A tint without "colors" gets an empty list, because strings() accepts null.
                tints.add(new SkinData.PieceTintColor(tint.get("pieceType").getAsString(), strings(tint.getAsJsonArray("colors"))));
            }
        }
        // The lists are copied into unmodifiable ones. Missing profileHash and skinColor default
        // to "" and "#0"; "#0" is also what skinData() uses when there is no persona.
        return new Persona(List.copyOf(animations), persona.has("profileHash") ? persona.get("profileHash").getAsString() : "",
                persona.has("skinColor") ? persona.get("skinColor").getAsString() : "#0", new Profile(List.copyOf(pieces), List.copyOf(tints)));
    }

    private static List<String> strings(final JsonArray array) {
        final List<String> values = new ArrayList<>();
        // getAsJsonArray gives null for an absent key, which becomes an empty list here.
        if (array != null) array.forEach(value -> values.add(value.getAsString()));
        return List.copyOf(values);
    }

    static byte[] file(final Path folder, final String name) throws IOException {
        // Names stay inside the account's folder.
        if (!name.matches("[A-Za-z0-9_.-]{1,128}") || name.startsWith(".")) throw new IOException("Invalid stored appearance file " + name);
        final byte[] bytes = Files.readAllBytes(folder.resolve(name));
        // The limit applies to the bytes already read; a file of 8,388,609 bytes or more is
        // refused.
        if (bytes.length > MAX_FILE_BYTES) throw new IOException("Stored appearance file is too large: " + name);
        return bytes;
    }

    static JsonObject json(final Path folder, final String name) throws IOException {
        try {
            // Throws if the text is not valid JSON or if its top level is not an object; both
            // become an IOException naming the file.
            return JsonParser.parseString(text(folder, name)).getAsJsonObject();
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid stored appearance file " + name, invalid);
        }
    }

    private static String text(final Path folder, final String name) throws IOException {
        return new String(file(folder, name), StandardCharsets.UTF_8);
    }

    private static BufferedImage image(final Path folder, final String name) throws IOException {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(file(folder, name)));
        // ImageIO.read returns null when no installed reader recognizes the format, so that case
        // is turned into an IOException here.
        if (image == null) throw new IOException("Unreadable stored image " + name);
        return image;
    }

    /**
     * A stored appearance. A classic model carries its own geometry; a persona is assembled from
     * pieces.
     */
    public record Appearance(BufferedImage skin, String skinId, String armSize, String resourcePatch, String classicModel,
                             Persona persona, BufferedImage cape, String capeId, List<String> emotes) {
        /**
         * The skin as sent to servers. The geometry is the classic model's when there is one,
         * else the one given.
         */
        public SkinData skinData(final String geometry) {
            // The stored classic model overrides the geometry passed by the caller. With neither,
            // geometryData is null and isEmpty() throws.
            final String geometryData = this.classicModel != null ? this.classicModel : geometry;
            // With no persona, the animations, pieces and tints are empty, the skin color is "#0"
            // and the profile hash is "". The argument right after the persona flag is true only
            // when a cape is stored and there is no persona. The combined id is skinId followed by
            // capeId, so "offline.Custom" with capeId "" stays "offline.Custom".
            return new SkinData(
                    this.skinId,
                    this.resourcePatch,
                    this.skin,
                    this.persona == null ? List.of() : this.persona.animations(),
                    this.cape,
                    geometryData,
                    geometryData.isEmpty() ? "" : "0.0.0",
                    "",
                    false,
                    this.persona != null,
                    this.cape != null && this.persona == null,
                    true,
                    this.capeId,
                    this.skinId + this.capeId,
                    this.armSize,
                    this.persona == null ? "#0" : this.persona.skinColor(),
                    this.persona == null ? List.of() : this.persona.profile().pieces(),
                    this.persona == null ? List.of() : this.persona.profile().tints(),
                    false,
                    "",
                    this.persona == null ? "" : this.persona.profileHash()
            );
        }
    }

    public record Persona(List<SkinData.AnimationData> animations, String profileHash, String skinColor, Profile profile) {
    }

    /**
     * The pieces and tints of a persona.
     */
    public record Profile(List<SkinData.PersonaPiece> pieces, List<SkinData.PieceTintColor> tints) {
        /**
         * Produces one map per piece, in list order. LinkedHashMap keeps the keys in the order
         * they are put, so they serialize in that order.
         */
        public List<Map<String, Object>> pieceClaims() {
            return this.pieces.stream().map(piece -> {
                final Map<String, Object> claim = new LinkedHashMap<>();
                claim.put("PieceId", piece.pieceId());
                claim.put("PieceType", piece.pieceType());
                claim.put("PackId", piece.packId());
                claim.put("IsDefault", piece.defaultPiece());
                claim.put("ProductId", piece.productId());
                return claim;
            }).toList();
        }

        /**
         * Produces one map per tint, in list order, with keys kept in insertion order.
         */
        public List<Map<String, Object>> tintClaims() {
            return this.tints.stream().map(tint -> {
                final Map<String, Object> claim = new LinkedHashMap<>();
                claim.put("PieceType", tint.pieceType());
                claim.put("Colors", tint.colors());
                return claim;
            }).toList();
        }
    }
}
