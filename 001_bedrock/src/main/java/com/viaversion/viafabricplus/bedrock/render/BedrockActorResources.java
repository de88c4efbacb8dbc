/*
 * Reads the accepted native actor resource packs once and caches the result until clear(). clear()
 * also resets the related occlusion, equipment, entity, emission and accepted-resource caches, so
 * the next get() reloads them.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEquipmentResources;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class BedrockActorResources {

    private static boolean loaded;
    private static ResourcePackStorage packs;

    private BedrockActorResources() {
    }

    public static ResourcePackStorage get() {
        if (loaded) return packs;
        // The flag is set before reading, so a missing archive or a failed read is not retried.
        // get() keeps returning null until clear().
        loaded = true;
        try {
            final var archive = BedrockAcceptedResources.archive(Minecraft.getInstance().getResourceManager());
            if (archive.isPresent()) {
                packs = ResourcePackStorage.nativeActors(archive.get().layers(), archive.get().version());
            }
        } catch (IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not read accepted native actor resources", invalid);
        }
        return packs;
    }

    public static void clear() {
        BedrockActorOcclusion.clear();
        BedrockEquipmentResources.clear();
        BedrockEntityResources.clear();
        BedrockShaderEmission.clear();
        BedrockAcceptedResources.clear();
        // The other caches are cleared first; resetting the flag then makes the next get() read
        // the archive again.
        loaded = false;
        packs = null;
    }
}
