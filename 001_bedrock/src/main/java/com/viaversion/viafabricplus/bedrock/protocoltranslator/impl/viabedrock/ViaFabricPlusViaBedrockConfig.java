/*
 * Subclasses ViaBedrock's platform config without adding any behavior, passing the file and logger
 * straight to the base constructor.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.viabedrock;

import java.io.File;
import java.util.logging.Logger;

import net.draberia.viabedrock.platform.ViaBedrockConfig;

public final class ViaFabricPlusViaBedrockConfig extends ViaBedrockConfig {
    public ViaFabricPlusViaBedrockConfig(final File configFile, final Logger logger) {
        super(configFile, logger);
    }
}
