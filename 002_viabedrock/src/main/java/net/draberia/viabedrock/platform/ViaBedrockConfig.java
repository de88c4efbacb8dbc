/*
 * Reads the translator's settings from a UTF-8 properties file and keeps the pack cache mode,
 * resource pack host and port for the getters. Each value falls back to its default, with a logged
 * warning when the stored text cannot be parsed. When no file exists yet, the values in effect are
 * written out so the file can be edited later. All parsing happens once in the constructor, so the
 * getters never change afterwards.
 */
package net.draberia.viabedrock.platform;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The translator's settings, kept as a properties file; a missing file is written with the
 * defaults.
 */
public class ViaBedrockConfig {

    /**
     * How converted pack data is cached: not at all, in memory, or in memory and on disk.
     */
    public enum PackCacheMode {
        DISABLED, MEMORY, DISK
    }

    private static final String PACK_CACHE_MODE = "pack-cache-mode";
    /**
     * DISK is also the fallback for a missing or unreadable cache mode, because the lookup below
     * takes its default from this field.
     */
    private PackCacheMode packCacheMode = PackCacheMode.DISK;
    /** Where the converted packs are served to the Java client; blank is the loopback address, 0 any free port. */
    private static final String RESOURCE_PACK_HOST = "resource-pack-host";
    private static final String RESOURCE_PACK_PORT = "resource-pack-port";
    private String resourcePackHost = "";
    private int resourcePackPort;

    public ViaBedrockConfig(final File configFile, final Logger logger) {
        final Properties properties = new Properties();
        if (configFile.isFile()) {
            // A file that exists but cannot be read leaves the properties empty, so every setting
            // keeps its default.
            try (Reader reader = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (final IOException e) {
                logger.warning("Could not read " + configFile + ", using the defaults: " + e);
            }
        }
        final String mode = properties.getProperty(PACK_CACHE_MODE, this.packCacheMode.name());
        try {
            // Trimming and upper-casing with Locale.ROOT make the match case-insensitive and
            // independent of the JVM locale, so " memory " becomes MEMORY.
            this.packCacheMode = PackCacheMode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            // The field was not assigned, so it keeps DISK.
            logger.warning("Unknown " + PACK_CACHE_MODE + " '" + mode + "', using " + this.packCacheMode);
        }
        this.resourcePackHost = properties.getProperty(RESOURCE_PACK_HOST, this.resourcePackHost).trim();
        try {
            // A value like "abc" fails to parse and leaves the field at 0.
            this.resourcePackPort = Integer.parseInt(properties.getProperty(RESOURCE_PACK_PORT, "0").trim());
        } catch (final NumberFormatException e) {
            logger.warning("Unknown " + RESOURCE_PACK_PORT + ", using any free port");
        }
        // This uses exists() rather than isFile(), so a directory at this path is neither read nor
        // overwritten. The values written are the defaults DISK, blank host and port 0, because
        // nothing was loaded.
        if (!configFile.exists()) {
            properties.setProperty(PACK_CACHE_MODE, this.packCacheMode.name());
            properties.setProperty(RESOURCE_PACK_HOST, this.resourcePackHost);
            properties.setProperty(RESOURCE_PACK_PORT, Integer.toString(this.resourcePackPort));
            try {
                // getParentFile() is null for a bare file name, and then no directory needs
                // creating.
                if (configFile.getParentFile() != null) Files.createDirectories(configFile.getParentFile().toPath());
                try (Writer writer = Files.newBufferedWriter(configFile.toPath(), StandardCharsets.UTF_8)) {
                    properties.store(writer, "ViaBedrock: pack-cache-mode is DISABLED, MEMORY or DISK");
                }
            } catch (final IOException e) {
                logger.warning("Could not write " + configFile + ": " + e);
            }
        }
    }

    public PackCacheMode getPackCacheMode() {
        return this.packCacheMode;
    }

    public String getResourcePackHost() {
        return this.resourcePackHost;
    }

    public int getResourcePackPort() {
        return this.resourcePackPort;
    }

}
