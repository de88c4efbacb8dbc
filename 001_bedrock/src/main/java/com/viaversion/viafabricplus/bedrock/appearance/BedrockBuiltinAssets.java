package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BedrockBuiltinAssets {
    static final int MAX_FILE_BYTES = 32 * 1024 * 1024;
    static final int MAX_TOTAL_BYTES = 256 * 1024 * 1024;
    private static final int MAX_ARCHIVE_BYTES = 64 * 1024 * 1024;
    private static final int MAX_LOGICAL_FILES = 32_768;
    private static final String PACK_ID = "2099de18-429a-465a-a49b-fc4710a17bb3";
    private static final String ROOT = "/assets/viafabricplus-bedrock/builtin/";
    private static Contents bundled;

    private BedrockBuiltinAssets() {
    }

    static synchronized Contents load() throws IOException {
        if (bundled == null) {
            JsonObject manifest;
            try (InputStream stream = openResource("manifest.json")) {
                manifest = json(stream.readNBytes(MAX_ARCHIVE_BYTES / 8 + 1));
            }
            Map<String, byte[]> files = readFiles(manifest, "1.26.60", BedrockBuiltinAssets::openResource);
            String version = manifest.get("version").getAsString();
            Contents contents = index(version, files);
            requireLibrary(files, version, contents.library());
            bundled = contents;
        }
        return bundled;
    }

    static Map<String, byte[]> readFiles(
            JsonObject manifest,
            String protocolVersion,
            ResourceOpener resources
    ) throws IOException {
        try {
            String version = manifest.get("version").getAsString();
            if (manifest.get("format").getAsInt() != 1
                    || !protocolVersion.equals(manifest.get("protocolVersion").getAsString())
                    || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !version.startsWith(protocolVersion + ".")) {
                throw new IOException("Bundled Bedrock assets do not match the target version");
            }
            int expectedFiles = manifest.get("files").getAsInt();
            long expectedBytes = manifest.get("expandedBytes").getAsLong();
            JsonArray archives = manifest.getAsJsonArray("archives");
            if (expectedFiles < 1 || expectedFiles > MAX_LOGICAL_FILES
                    || expectedBytes < 0 || expectedBytes > MAX_TOTAL_BYTES
                    || archives.isEmpty() || archives.size() > 16) {
                throw new IOException("Invalid bundled Bedrock asset limits");
            }
            var files = new LinkedHashMap<String, byte[]>();
            Set<String> names = new HashSet<>();
            long total = 0;
            for (var element : archives) {
                JsonObject archive = element.getAsJsonObject();
                String name = archive.get("name").getAsString();
                if (!name.matches("builtin-[0-9]{2}\\.zip") || !names.add(name)) {
                    throw new IOException("Invalid bundled Bedrock archive name");
                }
                byte[] bytes;
                try (InputStream stream = resources.open(name)) {
                    if (stream == null) throw new IOException("Missing bundled Bedrock archive: " + name);
                    bytes = stream.readNBytes(MAX_ARCHIVE_BYTES + 1);
                }
                if (bytes.length > MAX_ARCHIVE_BYTES || !hash(bytes).equals(archive.get("sha256").getAsString())) {
                    throw new IOException("Bundled Bedrock archive checksum mismatch");
                }
                int previousFiles = files.size();
                long previousBytes = total;
                try (var zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        validPath(entry.getName());
                        if (entry.isDirectory() || files.size() >= expectedFiles) {
                            throw new IOException("Invalid bundled Bedrock archive entry");
                        }
                        byte[] file = zip.readNBytes(MAX_FILE_BYTES + 1);
                        if (file.length > MAX_FILE_BYTES || (total += file.length) > expectedBytes
                                || files.putIfAbsent(entry.getName(), file) != null) {
                            throw new IOException("Invalid bundled Bedrock asset size or duplicate entry");
                        }
                    }
                }
                if (files.size() - previousFiles != archive.get("files").getAsInt()
                        || total - previousBytes != archive.get("expandedBytes").getAsLong()) {
                    throw new IOException("Incomplete bundled Bedrock archive");
                }
            }
            if (files.size() != expectedFiles || total != expectedBytes) {
                throw new IOException("Incomplete bundled Bedrock resource library");
            }
            return Map.copyOf(files);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid bundled Bedrock manifest", invalid);
        }
    }

    private static InputStream openResource(String name) throws IOException {
        var stream = BedrockBuiltinAssets.class.getResourceAsStream(ROOT + name);
        if (stream == null) throw new IOException("The add-on does not include " + name);
        return stream;
    }

    static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static JsonObject json(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > MAX_FILE_BYTES / 4) {
            throw new IOException("Missing or oversized built-in metadata");
        }
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid built-in metadata", invalid);
        }
    }

    static Contents index(String version, Map<String, byte[]> files) throws IOException {
        try {
            var manifest = json(files.get("manifest.json"));
            if (!PACK_ID.equals(manifest.getAsJsonObject("header").get("uuid").getAsString())) {
                throw new IOException("The package has a different persona pack");
            }
            var pieces = new LinkedHashMap<java.util.UUID, BedrockMarketplaceAssets.Pack>();
            for (var entry : files.entrySet()) {
                if (!entry.getKey().startsWith("library/") && entry.getKey().endsWith(".meta.json") && entry.getValue().length != 0) {
                    var metadata = json(entry.getValue());
                    if (!metadata.has("piece_id")) continue;
                    java.util.UUID id = java.util.UUID.fromString(metadata.get("piece_id").getAsString());
                    String prefix = entry.getKey().substring(0, entry.getKey().lastIndexOf('/') + 1);
                    var local = new LinkedHashMap<String, byte[]>();
                    files.forEach((name, bytes) -> {
                        if (name.startsWith(prefix)) local.put(name.substring(prefix.length()), bytes);
                    });
                    if (pieces.putIfAbsent(id, new BedrockMarketplaceAssets.Pack(id.toString(), Map.copyOf(local))) != null) {
                        throw new IOException("Duplicate built-in persona piece");
                    }
                }
            }
            if (pieces.isEmpty()) throw new IOException("The package has no built-in persona pieces");
            long pixels = 0;
            for (var piece : pieces.entrySet()) {
                for (var texture : BedrockPersonaSources.read(piece.getValue())) {
                    pixels += (long) texture.image().getWidth() * texture.image().getHeight()
                            * (texture.tintMap() == null ? 1L : 2L);
                    if (pixels > 16_777_216L) {
                        throw new IOException("Decoded persona textures exceed the size limit");
                    }
                }
            }
            return new Contents(version, Map.copyOf(files), Map.copyOf(pieces), BedrockResourceLibrary.read(files));
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid built-in persona metadata", invalid);
        }
    }

    private static void requireLibrary(
            Map<String, byte[]> files,
            String version,
            BedrockResourceLibrary library
    ) throws IOException {
        String[] parts = version.split("\\.");
        if (parts.length != 4 || !BedrockResourceLibrary.packName(
                "vanilla_" + String.join(".", java.util.Arrays.copyOf(parts, 3))
        )) {
            throw new IOException("Invalid persona package version");
        }
        String latest = "vanilla_" + String.join(".", java.util.Arrays.copyOf(parts, 3));
        if (!library.packNames().containsAll(List.of("vanilla", "vanilla_base", latest))) {
            throw new IOException("The cache is missing the versioned vanilla resource stack");
        }
        for (String pack : library.packNames()) {
            JsonObject manifest = json(files.get("library/" + pack + "/manifest.json"));
            JsonObject header = manifest.getAsJsonObject("header");
            String expected = pack.equals("vanilla_base")
                    ? "9ae3d2cc-7811-404c-b578-cb27689c8ac5"
                    : "0575c61f-a5da-4b7f-9961-ffda2908861e";
            if (!expected.equals(header.get("uuid").getAsString())) {
                throw new IOException("The package has a different vanilla resource pack");
            }
            if (!pack.equals("vanilla") && !pack.equals("vanilla_base")) {
                String[] packVersion = pack.substring("vanilla_".length()).split("\\.");
                var declared = header.getAsJsonArray("version");
                if (declared.size() != 3) throw new IOException("Invalid vanilla overlay version");
                for (int part = 0; part < 3; part++) {
                    if (declared.get(part).getAsInt() != (part < packVersion.length ? Integer.parseInt(packVersion[part]) : 0)) {
                        throw new IOException("The vanilla overlay version does not match its directory");
                    }
                }
            }
        }
        for (String path : List.of(
                "models/mobs.json",
                "entity/player.entity.json",
                "animations/player.animation.json",
                "animation_controllers/player.animation_controllers.json",
                "render_controllers/player.render_controllers.json",
                "sounds/sound_definitions.json",
                "sounds.json",
                "texts/en_US.lang"
        )) {
            byte[] bytes = files.get("library/vanilla/" + path);
            if (bytes == null || bytes.length == 0) {
                throw new IOException("The cache is missing a required player resource: " + path);
            }
        }
        if (!hasResource(files, "sounds/", ".fsb", ".ogg", ".wav")
                || !hasResource(files, "particles/", ".json")
                || !hasResource(files, "textures/particle/", ".png", ".tga")) {
            throw new IOException("The cache is missing the animation effect library");
        }
        if (!hasResource(files, "textures/items/", ".png", ".jpg", ".tga")) {
            throw new IOException("The cache is missing the vanilla image library");
        }
    }

    private static boolean hasResource(Map<String, byte[]> files, String directory, String... extensions) {
        return files.entrySet().stream().anyMatch(entry ->
                entry.getValue().length > 0
                        && entry.getKey().startsWith("library/vanilla/" + directory)
                        && java.util.Arrays.stream(extensions).anyMatch(entry.getKey()::endsWith)
        );
    }

    static void validPath(String name) throws IOException {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")
                || name.contains("\u0000") || java.util.Arrays.stream(name.split("/", -1))
                .anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))) {
            throw new IOException("Invalid persona asset path");
        }
    }

    @FunctionalInterface
    interface ResourceOpener {
        InputStream open(String name) throws IOException;
    }

    record Contents(
            String version,
            Map<String, byte[]> files,
            Map<java.util.UUID, BedrockMarketplaceAssets.Pack> pieces,
            BedrockResourceLibrary library
    ) {
        JsonObject model(String identifier) throws IOException {
            return library.model(identifier);
        }

        BedrockSoundBank.Audio sound(String path) throws IOException {
            return BedrockSoundFile.read(library.sound(path));
        }

        record ResolvedSound(
                BedrockSoundEvent event,
                BedrockSoundEvent.Selection selection,
                BedrockSoundBank.Audio audio
        ) {
        }

        ResolvedSound soundEvent(
                String name,
                java.util.function.IntUnaryOperator random,
                float volume,
                float pitch,
                boolean forceNonpositional
        ) throws IOException {
            return library.soundEvent(name, random, volume, pitch, forceNonpositional);
        }

        JsonObject particle(String path) throws IOException {
            validPath(path);
            if (!path.startsWith("particles/") || !path.endsWith(".json")) {
                throw new IOException("Invalid built-in particle path");
            }
            return BedrockParticleDefinition.read(library.file(path));
        }

        BedrockMarketplaceAssets.Pack piece(String id) throws IOException {
            try {
                var piece = pieces.get(java.util.UUID.fromString(id));
                if (piece == null) {
                    throw new IOException("The built-in persona piece is missing from this game version");
                }
                return piece;
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Invalid built-in persona identity", invalid);
            }
        }
    }
}
