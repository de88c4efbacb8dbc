/*
 * Holds the newest Bedrock player mode message for the local player and applies its abilities and
 * mode effects to the Java player. It also forwards each message to the physical replay as either
 * a mode change or a snapshot. Each message is accepted only if its entity id, UUID and lifetime
 * match the live player and its sequence is newer than the stored one. Other code reads the stored
 * state through current, and through helpers such as noClip, portalDuration and flightContext.
 * These fall back to Java values whenever no matching state exists. The restore methods reapply a
 * saved state during replay.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;

/*
 * Player mode messages identify their target by raw Bedrock entity ID, UUID, and
 * lifetime. The adapter validates these against the live player before
 * applying source mode, ability, or event state.
 */
public final class BedrockPlayerModes {

    /**
     * Shared by every reader; reset to null on connection init and on disconnect of the active
     * connection.
     */
    private static PlayerModeMessage latest;

    private BedrockPlayerModes() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PlayerModePayload.TYPE, PlayerModePayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            clear();
            ClientPlayNetworking.registerReceiver(PlayerModePayload.TYPE, (payload, context) -> {
                final PlayerModeMessage message = payload.message();
                final LocalPlayer player = context.player();
                // Payloads from a listener that is no longer the active connection, or arriving on
                // a non-Bedrock connection, are ignored.
                if (context.client().getConnection() != listener || !BedrockInputPermissions.isBedrockConnection()) {
                    return;
                }
                receive(player, message);
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            if (client.getConnection() == null || client.getConnection() == listener) {
                clear();
            }
        });
    }

    static void clear() {
        latest = null;
    }

    static void receive(final LocalPlayer player, final PlayerModeMessage message) {
        // Sequences must strictly increase. For example, with a stored sequence of 5, an incoming
        // 5 is dropped and 6 is accepted. After clear, any matching message is accepted.
        if (!matches(player, message) || (latest != null && message.sequence() <= latest.sequence())) {
            return;
        }
        latest = message;
        applyAbilities(player, message.state());
        // Change messages also run the event mode's effects and replay as a mode event. Other
        // messages are recorded only as a snapshot.
        if (message.change()) {
            applyModeEffects(player, message.state().eventMode());
            BedrockPhysicalReplay.mode(message);
        } else {
            BedrockPhysicalReplay.modeSnapshot(message);
        }
    }

    /**
     * Lifetime is compared with Objects.equals, so a null live lifetime matches only a null
     * message lifetime.
     */
    public static boolean matches(final LocalPlayer player, final PlayerModeMessage message) {
        return player != null
            && !player.isRemoved()
            && player.getId() == message.entityId()
            && player.getUUID().equals(message.uuid())
            && Objects.equals(BedrockActorState.liveLifetime(player.getUUID()), message.lifetime());
    }

    public static PlayerModeMessage.State current(final Player player) {
        if (latest == null) {
            return null;
        }
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer clientPlayer = client == null ? null : client.player;
        // Only the local client player gets a state, and only while the stored message still
        // matches it. Once its id, UUID or lifetime differs, or it is removed, every caller sees
        // null.
        return player == clientPlayer && matches(clientPlayer, latest)
            ? PhysicalReplayContext.playerMode(latest.state())
            : null;
    }

    public static void capture(final LocalPlayer player, final PhysicalState.Builder state) {
        PlayerModeMessage.State mode = current(player);
        if (mode != null) {
            final var abilities = mode.abilities();
            // If any layer with an id above 1 declares the Flying bit, the message's flying value
            // stays. Otherwise the local player's flying flag is written into the Base layer and
            // the state is re-captured, so the snapshot follows local toggling.
            boolean perDimensionFlight = mode.layers().stream().anyMatch(layer ->
                layer.id() > 1 && (layer.declared() & (1 << AbilitiesIndex.Flying.getValue())) != 0);
            if (!perDimensionFlight) {
                abilities.getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base)
                    .setAbility(AbilitiesIndex.Flying, player.getAbilities().flying);
                mode = PlayerModeMessage.State.capture(mode.gameType(), mode.levelGameType(), mode.portalDuration(), abilities);
            }
        }
        // Runs even when mode is null, so the snapshot also records the absence of a Bedrock mode.
        state.snapshot(Field.NATIVE_MODE, mode, PhysicalReplayContext::restorePlayerMode);
    }

    /*
     * Bedrock player-mode authority owns normal Java player abilities. Other
     * actors and transient states retain their local abilities.
     */
    public static <T> void captureAbility(
        final Player player,
        final PhysicalState.Builder state,
        final Enum<?> field,
        final T value,
        final Consumer<T> apply
    ) {
        // With no Bedrock mode for this player, the value goes through capture; with one, through
        // snapshot.
        if (current(player) == null) {
            state.capture(field, value, apply);
        } else {
            state.snapshot(field, value, apply);
        }
    }

    public static void restoreSnapshot(final LocalPlayer player, final PlayerModeMessage.State state) {
        // The player mode context is restored first, then the Java game mode derived from the same
        // state, and finally the abilities are copied onto the player.
        PhysicalReplayContext.restorePlayerMode(state);
        PhysicalReplayContext.restoreGameMode(javaMode(state));
        applyAbilities(player, state);
    }

    public static void restoreUpdate(final LocalPlayer player, final PlayerModeMessage message) {
        restoreSnapshot(player, message.state());
        if (message.change()) {
            applyModeEffects(player, message.state().eventMode());
        }
    }

    /**
     * Does nothing when there is no current state. Otherwise it builds the next state from the
     * current one and the event mode, restores it, and then runs the mode effects.
     */
    public static void applyEvent(final LocalPlayer player, final PlayerModeMessage message) {
        final PlayerModeMessage.State previous = current(player);
        if (previous == null) {
            return;
        }
        final int mode = message.state().eventMode();
        restoreSnapshot(player, transition(previous, mode));
        applyModeEffects(player, mode);
    }

    /**
     * The event mode is used as both game type and level game type. A mode value with no matching
     * GameType becomes Undefined for the ability update. The portal duration is derived from the
     * mode and the previous duration.
     */
    static PlayerModeMessage.State transition(final PlayerModeMessage.State previous, final int mode) {
        final var abilities = previous.abilities();
        final GameType gameType = GameType.getByValue(mode, GameType.Undefined);
        abilities.applyGameType(gameType, gameType);
        return PlayerModeMessage.State.capture(mode, mode, PlayerModeMessage.State.portalDuration(mode, previous.portalDuration()), abilities);
    }

    public static boolean noClip(final Player player, final boolean javaAbility) {
        final PlayerModeMessage.State state = current(player);
        // Without a Bedrock state, the Java ability passed in is returned unchanged.
        return state == null ? javaAbility : state.abilities().getBooleanValue(AbilitiesIndex.NoClip);
    }

    public static int portalDuration(final Player player, final int cooldown) {
        final PlayerModeMessage.State state = current(player);
        return state == null ? cooldown : state.portalDuration();
    }

    /**
     * Only the game types and vertical fly speed are replaced, and only when the context belongs
     * to the local player. Friction, friction modifier and drag modifier are kept. A null local
     * player yields no mode, so the context comes back unchanged before getId is reached.
     */
    public static FlightMovementContext flightContext(final FlightMovementContext current) {
        final LocalPlayer player = Minecraft.getInstance().player;
        final PlayerModeMessage.State mode = current(player);
        return current == null || mode == null || current.entityId() != player.getId()
            ? current
            : new FlightMovementContext(
                current.entityId(),
                mode.gameType(),
                mode.levelGameType(),
                mode.abilities().getFloatValue(AbilitiesIndex.VerticalFlySpeed),
                current.legacyFriction(),
                current.frictionModifier(),
                current.dragModifier()
            );
    }

    /**
     * Player and level game types are combined by GameTypeRewriter into one effective mode. Its
     * ordinal is then used as the Java game type id.
     */
    private static net.minecraft.world.level.GameType javaMode(final PlayerModeMessage.State state) {
        final GameType gameType = GameType.getByValue(state.gameType());
        final GameType levelGameType = GameType.getByValue(state.levelGameType());
        return net.minecraft.world.level.GameType.byId(GameTypeRewriter.getEffectiveGameMode(gameType, levelGameType).ordinal());
    }

    /**
     * Overwrites every listed Java ability flag and both speeds from the Bedrock abilities. NoClip
     * goes to the player's noPhysics field.
     */
    private static void applyAbilities(final LocalPlayer player, final PlayerModeMessage.State state) {
        final var nativeAbilities = state.abilities();
        final Abilities abilities = player.getAbilities();
        abilities.flying = nativeAbilities.getBooleanValue(AbilitiesIndex.Flying);
        abilities.mayfly = nativeAbilities.getBooleanValue(AbilitiesIndex.MayFly);
        abilities.invulnerable = nativeAbilities.getBooleanValue(AbilitiesIndex.Invulnerable);
        abilities.instabuild = nativeAbilities.getBooleanValue(AbilitiesIndex.Instabuild);
        abilities.mayBuild = nativeAbilities.getBooleanValue(AbilitiesIndex.Build);
        abilities.setFlyingSpeed(nativeAbilities.getFloatValue(AbilitiesIndex.FlySpeed));
        abilities.setWalkingSpeed(nativeAbilities.getFloatValue(AbilitiesIndex.WalkSpeed));
        player.noPhysics = nativeAbilities.getBooleanValue(AbilitiesIndex.NoClip);
    }

    static void applyModeEffects(final LocalPlayer player, final int mode) {
        // Only event mode 6 has effects; every other value returns here.
        if (mode != 6) {
            return;
        }
        player.setOnGround(false);
        player.horizontalCollision = false;
        player.verticalCollision = false;
        player.verticalCollisionBelow = false;
        player.minorHorizontalCollision = false;
        final var motion = player.getDeltaMovement();
        // Only a small downward speed is zeroed. For example, y = -0.08 becomes 0, while y = -0.1
        // or any upward speed is kept.
        if (motion.y < 0 && motion.y > -0.0801F) {
            player.setDeltaMovement(motion.x, 0.0, motion.z);
        }
    }

    /**
     * Key under which capture stores the Bedrock mode state in a physical state snapshot.
     */
    private enum Field {
        NATIVE_MODE;
    }
}
