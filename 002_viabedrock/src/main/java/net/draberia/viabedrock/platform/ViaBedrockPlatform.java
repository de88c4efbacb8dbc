/*
 * The host's logger and the folder that holds server packs and caches.
 */
package net.draberia.viabedrock.platform;

import java.io.File;
import java.util.logging.Logger;

/**
 * What the host gives the translator: its logger and the folder for server packs and caches.
 */
public interface ViaBedrockPlatform {

    Logger getLogger();

    File getServerPacksFolder();

}
