/*
 * Builds the map of Molang query values that animations read for one actor. sample starts from the
 * already rendered values and drops keys that are set only conditionally. It then layers in
 * nativeState, which derives values from the server snapshot's flags, integer metadata and
 * properties, and finally values read from the client entity, each layer overwriting keys from the
 * one before. Queries that take arguments are stored as BedrockActorAnimation.Query lambdas, which
 * capture the snapshot's data when the map is built. Every returned map is an immutable copy.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorIntegerQueries;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public final class BedrockActorQueries {
    private BedrockActorQueries() {
    }

    public static Map<String, Object> sample(final Entity actor, final NativeActorMessage.Snapshot state, final Map<String, ?> rendered) {
        // Rendered values are only the base; every later put overwrites a key with the same name.
        final var queries = new HashMap<String, Object>(rendered);
        // Drop values that are recomputed below so stale ones do not survive
        queries.remove("has_target");
        // has_target, has_head_gear, the vehicle-type query and the integer queries may not be set
        // again below, so without this removal a rendered value would outlive its condition.
        queries.remove("has_head_gear");
        queries.remove("is_riding_any_entity_of_type");
        NativeActorIntegerQueries.names().forEach(queries::remove);
        queries.putAll(nativeState(state));
        // This replaces the flag-only is_emoting from nativeState with the combined check that
        // also counts local emote playback.
        queries.put("is_emoting", isEmoting(actor.getUUID(), state));
        queries.put("is_alive", actor.isAlive());
        queries.put("is_on_ground", actor.onGround());
        queries.put("is_in_water", actor.isInWater());
        queries.put("ground_speed", groundSpeed(actor.getDeltaMovement()));
        queries.put("is_riding", actor.isPassenger());
        queries.putAll(equipmentAndVehicle(actor));
        // For a living entity, the client pose replaces the snapshot flags. A non-living actor
        // with a snapshot keeps the flag values. Only a non-living actor without a snapshot reads
        // sneaking and swimming from the entity.
        if (actor instanceof final LivingEntity living) {
            queries.put("is_sneaking", living.isShiftKeyDown());
            queries.put("is_swimming", living.isSwimming());
            queries.put("is_gliding", living.isFallFlying());
            queries.put("is_sleeping", living.isSleeping());
            queries.put("is_using_item", living.isUsingItem());
        } else if (state == null) {
            queries.put("is_sneaking", actor.isShiftKeyDown());
            queries.put("is_swimming", actor.isSwimming());
        }
        // Map.copyOf rejects null values, so every value put above must be non-null.
        return Map.copyOf(queries);
    }

    public static Map<String, Object> equipmentAndVehicle(final Entity actor) {
        final var queries = new HashMap<String, Object>();
        if (actor instanceof final LivingEntity living) {
            queries.put("has_head_gear", !living.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        }
        final var vehicle = actor.getVehicle();
        final var vehicleState = vehicle == null ? null : BedrockActorState.state(vehicle.getUUID());
        // The query is added when there is no vehicle, where it always returns false, or when the
        // vehicle's state has a non-empty identifier. A vehicle with unknown state leaves the key
        // out. Example: with identifier "minecraft:horse" and arguments ["minecraft:pig",
        // "minecraft:horse"], the query returns true.
        if (vehicle == null || vehicleState != null && !vehicleState.identifier().isEmpty()) {
            final var identifier = vehicle == null ? "" : vehicleState.identifier();
            queries.put("is_riding_any_entity_of_type", (BedrockActorAnimation.Query) arguments ->
                    !identifier.isEmpty() && arguments.stream().anyMatch(identifier::equals));
        }
        return Map.copyOf(queries);
    }

    public static Map<String, Object> nativeState(final NativeActorMessage.Snapshot state) {
        final var queries = new HashMap<String, Object>();
        queries.putAll(NativeActorIntegerQueries.values(state == null ? null : state.integerMetadata()));
        final Set<ActorFlags> flags = state == null ? Set.of() : state.flags();
        // A target id of 0 means no target. When the snapshot carries no target id, the key is
        // left unset.
        if (state != null && state.targetId() != null) queries.put("has_target", state.targetId() != 0L);
        queries.put("is_emoting", flags.contains(ActorFlags.EMOTING));
        queries.put("is_charging", flags.contains(ActorFlags.CHARGING));
        queries.put("is_sneaking", flags.contains(ActorFlags.SNEAKING));
        queries.put("is_riding", flags.contains(ActorFlags.RIDING));
        queries.put("is_baby", flags.contains(ActorFlags.BABY));
        queries.put("is_sitting", flags.contains(ActorFlags.SITTING));
        queries.put("is_tamed", flags.contains(ActorFlags.TAMED));
        queries.put("is_saddled", flags.contains(ActorFlags.SADDLED));
        queries.put("has_dash_cooldown", flags.contains(ActorFlags.HAS_DASH_COOLDOWN));
        queries.put("is_swimming", flags.contains(ActorFlags.SWIMMING));
        queries.put("is_gliding", flags.contains(ActorFlags.GLIDING));
        queries.put("is_sleeping", flags.contains(ActorFlags.SLEEPING));
        queries.put("is_using_item", flags.contains(ActorFlags.USINGITEM));
        queries.put("is_crawling", flags.contains(ActorFlags.CRAWLING));
        final Map<String, Object> properties = state == null ? Map.of() : state.properties();
        queries.put("variant", state == null ? 0 : state.variant());
        queries.put("mark_variant", state == null ? 0 : state.markVariant());
        // An unknown name or an empty argument list yields 0.0. The first argument is turned into
        // text with String.valueOf before the lookup.
        queries.put("property", (BedrockActorAnimation.Query) args -> args.isEmpty()
                ? 0.0F
                : properties.getOrDefault(String.valueOf(args.getFirst()), 0.0F));
        queries.put("has_property", (BedrockActorAnimation.Query) args ->
                !args.isEmpty() && properties.containsKey(String.valueOf(args.getFirst())));
        // With no snapshot or no spell colour, the zero colour is used.
        queries.put("spellcolor", state == null || state.spellColor() == null
                ? BedrockMolangColor.ZERO
                : BedrockMolangColor.fromArgb(state.spellColor()));
        return Map.copyOf(queries);
    }

    public static boolean isEmoting(final UUID actor, final NativeActorMessage.Snapshot state) {
        // Because && binds tighter than ||, this is true when an emote is playing for this UUID,
        // or when a snapshot that is not the local player's carries the EMOTING flag. The local
        // player's own flag is never counted.
        return actor != null && BedrockEmotePlayback.playing(actor)
                || state != null && !state.localPlayer() && state.flags().contains(ActorFlags.EMOTING);
    }

    // Converts the per-tick movement into blocks per second
    public static float groundSpeed(final Vec3 movement) {
        // There are 20 ticks per second, and the vertical component is ignored. For example,
        // (0.15, 0, 0.2) per tick becomes (3, 0, 4), giving a speed of 5.
        final var x = (float) movement.x * 20.0F;
        final var z = (float) movement.z * 20.0F;
        return (float) Math.sqrt(x * x + z * z);
    }
}
