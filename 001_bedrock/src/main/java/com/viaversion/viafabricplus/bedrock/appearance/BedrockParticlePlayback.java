/*
 * Turns Bedrock particle effects into Java dust particles. Server payloads reach
 * BedrockServerParticles through the receivers bound in register. play loads an effect's
 * definition away from the client thread and then adds an Emitter on the client thread. Every
 * client tick advances each Emitter, which evaluates Molang from the definition's components for
 * lifetime, spawn rate, shape, tint and size. The static emitter list and the generation counter
 * are shared: stop bumps the counter and clears the list, so any preparation still loading is
 * dropped when it returns.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runs Bedrock particle emitters: their lifetime, rate and shape come from the effect's
 * definition, and each particle is shown as a Java dust particle in the effect's tint and size.
 */
public final class BedrockParticlePlayback {
    /**
     * When 128 emitters are running, play drops the oldest one before adding a new one.
     */
    private static final int MAX_EMITTERS = 128;
    /**
     * Caps the particles one emitter adds in a single tick; any count above it is not carried
     * over, so an instant burst of 200 shows 64.
     */
    private static final int MAX_PER_TICK = 64;
    /**
     * Kept in insertion order, so the first entry is the oldest emitter.
     */
    private static final List<Emitter> EMITTERS = new ArrayList<>();
    /**
     * Counts calls to stop; play captures it before loading and gives up if it has changed by the
     * time the definition is ready.
     */
    private static long generation;

    private BedrockParticlePlayback() {
    }

    /**
     * Registers the particle and fishing payloads with their receivers and the emitter tick.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeParticlePlaybackPayload.TYPE, NativeParticlePlaybackPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeFishingEventPayload.TYPE, NativeFishingEventPayload.CODEC);
        // Receivers are bound per connection at INIT; each handler moves to the client thread with
        // execute and ignores payloads whose connection is no longer the current one.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(NativeParticlePlaybackPayload.TYPE, (payload, context) -> client.execute(() -> {
                if (client.getConnection() == listener) BedrockServerParticles.accept(payload.message());
            }));
            ClientPlayNetworking.registerReceiver(NativeFishingEventPayload.TYPE, (payload, context) -> client.execute(() -> {
                // The hook must be the entity with this id and UUID in the current level.
                if (client.getConnection() != listener || client.level == null) return;
                final var entity = client.level.getEntity(payload.message().entityId());
                if (entity instanceof final FishingHook hook && hook.getUUID().equals(payload.message().uuid())) {
                    BedrockServerParticles.fishingEvent(hook, payload.message());
                }
            }));
        });
        // Disconnecting ends all effects and invalidates preparations that are still loading.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> stop());
        // Runs after each client tick, so every emitter advances by one 0.05-second step per tick.
        ClientTickEvents.END_CLIENT_TICK.register(BedrockParticlePlayback::tick);
    }

    /**
     * Starts an effect once its definition is found.
     *
     * @param direction the direction particles move in, or null for the definition's own
     * @return completes with false when the library has no such effect
     */
    static CompletableFuture<Boolean> play(final BedrockResourceLibrary library, final String identifier, final BedrockMolang environment,
                                           final Vec3 direction, final Vec3 origin, final Supplier<BedrockParticleAttachment> attachment) {
        final Minecraft client = Minecraft.getInstance();
        // Captured now and compared after loading, so an effect requested before a stop never
        // starts.
        final long started = generation;
        // The lookup runs on the common pool; an IOException is wrapped so that the returned
        // future completes exceptionally rather than with false.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return library.particle(identifier);
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        }).thenApplyAsync(definition -> {
            // Runs on the client thread through the client executor; a missing definition, a stop
            // in between, or the absence of a level completes with false.
            if (definition == null || started != generation || client.level == null) return false;
            if (EMITTERS.size() >= MAX_EMITTERS) EMITTERS.removeFirst();
            // A definition without a components object gives an Emitter with an empty component
            // set, which then uses every fallback.
            EMITTERS.add(new Emitter(definition.getAsJsonObject("particle_effect").getAsJsonObject("components"), environment, direction, origin, attachment, client.level));
            return true;
        }, client);
    }

    /**
     * Ends every effect; effects still being prepared do not start.
     */
    public static void stop() {
        // Bumping the counter first makes continuations of play that are still pending see a
        // mismatch and skip adding their emitter.
        generation++;
        EMITTERS.clear();
    }

    static void tick(final Minecraft client) {
        // An emitter is dropped when the level it was created for is no longer the client's level,
        // or when its own tick reports that it is done.
        EMITTERS.removeIf(emitter -> emitter.level != client.level || !emitter.tick());
    }

    /**
     * Each emitter owns its Molang environment and reads its components again on every tick, so
     * expressions see current variables; only the update program, the colour and the size are
     * fixed at creation.
     */
    private static final class Emitter {
        /**
         * One client tick in seconds; age, spawn rate and speed are per-second values scaled by
         * it.
         */
        private static final float TICK = 0.05F;
        private final JsonObject components;
        private final BedrockMolang environment;
        private final Vec3 direction;
        private final Vec3 origin;
        private final Supplier<BedrockParticleAttachment> attachment;
        private final ClientLevel level;
        private final BedrockMolang.Program update;
        private final int color;
        private final float size;
        /**
         * Seconds since the first tick, in 0.05 steps; it starts at zero and grows only after
         * spawning.
         */
        private float age;
        /**
         * The fraction of a particle carried between ticks, so that steady rates below one per
         * tick still spawn.
         */
        private float spawnCarry;
        /**
         * Set on the first active tick of an instant-rate emitter, so the burst fires once.
         */
        private boolean instantDone;

        private Emitter(final JsonObject components, final BedrockMolang environment, final Vec3 direction, final Vec3 origin,
                        final Supplier<BedrockParticleAttachment> attachment, final ClientLevel level) {
            this.components = components == null ? new JsonObject() : components;
            this.environment = environment;
            this.direction = direction;
            this.origin = origin;
            this.attachment = attachment;
            this.level = level;
            final ThreadLocalRandom random = ThreadLocalRandom.current();
            // The four random variables are set before the creation expression runs, so that
            // expression can read them.
            this.environment.variables(Map.of("emitter_random_1", random.nextFloat(), "emitter_random_2", random.nextFloat(),
                    "emitter_random_3", random.nextFloat(), "emitter_random_4", random.nextFloat()));
            final JsonObject initialization = this.component("minecraft:emitter_initialization");
            this.run(initialization, "creation_expression");
            // Parsed once here and evaluated every tick before the lifetime checks.
            this.update = program(initialization, "per_update_expression");
            this.color = this.tint();
            // A missing size gives 0.1 on every axis; the scale below is the larger of the first
            // two axes times ten, clamped to 0.01..4, so [0.2, 0.05] gives 2.0 and the default
            // gives 1.0.
            final float[] billboard = this.vector(this.component("minecraft:particle_appearance_billboard"), "size", 0.1F);
            // Java dust of scale 1 is about a fifth of a block across.
            this.size = Math.clamp(Math.max(billboard[0], billboard[1]) * 10.0F, 0.01F, 4.0F);
        }

        /**
         * Returns the named component only when it is a JSON object; absent or non-object
         * components read as null, which the callers treat as not declared.
         */
        private JsonObject component(final String name) {
            final JsonElement value = this.components.get(name);
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }

        /**
         * Only primitive members are parsed, so a number or a string expression; arrays, objects,
         * missing members and expressions that fail to parse all give null.
         */
        private static BedrockMolang.Program program(final JsonObject object, final String member) {
            if (object == null || !object.has(member) || !object.get(member).isJsonPrimitive()) return null;
            try {
                return BedrockMolang.Program.parse(object.get(member).getAsJsonPrimitive(), 0.0F);
            } catch (final IOException invalid) {
                return null;
            }
        }

        /**
         * Evaluates an expression only for its effect on the environment and discards the value.
         */
        private void run(final JsonObject object, final String member) {
            final BedrockMolang.Program program = program(object, member);
            if (program != null) this.evaluate(program, 0.0F);
        }

        /**
         * An evaluation error falls back to the given value instead of ending the emitter.
         */
        private float evaluate(final BedrockMolang.Program program, final float fallback) {
            try {
                return program == null ? fallback : this.environment.value(program).getAsNumber();
            } catch (final IOException invalid) {
                return fallback;
            }
        }

        /**
         * Parses and evaluates in one step, so a missing or unparsable member yields the fallback.
         */
        private float number(final JsonObject object, final String member, final float fallback) {
            final BedrockMolang.Program program = program(object, member);
            return program == null ? fallback : this.evaluate(program, fallback);
        }

        /**
         * A scalar expression fills all three axes. An array supplies up to three axes in order,
         * each wrapped in a temporary object so that it goes through the same parse and evaluate
         * path. Missing axes keep the fallback, so [1, 2] with fallback 0 gives [1, 2, 0].
         */
        private float[] vector(final JsonObject object, final String member, final float fallback) {
            final float[] values = {fallback, fallback, fallback};
            final JsonElement value = object == null ? null : object.get(member);
            if (value == null) return values;
            if (!value.isJsonArray()) {
                Arrays.fill(values, this.number(object, member, fallback));
                return values;
            }
            for (int axis = 0; axis < Math.min(3, value.getAsJsonArray().size()); axis++) {
                final JsonObject single = new JsonObject();
                single.add("value", value.getAsJsonArray().get(axis));
                values[axis] = this.number(single, "value", fallback);
            }
            return values;
        }

        /**
         * A fixed tint as RGB; gradients and missing tints give white.
         */
        private int tint() {
            final JsonObject tinting = this.component("minecraft:particle_appearance_tinting");
            final JsonElement color = tinting == null ? null : tinting.get("color");
            if (color == null) return 0xFFFFFF;
            // With eight hex digits only the last six are kept, so #80FF8000 and #FF8000 both give
            // 0xFF8000.
            if (color.isJsonPrimitive() && color.getAsString().startsWith("#")) {
                final String hex = color.getAsString().substring(1);
                return (int) Long.parseLong(hex.length() == 8 ? hex.substring(2) : hex, 16) & 0xFFFFFF;
            }
            if (!color.isJsonArray()) return 0xFFFFFF;
            // Channels are expressions in 0..1, and missing entries default to 1, so [1, 0.5]
            // gives 255, 128 and 255, which is 0xFF80FF.
            final float[] rgb = this.vector(tinting, "color", 1.0F);
            return channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
        }

        /**
         * Clamps to 0..1 before scaling, so values out of range saturate at 0 or 255.
         */
        private static int channel(final float value) {
            return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
        }

        /**
         * @return false once the emitter is done
         */
        private boolean tick() {
            final BedrockParticleAttachment attached = this.attachment == null ? null : this.attachment.get();
            // An emitter with an attachment ends at the first tick on which its supplier returns
            // null.
            if (this.attachment != null && attached == null) return false;
            // emitter_age is set before the update expression runs, so the expression sees this
            // tick's age, starting at 0.
            this.environment.variables(Map.of("emitter_age", this.age));
            if (this.update != null) this.evaluate(this.update, 0.0F);
            final boolean active = this.active();
            // Expression and looping lifetimes can end while still active; the once lifetime ends
            // only after it stops being active, because finished always returns true for it.
            final boolean lasting = this.component("minecraft:emitter_lifetime_expression") != null || this.component("minecraft:emitter_lifetime_looping") != null;
            if ((!active || lasting) && this.finished()) return false;
            // An inactive emitter with a lasting lifetime, such as a sleeping looping one, stays
            // registered but spawns nothing.
            if (active) this.spawn(attached);
            // Advanced after spawning, so the first tick spawns at age 0.
            this.age += TICK;
            return true;
        }

        private boolean active() {
            final JsonObject expression = this.component("minecraft:emitter_lifetime_expression");
            // Expression lifetimes are active while activation_expression is non-zero, with 1 by
            // default. Looping ones are active for the first active_time seconds of each period of
            // active_time plus sleep_time: with 2 and 1, age 2.5 gives 2.5 mod 3 = 2.5, which is
            // not below 2, so the emitter sleeps. A period of zero or less means always active.
            // Otherwise the once lifetime applies, active_time 10 by default, even when no once
            // component exists.
            if (expression != null) return this.number(expression, "activation_expression", 1.0F) != 0.0F;
            final JsonObject looping = this.component("minecraft:emitter_lifetime_looping");
            if (looping != null) {
                final float activeTime = this.number(looping, "active_time", 10.0F);
                final float period = activeTime + this.number(looping, "sleep_time", 0.0F);
                return period <= 0.0F || this.age % period < activeTime;
            }
            return this.age < this.number(this.component("minecraft:emitter_lifetime_once"), "active_time", 10.0F);
        }

        /**
         * Looping emitters without an actor run for one minute at most.
         */
        private boolean finished() {
            final JsonObject expression = this.component("minecraft:emitter_lifetime_expression");
            // Expression lifetimes end when expiration_expression is non-zero; both expression and
            // looping lifetimes without an attachment also end once age passes 60 seconds, which
            // is 1200 ticks.
            if (expression != null) return this.number(expression, "expiration_expression", 0.0F) != 0.0F || this.attachment == null && this.age > 60.0F;
            if (this.component("minecraft:emitter_lifetime_looping") != null) return this.attachment == null && this.age > 60.0F;
            return true;
        }

        private void spawn(final BedrockParticleAttachment attached) {
            int count;
            final JsonObject instant = this.component("minecraft:emitter_rate_instant");
            if (instant != null) {
                // The instant burst count is read on the first active tick only, and later ticks
                // give zero; a fractional count is truncated.
                count = this.instantDone ? 0 : (int) this.number(instant, "num_particles", 10.0F);
                this.instantDone = true;
            } else {
                // Steady rate is per second: spawn_rate 30 adds 1.5 per tick, giving 1 and then 2
                // particles in turn. Without a steady-rate component the default of 1 gives about
                // one particle every 20 ticks.
                this.spawnCarry += this.number(this.component("minecraft:emitter_rate_steady"), "spawn_rate", 1.0F) * TICK;
                count = (int) this.spawnCarry;
                this.spawnCarry -= count;
            }
            // Attached emitters follow the attachment's current origin and box on each tick;
            // unattached ones keep the fixed origin.
            final Vec3 center = attached == null ? this.origin : attached.origin();
            final AABB box = attached == null ? null : attached.box();
            // Initial speed is read as a top-level expression component and scaled by TICK to a
            // per-tick step, so a speed of 4 moves 0.2 per tick.
            final float speed = this.number(this.components, "minecraft:particle_initial_speed", 0.0F);
            for (int index = 0; index < Math.min(count, MAX_PER_TICK); index++) {
                final Vec3[] placed = this.place(center, box);
                // A direction passed to play overrides the shape's heading for every particle.
                final Vec3 velocity = (this.direction != null ? this.direction : placed[1]).scale(speed * TICK);
                this.level.addParticle(new DustParticleOptions(this.color, this.size), placed[0].x, placed[0].y, placed[0].z, velocity.x, velocity.y, velocity.z);
            }
        }

        /**
         * A spawn position by the emitter shape and the direction it gives the particle.
         */
        private Vec3[] place(final Vec3 center, final AABB box) {
            // Returns the spawn position first and a unit heading second.
            final ThreadLocalRandom random = ThreadLocalRandom.current();
            // Normalising three Gaussian samples gives a direction spread evenly over the sphere;
            // the 1e-6 floor prevents a division by zero.
            final Vec3 unit = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
            final Vec3 outward = unit.scale(1.0D / Math.max(1.0E-6D, Math.sqrt(unit.distanceToSqr(Vec3.ZERO))));
            // Shapes are tried in this fixed order and only the first declared one is used; with
            // none, particles start at the center with a random heading.
            for (final String shape : List.of("point", "sphere", "box", "disc", "entity_aabb")) {
                final JsonObject component = this.component("minecraft:emitter_shape_" + shape);
                if (component == null) continue;
                final float[] offset = this.vector(component, "offset", 0.0F);
                final Vec3 base = center.add(offset[0], offset[1], offset[2]);
                final Vec3 position = switch (shape) {
                    // With surface_only the point lies on the radius; otherwise its distance is
                    // the radius times a uniform number, so radius 2 and a draw of 0.25 give 0.5
                    // from the base.
                    case "sphere" -> base.add(outward.scale(this.number(component, "radius", 1.0F) * (component.has("surface_only") && component.get("surface_only").getAsBoolean() ? 1.0D : random.nextDouble())));
                    case "box" -> {
                        final float[] half = this.vector(component, "half_dimensions", 0.0F);
                        // Each axis is uniform within plus or minus its half dimension; missing
                        // half dimensions are zero, which collapses the box to the base.
                        yield base.add(half[0] * (random.nextDouble() * 2 - 1), half[1] * (random.nextDouble() * 2 - 1), half[2] * (random.nextDouble() * 2 - 1));
                    }
                    case "disc" -> {
                        final double angle = random.nextDouble() * Math.PI * 2;
                        // The square root of the draw spreads points evenly over the disc's area;
                        // the disc lies flat in X and Z around the base.
                        final double radius = this.number(component, "radius", 1.0F) * Math.sqrt(random.nextDouble());
                        yield base.add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
                    }
                    // Uses the attachment's box and ignores the offset; without a box the particle
                    // starts at the offset base.
                    case "entity_aabb" -> box == null ? base : new Vec3(box.minX + (box.maxX - box.minX) * random.nextDouble(),
                            box.minY + (box.maxY - box.minY) * random.nextDouble(), box.minZ + (box.maxZ - box.minZ) * random.nextDouble());
                    default -> base;
                };
                final JsonElement direction = component.get("direction");
                // By default the heading points from the center to the spawn point, so a point
                // shape with an offset moves along that offset.
                Vec3 heading = position.subtract(center);
                // An array direction is a fixed heading, while the string inwards reverses the
                // default.
                if (direction != null && direction.isJsonArray()) {
                    final float[] fixed = this.vector(component, "direction", 0.0F);
                    heading = new Vec3(fixed[0], fixed[1], fixed[2]);
                } else if (direction != null && direction.getAsString().equals("inwards")) {
                    heading = center.subtract(position);
                }
                final double length = Math.sqrt(heading.distanceToSqr(Vec3.ZERO));
                // A heading of zero length, such as a point shape without an offset, falls back to
                // the random direction.
                return new Vec3[]{position, length < 1.0E-6D ? outward : heading.scale(1.0D / length)};
            }
            return new Vec3[]{center, outward};
        }
    }
}
