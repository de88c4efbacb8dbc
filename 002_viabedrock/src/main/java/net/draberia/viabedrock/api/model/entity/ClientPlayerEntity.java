/*
 * Holds the per-connection state of the local player on top of the living-entity data. This covers
 * its own game type, abilities, the initial-spawn flag, a pending dimension change, the
 * vehicle-prediction flag, Bedrock attribute values and a counter for Java position-update ids.
 * Almost every field is a plain getter and setter that packet handlers write as the server sends
 * data. javaGameMode is the exception: it combines the player's game type with the level's game
 * type from GameSessionStorage on each call.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;

/**
 * The player this connection plays as.
 */
public class ClientPlayerEntity extends LivingEntity {

    /**
     * Kept only to reach the connection's GameSessionStorage in javaGameMode.
     */
    private final UserConnection user;
    private GameType gameType = GameType.Default;
    private PlayerAbilities abilities;
    private boolean initiallySpawned;
    private DimensionChangeInfo dimensionChangeInfo;
    private boolean canReportVehiclePrediction;
    /**
     * Filled only by setAttribute; a name never set falls back to the caller's default.
     */
    private final Map<String, Float> attributes = new HashMap<>();
    private int teleportId;

    public ClientPlayerEntity(final UserConnection user, final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid) {
        super(uniqueId, runtimeId, javaId, javaUuid, EntityTypes26_3.PLAYER);
        this.user = user;
        // Starts with zero flags and an empty layer map, so abilities() is never null before the
        // server sends abilities.
        this.abilities = new PlayerAbilities(uniqueId, (byte) 0, (byte) 0, new EnumMap<>(SerializedAbilitiesData_SerializedAbilitiesLayer.class));
    }

    @Override
    public float eyeOffset() {
        // javaPosition subtracts this value, so a Bedrock y of 65.62 becomes a Java y of 64.0.
        return 1.62F;
    }

    /**
     * Default until the server sets one: the level's game type applies.
     */
    public GameType gameType() {
        return this.gameType;
    }

    public void setGameType(final GameType gameType) {
        this.gameType = gameType;
    }

    /**
     * The Java game mode the player's own and the level's game type give.
     */
    public GameMode javaGameMode() {
        // Reads the level's game type on every call, so a later change to the level type takes
        // effect without touching this field.
        return GameTypeRewriter.getEffectiveGameMode(this.gameType, this.user.get(GameSessionStorage.class).getLevelGameType());
    }

    /**
     * No abilities until the server sends them.
     */
    public PlayerAbilities abilities() {
        return this.abilities;
    }

    public void setAbilities(final PlayerAbilities abilities) {
        this.abilities = abilities;
    }

    /**
     * True once the server has let the player into the world.
     */
    public boolean isInitiallySpawned() {
        return this.initiallySpawned;
    }

    public void setInitiallySpawned(final boolean initiallySpawned) {
        this.initiallySpawned = initiallySpawned;
    }

    /**
     * Non-null while a dimension change waits for the client.
     */
    public DimensionChangeInfo dimensionChangeInfo() {
        return this.dimensionChangeInfo;
    }

    public void setDimensionChangeInfo(final DimensionChangeInfo dimensionChangeInfo) {
        this.dimensionChangeInfo = dimensionChangeInfo;
    }

    /**
     * Whether the movement mode the server chose lets the client send vehicle predictions.
     */
    public boolean canReportVehiclePrediction() {
        return this.canReportVehiclePrediction;
    }

    public void setCanReportVehiclePrediction(final boolean canReportVehiclePrediction) {
        this.canReportVehiclePrediction = canReportVehiclePrediction;
    }

    /**
     * The current value of a Bedrock attribute the server sent, or the given default.
     */
    public float attribute(final String name, final float defaultValue) {
        return this.attributes.getOrDefault(name, defaultValue);
    }

    public void setAttribute(final String name, final float value) {
        this.attributes.put(name, value);
    }

    /**
     * The id of the next position update the translator sends the Java client.
     */
    public int nextTeleportId() {
        // Pre-increments, so the first id is 1 and each call gives a new one. After
        // Integer.MAX_VALUE the counter wraps to negative values.
        return ++this.teleportId;
    }

    public record DimensionChangeInfo(int dimension) {
    }

}
