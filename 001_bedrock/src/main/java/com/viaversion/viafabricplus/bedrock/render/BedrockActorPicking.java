/*
 * Adjusts entity and block picking for the Bedrock-style camera and builds attack packets from the
 * crosshair hit. Picking messages arrive through accept, which records STATE's generation and
 * applies the message on the client thread only if that generation and the connection still match.
 * filter, bounds and owner then read the shared STATE to map a proxy entity to its owner and to
 * check eligibility and reach. attack turns the picked owner into a lifetime id before sending,
 * and clear resets STATE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.util.BedrockTrigonometry;
import net.draberia.viabedrock.protocol.model.Position3f;

/// Crosshair picking and attack corrections for the native Bedrock camera, including the
/// Ender Dragon and its parts.
public final class BedrockActorPicking {
    /**
     * Single shared state; every lookup here passes BedrockActorState::lifetime to map an actor
     * UUID to its lifetime id.
     */
    private static final BedrockActorPickingState STATE = new BedrockActorPickingState();

    private BedrockActorPicking() {
    }

    public static void accept(final Connection connection, final NativeActorPickingMessage message) {
        // The generation is read before the hop to the client thread, so a message queued before
        // the generation changes is dropped on arrival instead of being applied to newer state.
        final long generation = STATE.generation();
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // A message is also dropped if its connection closed or is no longer the client's
            // current connection, for example after a reconnect.
            if (STATE.generation() != generation
                || !connection.isConnected()
                || listener == null
                || listener.getConnection() != connection) {
                return;
            }

            final UUID recipient = listener.getLocalGameProfile().id();
            STATE.accept(generation, message, BedrockActorState::lifetime, recipient);
        });
    }

    /**
     * Returns null when STATE holds no part for this UUID.
     */
    public static AABB bounds(final Entity proxy) {
        final NativeActorPickingMessage.Part part = STATE.part(proxy.getUUID(), BedrockActorState::lifetime);
        if (part == null) {
            return null;
        }
        return bounds(proxy.getX(), proxy.getY(), proxy.getZ(), part);
    }

    /**
     * The box is centred horizontally on the position, with its bottom at y; for example x=10 with
     * widthX=2 spans 9 to 11, and y=64 with height=3 spans 64 to 67.
     */
    static AABB bounds(final double x, final double y, final double z, final NativeActorPickingMessage.Part part) {
        return new AABB(
            x - part.widthX() * 0.5,
            y,
            z - part.widthZ() * 0.5,
            x + part.widthX() * 0.5,
            y + part.height(),
            z + part.widthZ() * 0.5
        );
    }

    public static Entity owner(final Entity proxy) {
        // Dragon parts resolve straight to their parent; other entities go through the proxy
        // snapshot, and the result is null when there is no snapshot or the owner is not loaded in
        // this level.
        if ((Object) proxy instanceof EnderDragonPart part) {
            return part.parentMob;
        }
        final NativeActorPickingMessage.Snapshot snapshot = STATE.proxyOwner(proxy.getUUID(), BedrockActorState::lifetime);
        return snapshot == null ? null : proxy.level().getEntity(snapshot.owner());
    }

    public static Predicate<Entity> filter(
        final Predicate<Entity> vanilla,
        final Entity camera,
        final Vec3 start,
        final Vec3 end
    ) {
        // Outside the native camera, the vanilla predicate is returned unchanged.
        if (!nativeCamera(camera)) {
            return vanilla;
        }
        return candidate -> {
            // Dragon parts are judged by their parent's UUID, so every part shares the parent's
            // eligibility.
            final Entity identity = (Object) candidate instanceof EnderDragonPart part ? part.parentMob : candidate;
            if (!STATE.eligible(identity.getUUID(), BedrockActorState::lifetime, camera.getUUID(), uuid -> {
                // An owner UUID equal to the identity's own UUID reuses the candidate itself; any
                // other UUID is looked up in the level. vanilla then tests pickedAs(owner), so a
                // dragon owner is tested through its first sub-entity.
                final Entity owner = identity.getUUID().equals(uuid)
                    ? candidate
                    : candidate.level().getEntity(uuid);
                return owner != null && !owner.isRemoved() && vanilla.test(pickedAs(owner));
            })) {
                return false;
            }

            final NativeActorPickingMessage.Snapshot snapshot = STATE.proxyOwner(candidate.getUUID(), BedrockActorState::lifetime);
            // With no snapshot or zero padding, the candidate is accepted without a reach check.
            if (snapshot == null || snapshot.reachPadding() == 0.0F) {
                return true;
            }
            final AABB bounds = bounds(candidate);
            return bounds != null && withinReach(bounds, snapshot.reachPadding(), start, end);
        };
    }

    static Entity pickedAs(final Entity owner) {
        // Index 0 of the sub-entity array stands in for the whole dragon.
        return owner instanceof EnderDragon dragon ? (Entity) (Object) dragon.getSubEntities()[0] : owner;
    }

    static boolean withinReach(final AABB pickedBounds, final float padding, final Vec3 start, final Vec3 end) {
        // deflate removes the padding from each side, so a 3-wide box with padding 0.5 becomes 2
        // wide. The ray then counts if it starts inside that box or crosses it.
        final AABB physical = pickedBounds.deflate(padding);
        return physical.contains(start) || physical.clip(start, end).isPresent();
    }

    /// The face and hit position are retained, but block interaction reach is evaluated from the
    /// eye and the block centre.
    public static HitResult filterBlockHit(final HitResult hit, final Vec3 eye, final double reach) {
        // Results that are not block hits, including misses, pass through untouched.
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) {
            return hit;
        }
        final BlockPos position = block.getBlockPos();
        // Squared float distance from eye to block centre. Take an eye at y=65.62 and a block at
        // y=60: the centre is 60.5, so dy=5.12 and dy² is about 26.2. With reach 4.5, r² is 20.25,
        // so the result becomes a miss that keeps the location and face.
        final float dx = (float) eye.x - (position.getX() + 0.5F);
        final float dy = (float) eye.y - (position.getY() + 0.5F);
        final float dz = (float) eye.z - (position.getZ() + 0.5F);
        final float r = (float) reach;
        return dx * dx + dy * dy + dz * dz < r * r
            ? hit
            : BlockHitResult.miss(hit.getLocation(), block.getDirection(), position);
    }

    public static boolean attack(final Entity target) {
        // Returns false when the server has not registered the attack channel, leaving the caller
        // to handle the attack.
        if (!ClientPlayNetworking.canSend(NativeActorAttackPayload.TYPE)) {
            return false;
        }

        final NativeActorAttack attack = attack(target, Minecraft.getInstance().hitResult, BedrockActorState::lifetime, BedrockActorPicking::owner);
        if (attack == null) {
            return false;
        }

        ClientPlayNetworking.send(new NativeActorAttackPayload(attack));
        return true;
    }

    /// Sends the crosshair's actual entity intersection as the attack position, identifying a
    /// proxy by its owner's UUID.
    static NativeActorAttack attack(
        final Entity target,
        final HitResult picked,
        final Function<UUID, UUID> lifetimes,
        final Function<Entity, Entity> proxyOwner
    ) {
        // Only an entity hit on exactly this target produces an attack.
        if (!(picked instanceof EntityHitResult hit) || hit.getEntity() != target) {
            return null;
        }
        final Entity owner = proxyOwner.apply(target);
        final UUID uuid = owner == null ? target.getUUID() : owner.getUUID();
        final UUID lifetime = lifetimes.apply(uuid);
        // If the UUID has no known lifetime, no attack is built.
        if (lifetime == null) {
            return null;
        }
        final Vec3 position = hit.getLocation();
        // The target's own network id is sent alongside the owner's UUID, so a proxy hit carries
        // both.
        return new NativeActorAttack(
            target.getId(),
            uuid,
            lifetime,
            new Position3f(
                (float) position.x,
                (float) position.y,
                (float) position.z
            )
        );
    }

    /// True only for the current camera entity while targeting Bedrock or with Bedrock rendering active.
    public static boolean nativeCamera(final Entity entity) {
        return Minecraft.getInstance().getCameraEntity() == entity
            && (BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion())
            || BedrockRenderingMetadata.active());
    }

    /// Look vector from pitch and yaw in degrees, using Bedrock's trigonometry.
    public static Vec3 viewDirection(final float pitch, final float yaw) {
        // 0.017453292 converts degrees to radians. Yaw is negated and shifted by pi, so pitch 0
        // and yaw 0 give yawRadians -pi, horizontal -1, and the vector (0, 0, 1).
        final float yawRadians = -yaw * 0.017453292F - 3.1415927F;
        final float pitchRadians = -pitch * 0.017453292F;
        final float horizontal = -BedrockTrigonometry.cosine(pitchRadians);
        return new Vec3(
            horizontal * BedrockTrigonometry.sine(yawRadians),
            BedrockTrigonometry.sine(pitchRadians),
            horizontal * BedrockTrigonometry.cosine(yawRadians)
        );
    }

    public static void clear() {
        STATE.clear();
    }
}
