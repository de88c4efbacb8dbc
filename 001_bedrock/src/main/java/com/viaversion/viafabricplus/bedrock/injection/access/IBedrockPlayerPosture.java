/*
 * A single read-only accessor returning the viabedrock PlayerPosture model.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.draberia.viabedrock.api.model.PlayerPosture;

/**
 * Exposes the Bedrock posture the local player advanced to in its last input step.
 */
public interface IBedrockPlayerPosture {
    PlayerPosture viaFabricPlusBedrock$posture();
}
