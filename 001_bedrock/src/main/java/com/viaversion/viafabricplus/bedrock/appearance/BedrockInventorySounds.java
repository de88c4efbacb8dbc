/*
 * Plays a Bedrock inventory sound event from the server resource library at the centre of the
 * local player's bounding box, logging failures to resolve the sound instead of throwing them.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeBundleResult;

/** Plays Bedrock inventory sounds at the local player. */
public final class BedrockInventorySounds {
    private BedrockInventorySounds() {
    }

    public static void play(NativeBundleResult.Sound sound) {
        var player = Minecraft.getInstance().player;
        // Nothing is played when there is no local player or when the sound is NONE.
        if (player == null || sound == NativeBundleResult.Sound.NONE) return;
        try {
            BedrockSoundPlayback.playLevel(BedrockServerResources.library(),
                    sound.event(), center(player.getBoundingBox()));
        } catch (IOException unavailable) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not resolve Bedrock inventory sound", unavailable);
        }
    }

    /** The centre of the box, computed in float precision. */
    static Vec3 center(AABB box) {
        // Coordinates are narrowed to float before averaging, so the result can differ slightly
        // from the double midpoint; for example min 0 and max 1.8 give 0.9 computed in float and
        // then widened.
        var x = (float) box.minX;
        var y = (float) box.minY;
        var z = (float) box.minZ;
        return new Vec3(x + ((float) box.maxX - x) * 0.5F,
                y + ((float) box.maxY - y) * 0.5F,
                z + ((float) box.maxZ - z) * 0.5F);
    }
}
