/*
 * Applies server-sent Bedrock fog distances to the client's fog while one connection is active.
 * register wires the events: each new connection clears the End sky texture, becomes the owner,
 * starts a fresh FogSession generation and installs a receiver that stores incoming FogPayload
 * states for that generation. Disconnect, run on the client thread, wipes the session only for the
 * owning listener. Render hooks call air, endSky and applyDistance, which all gate on active:
 * owner is the current connection, the dimension is known, the camera is in no fluid, and there is
 * no rain or thunder.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockEndSkyTexture;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapMath;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.material.FogType;
import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.protocol.data.enums.Dimension;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class BedrockFog {
    /**
     * One session is shared across connections, and its generation number lets it ignore payloads
     * handed to a receiver from an earlier connection.
     */
    private static final FogSession SESSION = new FogSession();
    @Nullable private static ClientPacketListener owner;

    private BedrockFog() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (BedrockLightmapExtractor.dimension(client) == Dimension.END) BedrockEndSkyTexture.tick();
        });
        PayloadTypeRegistry.clientboundPlay().register(FogPayload.TYPE, FogPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            BedrockEndSkyTexture.clear();
            owner = listener;
            // The generation is captured in the receiver closure, so the payloads of this
            // connection are bound to the session state it began.
            final long generation = SESSION.begin();
            ClientPlayNetworking.registerReceiver(FogPayload.TYPE, (payload, context) -> {
                // Comparing connection identity drops payloads that arrive after another
                // connection has replaced this one.
                if (client.getConnection() == listener) SESSION.accept(generation, payload.state());
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> client.execute(() -> {
            // A disconnect from a listener that is no longer the owner is ignored, because a newer
            // connection's INIT has already reset the session.
            if (owner != listener) return;
            owner = null;
            SESSION.clear();
            BedrockEndSkyTexture.clear();
        }));
    }

    /// The server's air fog distance for the camera's biome, or null while Bedrock fog is inactive.
    public static FogState.@Nullable Distance air(final Camera camera, final ClientLevel level) {
        return active(BedrockLightmapExtractor.dimension(Minecraft.getInstance()), camera, level)
            ? SESSION.snapshot().resolve("air", biome(camera, level))
            : null;
    }

    @Nullable
    private static String biome(final Camera camera, final ClientLevel level) {
        // Gives the biome key as a string, or null when the biome holder has no key; resolve then
        // receives null.
        return level.getBiome(camera.blockPosition()).unwrapKey().map(key -> key.identifier().toString()).orElse(null);
    }

    private static boolean active(
        @Nullable final Dimension dimension,
        final Camera camera,
        final ClientLevel level
    ) {
        return owner != null
            && owner == Minecraft.getInstance().getConnection()
            && supported(dimension, camera.getFluidInCamera(), level.getRainLevel(1F), level.getThunderLevel(1F));
    }

    /// Whether the End sky is drawn with Bedrock's air fog.
    public static boolean endSky() {
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
            && BedrockLightmapExtractor.dimension(minecraft) == Dimension.END
            && air(minecraft.gameRenderer.mainCamera(), minecraft.level) != null;
    }

    static boolean supported(
        @Nullable final Dimension dimension,
        final FogType medium,
        final float rainStrength,
        final float thunderStrength
    ) {
        // Example: Overworld, FogType.NONE, rain 0 and thunder 0 gives true. Rain 0.2, any fluid
        // medium, or a null dimension gives false.
        return dimension != null && medium == FogType.NONE && rainStrength <= 0 && thunderStrength <= 0;
    }

    /// Converts a packed RGB [tint] to floats and, in the Overworld, darkens it by time of day.
    public static Vector3f color(final int tint, final Dimension dimension, final long time) {
        // Unpacks 8-bit channels. Example: tint 0xFF8000 gives (1.0, 0.502, 0.0).
        final Vector3f rgb = new Vector3f((tint >> 16 & 255) / 255F, (tint >> 8 & 255) / 255F, (tint & 255) / 255F);
        if (dimension == Dimension.OVERWORLD) {
            final float angle = BedrockLightmapMath.overworldAngle(time, 0F);
            // Example: angle 0 gives cos 1, so 2.5 clamps to 1 and the multipliers are (1, 1, 1).
            // Angle 0.5 gives cos -1, so -1.5 clamps to 0 and the multipliers are (0.06, 0.06,
            // 0.09). The color therefore never goes fully black.
            final float daylight = Mth.clamp((float) Math.cos(angle * 6.2831855F) * 2F + 0.5F, 0F, 1F);
            rgb.mul(daylight * 0.94F + 0.06F, daylight * 0.94F + 0.06F, daylight * 0.91F + 0.09F);
        }
        return rgb;
    }

    public static void applyDistance(
        final FogData fog,
        final Camera camera,
        final ClientLevel level,
        final float sessionViewDistance
    ) {
        final Dimension dimension = BedrockLightmapExtractor.dimension(Minecraft.getInstance());
        if (!active(dimension, camera, level)) return;
        // Scans rendered entities only in the End, stopping at the first living ender dragon.
        boolean livingDragon = false;
        if (dimension == Dimension.END) {
            for (final Entity entity : level.entitiesForRendering()) {
                if (entity.getType() == EntityTypes.ENDER_DRAGON && entity.isAlive()) {
                    livingDragon = true;
                    break;
                }
            }
        }
        final Range range = range(dimension, livingDragon, SESSION.snapshot().resolve("air", biome(camera, level)), sessionViewDistance);
        // A null range leaves the vanilla fog values untouched.
        if (range == null) return;
        fog.environmentalStart = range.start();
        fog.environmentalEnd = range.end();
        // The sky end is capped by the session view distance, and cloudEnd is only ever lowered,
        // never raised past its vanilla value.
        fog.skyEnd = Math.min(sessionViewDistance, range.end());
        fog.cloudEnd = Math.min(fog.cloudEnd, range.end());
    }

    @Nullable
    static Range range(
        @Nullable final Dimension dimension,
        final boolean livingDragon,
        final FogState.@Nullable Distance setting,
        final float sessionViewDistance
    ) {
        if (dimension == null) return null;
        // A living dragon overrides the server setting. Example: view distance 64 gives Range(0,
        // 64), and 192 gives Range(0, 100).
        if (dimension == Dimension.END && livingDragon) return new Range(0F, Math.min(100F, sessionViewDistance));
        // With no air setting for this biome the result is null, so applyDistance changes nothing.
        return setting == null ? null : new Range(setting.start(sessionViewDistance), setting.end(sessionViewDistance));
    }

    record Range(float start, float end) {
    }

}
