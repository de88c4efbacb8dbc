/*
 * Looks up which Bedrock dimension the live translated connection is in, reading it from that
 * connection's chunk tracker storage.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

/** The Bedrock side of the world the client shows. */
public final class BedrockLightmapExtractor {
    private BedrockLightmapExtractor() {
    }

    /// The dimension the Bedrock connection tracks, or null without a level or a Bedrock connection.
    public static Dimension dimension(final Minecraft client) {
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        // Any missing piece yields null instead of a dimension, so callers must handle null
        // outside a Bedrock world.
        if (client.level == null || connection == null || !connection.has(ChunkTracker.class)) return null;
        return connection.get(ChunkTracker.class).getDimension();
    }
}
