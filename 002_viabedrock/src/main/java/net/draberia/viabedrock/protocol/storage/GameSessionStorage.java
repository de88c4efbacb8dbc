/*
 * Holds the session values the rest of the protocol reads and writes through plain getters and
 * setters, with no checks and no coupling between fields. Each value keeps its default until its
 * setter runs: a null difficulty, Survival as the game type, false for the flags and 0 for the
 * seed. Readers that run before the server's start data arrives see those defaults.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Difficulty;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;

/**
 * Session settings the server announces when the game starts, and the difficulty it sets later.
 */
public final class GameSessionStorage implements StorableObject {

    /**
     * Null until the server sets a difficulty; callers must allow for that.
     */
    private Difficulty difficulty;
    /**
     * Survival until the start data sets the level's game type.
     */
    private GameType levelGameType = GameType.Survival;
    /**
     * The authority flags and the emote mute stay false until set, so code that reads them before
     * the start data treats inventory and block breaking as not server authoritative.
     */
    private boolean inventoryServerAuthoritative;
    private boolean blockBreakingServerAuthoritative;
    private boolean emoteChatMuted;
    /**
     * 0 until set, and stored as given, without hashing here.
     */
    private long hashedSeed;
    /**
     * False until the start data marks the world flat.
     */
    private boolean flatWorld;

    public Difficulty getDifficulty() {
        return this.difficulty;
    }

    public void setDifficulty(final Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public GameType getLevelGameType() {
        return this.levelGameType;
    }

    public void setLevelGameType(final GameType levelGameType) {
        this.levelGameType = levelGameType;
    }

    public boolean isInventoryServerAuthoritative() {
        return this.inventoryServerAuthoritative;
    }

    public void setInventoryServerAuthoritative(final boolean inventoryServerAuthoritative) {
        this.inventoryServerAuthoritative = inventoryServerAuthoritative;
    }

    public boolean isBlockBreakingServerAuthoritative() {
        return this.blockBreakingServerAuthoritative;
    }

    public void setBlockBreakingServerAuthoritative(final boolean blockBreakingServerAuthoritative) {
        this.blockBreakingServerAuthoritative = blockBreakingServerAuthoritative;
    }

    public boolean isEmoteChatMuted() {
        return this.emoteChatMuted;
    }

    public void setEmoteChatMuted(final boolean emoteChatMuted) {
        this.emoteChatMuted = emoteChatMuted;
    }

    /**
     * The seed as the Java client gets it, hashed.
     */
    public long getHashedSeed() {
        return this.hashedSeed;
    }

    public void setHashedSeed(final long hashedSeed) {
        this.hashedSeed = hashedSeed;
    }

    public boolean isFlatWorld() {
        return this.flatWorld;
    }

    public void setFlatWorld(final boolean flatWorld) {
        this.flatWorld = flatWorld;
    }

}
