/*
 * Exposes a BedrockTeleportTravel through a single getter.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;

public interface IBedrockTeleportTravel {
    BedrockTeleportTravel viaFabricPlusBedrock$teleportTravel();
}
