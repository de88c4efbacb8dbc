/*
 * Plays server-driven Bedrock particle effects on the client and falls back to vanilla Java
 * particles when native playback cannot start. For fishing events, the hook's emissions are
 * computed, legacy ones are filtered by camera range, and the resource library and the
 * per-emission Molang environments are prepared on a virtual thread before playback on the client
 * thread. A shared pending limiter bounds these preparations, and events that cannot acquire it go
 * straight to the fallback. Generic playback messages are moved onto the client thread, may follow
 * a live actor, and fall back to a Java particle packet embedded in the message. Asynchronous
 * continuations check that the level, and for fishing also the resource manager and resource
 * generation, are still current before touching the world.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.MolangVariables;
import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.model.NativeParticleRange;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockServerParticles {
    /**
     * Shared across all fishing events; a failed acquire sends the effects straight to
     * fishingFallback, and each successful acquire is released once in the completion handler.
     */
    private static final BedrockParticlePending FISHING_RESOURCES = new BedrockParticlePending(32);

    private BedrockServerParticles() {
    }

    public static void fishingEvent(FishingHook hook, NativeFishingEvent message) {
        final var minecraft = Minecraft.getInstance();
        final var level = minecraft.level;
        // Ignores hooks that are removed or that are no longer the entity registered under their
        // id in the current level.
        if (level == null || hook.isRemoved() || level.getEntity(hook.getId()) != hook) return;
        final var position = new Position3f((float) hook.getX(), (float) hook.getY(), (float) hook.getZ());
        final var boxMinY = (float) hook.getBoundingBox().minY;
        final var waterPosition = message.waterPosition(position, boxMinY);
        final var block = level.getBlockState(BlockPos.containing(waterPosition.x(), waterPosition.y(), waterPosition.z()));
        final var water = block.is(Blocks.WATER);
        // Only APPROACH events draw a random sample; other kinds pass 0.
        final var sample = message.kind() == NativeFishingEvent.Kind.APPROACH ? level.getRandom().nextFloat() : 0f;
        final var camera = minecraft.gameRenderer.mainCamera();
        final var cameraPosition = camera.position();
        // The camera position is null until the camera is initialized, and the range check
        // receives it as null.
        final var renderedCamera = camera.isInitialized() ? new Position3f((float) cameraPosition.x(), (float) cameraPosition.y(), (float) cameraPosition.z()) : null;
        // Non-legacy emissions are always kept; legacy ones are kept only when the range check
        // accepts them against the render distance and the particle view distance setting.
        final var effects = message.particles(position, boxMinY, hook.getBbWidth(), sample, water).stream()
                .filter(effect -> !effect.legacy() || NativeParticleRange.contains(
                        effect.origin(), renderedCamera, minecraft.options.renderDistance().get(), ViaFabricPlusBedrock.impl().settings().particleViewDistance().value(), false
                ))
                .toList();
        if (effects.isEmpty()) return;
        if (!FISHING_RESOURCES.acquire()) {
            for (final var effect : effects) fishingFallback(effect, level);
            return;
        }
        final var manager = minecraft.getResourceManager();
        final var generation = BedrockServerResources.generation();
        final var prepared = new CompletableFuture<FishingParticles>();
        // Runs on the client thread and releases the slot before any other check, so a slot is
        // returned even when the result is discarded.
        prepared.whenCompleteAsync((particles, error) -> {
            FISHING_RESOURCES.release();
            // Results are dropped without any fallback when the level, resource manager or
            // resource generation changed during preparation.
            if (minecraft.level != level || minecraft.getResourceManager() != manager || BedrockServerResources.generation() != generation) return;
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().debug("Could not prepare fishing particle resources", error);
                for (final var effect : effects) fishingFallback(effect, level);
                return;
            }
            // Environments line up with effects by index because they were built by mapping the
            // same list in order.
            for (var index = 0; index < effects.size(); index++) {
                final var effect = effects.get(index);
                try {
                    BedrockParticlePlayback.play(
                            particles.resources(),
                            effect.identifier(),
                            particles.environments().get(index),
                            null,
                            position(effect.origin()),
                            null
                    ).whenComplete((started, failure) -> minecraft.execute(() -> {
                        // Only an explicit TRUE counts as started; false, null or a failure plays
                        // the vanilla fallback.
                        if (failure != null || !Boolean.TRUE.equals(started)) fishingFallback(effect, level);
                    }));
                } catch (final RuntimeException cause) {
                    ViaFabricPlusBedrock.impl().logger().debug("Could not start fishing particle {}", effect, cause);
                    fishingFallback(effect, level);
                }
            }
        }, minecraft::execute);
        // If the thread cannot be started, failing the future still runs the handler, which
        // releases the slot and plays the fallbacks.
        try {
            Thread.ofVirtual().name("Bedrock fishing resources").start(() -> {
                try {
                    final var resources = BedrockServerResources.library(manager, BedrockBuiltinAssets.load());
                    final var environments = effects.stream().map(effect -> {
                        final var environment = new BedrockMolang();
                        final var direction = effect.direction();
                        // Gives each emission its direction as variable.direction with x, y and z
                        // members.
                        environment.variables(new MolangVariables(List.of(new MolangVariables.Member(
                                "variable.direction",
                                new MolangVariables.Members(List.of(
                                        new MolangVariables.Member("x", new MolangVariables.Scalar(direction.x())),
                                        new MolangVariables.Member("y", new MolangVariables.Scalar(direction.y())),
                                        new MolangVariables.Member("z", new MolangVariables.Scalar(direction.z()))
                                ))
                        ))));
                        return environment;
                    }).toList();
                    prepared.complete(new FishingParticles(resources, environments));
                } catch (final IOException | RuntimeException cause) {
                    prepared.completeExceptionally(cause);
                }
            });
        } catch (final RuntimeException cause) {
            prepared.completeExceptionally(cause);
        }
    }

    private record FishingParticles(BedrockResourceLibrary resources, List<BedrockMolang> environments) {
    }

    private static void fishingFallback(NativeFishingEvent.Emission effect, ClientLevel level) {
        if (Minecraft.getInstance().level != level) return;
        // Only these two identifiers have vanilla equivalents; any other emission shows nothing.
        // The direction is passed as the particle's velocity arguments.
        final var particle = switch (effect.identifier()) {
            case "minecraft:water_wake_particle" -> ParticleTypes.FISHING;
            case "minecraft:water_splash_particle" -> ParticleTypes.SPLASH;
            default -> null;
        };
        if (particle == null) return;
        final var origin = effect.origin();
        final var direction = effect.direction();
        level.addParticle(particle, origin.x(), origin.y(), origin.z(), direction.x(), direction.y(), direction.z());
    }

    public static void accept(NativeParticlePlaybackMessage message) {
        final var minecraft = Minecraft.getInstance();
        // Messages that arrive off the client thread are queued onto it and handled there.
        if (!minecraft.isSameThread()) {
            minecraft.execute(() -> accept(message));
            return;
        }
        final var level = minecraft.level;
        if (level == null) return;
        final Vec3 origin;
        final Supplier<BedrockParticleAttachment> attachment;
        // Without an actor the origin is a fixed world position. With an actor the origin is zero,
        // and the supplier gives the actor's live position with the effect offset applied.
        if (message.actor() == null) {
            origin = position(message.origin());
            attachment = null;
        } else {
            final var actor = level.getEntity(message.actor().javaId());
            // Both the id and the UUID must match, so a reused entity id does not pick up the
            // effect.
            if (actor == null || !actor.getUUID().equals(message.actor().javaUuid()) || actor.isRemoved()) return;
            final var offset = position(message.effect().position());
            // The lifetime is captured on receipt; once the actor's current state reports a
            // different lifetime, the supplier returns null.
            final var owner = BedrockActorState.lifetime(actor.getUUID());
            origin = Vec3.ZERO;
            attachment = () -> {
                if (minecraft.level != level || actor.isRemoved() || level.getEntity(actor.getId()) != actor) return null;
                final var current = BedrockActorState.state(actor.getUUID());
                if (owner != null && (current == null || !owner.equals(current.lifetime()))) return null;
                // Sampled at the current partial tick, so the attachment follows the interpolated
                // position, rotation and bounds.
                final var partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                return new BedrockParticleAttachment(
                        actor.getPosition(partialTick),
                        actor.getYRot(partialTick),
                        null,
                        actor.getInterpolatedBoundingBox(partialTick),
                        BedrockActorQueries.sample(actor, current, Map.of())
                ).withOffset(offset);
            };
        }
        try {
            final var environment = new BedrockMolang();
            environment.variables(message.variables());
            BedrockParticlePlayback.play(
                    BedrockServerResources.library(),
                    message.effect().identifier(),
                    environment,
                    null,
                    origin,
                    attachment
            ).whenComplete((started, error) -> minecraft.execute(() -> {
                // Falls back only if the level is still the one the message arrived in.
                if (minecraft.level == level && (error != null || !Boolean.TRUE.equals(started))) {
                    fallback(message, level);
                }
            }));
        } catch (IOException | RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().debug("Could not prepare server particle {}", message.effect().identifier(), invalid);
            fallback(message, level);
        }
    }

    private static Vec3 position(Position3f position) {
        return new Vec3(position.x(), position.y(), position.z());
    }

    private static void fallback(NativeParticlePlaybackMessage message, ClientLevel level) {
        final var body = message.fallback();
        final var minecraft = Minecraft.getInstance();
        // An empty fallback body means the server sent none; the actor is checked again because
        // time may have passed since the message arrived.
        if (body.length == 0 || minecraft.level != level || minecraft.getConnection() == null) return;
        if (message.actor() != null) {
            final var actor = level.getEntity(message.actor().javaId());
            if (actor == null || actor.isRemoved() || !actor.getUUID().equals(message.actor().javaUuid())) return;
        }
        try {
            minecraft.getConnection().handleParticleEvent(decodeFallback(body, level.registryAccess()));
        } catch (final RuntimeException invalid) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not decode Java particle fallback {}", message.effect().identifier(), invalid);
        }
    }

    /**
     * Decodes exactly one particle packet and rejects any leftover bytes; the buffer is released
     * in finally, including when decoding throws.
     */
    static ClientboundLevelParticlesPacket decodeFallback(byte[] body, RegistryAccess registries) {
        final var buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), registries);
        try {
            final var packet = ClientboundLevelParticlesPacket.STREAM_CODEC.decode(buffer);
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing Java particle fallback data");
            return packet;
        } finally {
            buffer.release();
        }
    }
}
