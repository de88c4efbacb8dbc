/*
 * Keeps the known player list keyed by UUID, each entry holding an entity unique id and a name,
 * plus per-player game types tagged with the entity id they were set for. A player's Java game
 * mode comes from the stored type combined with the level's default type, and a change of that
 * default is turned into per-player mode updates.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;

public class PlayerListStorage implements StorableObject {

    private final Map<UUID, Pair<Long, String>> playerList = new HashMap<>();
    private final Map<UUID, PlayerGameType> gameTypes = new HashMap<>();

    /**
     * A stored game type is dropped when the same UUID is re-added with a different entity id,
     * since the type was tied to the earlier entity. Returns the previous list entry, or null.
     */
    public Pair<Long, String> addPlayer(final UUID uuid, final long entityUniqueId, final String name) {
        final Pair<Long, String> previous = this.playerList.put(uuid, new Pair<>(entityUniqueId, name));
        final PlayerGameType gameType = this.gameTypes.get(uuid);
        if (gameType != null && gameType.entityUniqueId != entityUniqueId) this.gameTypes.remove(uuid);
        return previous;
    }

    public Pair<Long, String> removePlayer(final UUID uuid) {
        this.gameTypes.remove(uuid);
        return this.playerList.remove(uuid);
    }

    public void setGameType(final UUID uuid, final long entityUniqueId, final GameType gameType) {
        this.gameTypes.put(uuid, new PlayerGameType(entityUniqueId, gameType));
    }

    /**
     * Players with no stored per-player type get SURVIVAL whatever the level type is.
     */
    public GameMode getJavaGameMode(final UUID uuid, final GameType levelGameType) {
        final PlayerGameType gameType = this.gameTypes.get(uuid);
        if (gameType == null) return GameMode.SURVIVAL;
        return GameTypeRewriter.getEffectiveGameMode(gameType.value, levelGameType);
    }

    /**
     * Includes only players whose effective mode differs between the two defaults, mapped to the
     * new mode; players without a stored type never appear.
     */
    public Map<UUID, GameMode> getGameModeUpdates(final GameType previousDefault, final GameType nextDefault) {
        final Map<UUID, GameMode> updates = new HashMap<>();
        this.gameTypes.forEach((uuid, gameType) -> {
            final GameMode previous = GameTypeRewriter.getEffectiveGameMode(gameType.value, previousDefault);
            final GameMode next = GameTypeRewriter.getEffectiveGameMode(gameType.value, nextDefault);
            if (previous != next) updates.put(uuid, next);
        });
        return updates;
    }

    public boolean containsPlayer(final UUID uuid) {
        return this.playerList.containsKey(uuid);
    }

    public Pair<Long, String> getPlayer(final UUID uuid) {
        return this.playerList.get(uuid);
    }

    /**
     * Linear scan over the list; returns null when no entry carries that entity id.
     */
    public Pair<UUID, String> getPlayer(final long entityUniqueId) {
        for (Map.Entry<UUID, Pair<Long, String>> entry : this.playerList.entrySet()) {
            if (entry.getValue().key() == entityUniqueId) {
                return new Pair<>(entry.getKey(), entry.getValue().value());
            }
        }

        return null;
    }

    private record PlayerGameType(long entityUniqueId, GameType value) {
    }

}
