/*
 * Holds the platform and settings for the whole translator in static fields that init replaces
 * together; getPlatform never returns null before init because a default platform is built when
 * the class loads.
 */
package net.draberia.viabedrock;

import java.io.File;
import java.util.logging.Logger;

import net.draberia.viabedrock.platform.ViaBedrockConfig;
import net.draberia.viabedrock.platform.ViaBedrockPlatform;

/**
 * The translator's platform and settings, set once by the host. Until then a plain platform
 * (its own logger, a packs folder in the temporary directory) and no settings are used.
 */
public final class ViaBedrock {

    /**
     * The default logs through a logger named "ViaBedrock" and points at a folder under the JVM
     * temporary directory; the path is only built, not created.
     */
    private static ViaBedrockPlatform platform = new ViaBedrockPlatform() {
        private final Logger logger = Logger.getLogger("ViaBedrock");

        @Override
        public Logger getLogger() {
            return this.logger;
        }

        @Override
        public File getServerPacksFolder() {
            return new File(System.getProperty("java.io.tmpdir"), "viabedrock-server-packs");
        }
    };
    private static ViaBedrockConfig config;

    /**
     * Both values are overwritten on every call, so passing a null config here makes getConfig
     * return null again.
     */
    public static void init(final ViaBedrockPlatform platform, final ViaBedrockConfig config) {
        ViaBedrock.platform = platform;
        ViaBedrock.config = config;
    }

    public static ViaBedrockPlatform getPlatform() {
        return platform;
    }

    /**
     * Null until the host sets it.
     */
    public static ViaBedrockConfig getConfig() {
        return config;
    }

    private ViaBedrock() {
    }

}
