/*
 * Loads emotes asynchronously, either from the bundled assets by UUID or from a zip in the
 * account's wardrobe folder. Every path ends in read, which turns the pack's files into an Emote
 * with its single animation and its chat messages. I/O failures fail the returned future.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * Emotes: the animation and chat messages of an emote pack, built in or from the account's
 * wardrobe (wardrobe/&lt;pack id&gt;.zip).
 */
public final class BedrockEmotes {
    private BedrockEmotes() {
    }

    public static boolean isBuiltin(final String id) {
        // The default ids are written in lowercase, so the id is lowercased before the lookup.
        return BedrockCharacterProfiles.defaultEmoteIds().contains(id.toLowerCase(Locale.ROOT));
    }

    public static CompletableFuture<Emote> loadBuiltin(final UUID id) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return read(id, BedrockBuiltinAssets.load().piece(id.toString()));
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    /**
     * An emote another player plays, when the account's wardrobe holds its pack.
     */
    public static CompletableFuture<Emote> loadRemote(final BedrockAuthManager account, final UUID id) {
        return wardrobe(account, id, id.toString());
    }

    public static CompletableFuture<Emote> load(final BedrockAuthManager account, final BedrockCharacterProfiles.WardrobeItem item) {
        // UUID.fromString runs on the caller's thread, so a packId that is not a UUID throws
        // IllegalArgumentException here instead of failing the returned future.
        return wardrobe(account, UUID.fromString(item.packId()), item.packId());
    }

    private static CompletableFuture<Emote> wardrobe(final BedrockAuthManager account, final UUID id, final String pack) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The archive name is the lowercased pack id plus .zip, so ids that differ only in
                // case find the same file.
                final byte[] archive = BedrockAppearanceStore.file(BedrockCharacterProfiles.wardrobe(account), pack.toLowerCase(Locale.ROOT) + ".zip");
                return read(id, BedrockMarketplaceAssets.read(pack, archive));
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    /**
     * The pack's only animation and its .lang messages.
     */
    static Emote read(final UUID id, final BedrockMarketplaceAssets.Pack pack) throws IOException {
        JsonObject animation = null;
        for (final Map.Entry<String, byte[]> file : pack.files().entrySet()) {
            // Non-JSON files and .meta.json files are skipped, and later a JSON file without an
            // animations object is ignored instead of rejected.
            if (!file.getKey().endsWith(".json") || file.getKey().endsWith(".meta.json")) continue;
            final JsonElement document;
            try {
                document = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8));
            } catch (final RuntimeException invalid) {
                throw new IOException("Invalid emote file " + file.getKey(), invalid);
            }
            if (!document.isJsonObject() || !document.getAsJsonObject().has("animations")) continue;
            for (final Map.Entry<String, JsonElement> entry : document.getAsJsonObject().getAsJsonObject("animations").entrySet()) {
                // The check runs inside the loop, so a second animation in the same file or in any
                // other file is rejected, whatever order the files come in.
                if (animation != null) throw new IOException("The emote has more than one animation");
                animation = entry.getValue().getAsJsonObject();
            }
        }
        if (animation == null) throw new IOException("The emote has no animation");
        // Messages are read from all the pack's files, not only the one that holds the animation.
        return new Emote(id, BedrockBoneAnimation.read(animation), BedrockEmoteMessages.read(pack.files()));
    }

    public record Emote(UUID id, BedrockBoneAnimation animation, BedrockEmoteMessages messages) {
    }
}
