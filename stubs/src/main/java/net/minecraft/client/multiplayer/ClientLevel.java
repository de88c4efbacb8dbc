// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** The world as the client sees it, with the entities it knows and the server's weather and level data. */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    private final ClientLevelData levelData;
    private float rainLevel;
    private float thunderLevel;

    public ClientLevel(final ResourceKey<Level> dimension, final RegistryAccess registryAccess, final ClientLevelData levelData) {
        super(dimension, registryAccess);
        this.levelData = levelData;
    }

    public ClientLevelData getLevelData() {
        return this.levelData;
    }

    public List<Entity> entitiesForRendering() {
        return this.getEntities(null, EVERYWHERE, entity -> true);
    }

    public Entity getEntity(final UUID id) {
        for (final Entity entity : this.entitiesForRendering()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public boolean isTickingEntity(final Entity entity) {
        return this.entitiesForRendering().contains(entity);
    }

    /**
     * partialTick is ignored and the last set level is returned; the game interpolates between the
     * previous and current tick's level, and its thunder level is also multiplied by the rain
     * level.
     */
    public float getRainLevel(final float partialTick) {
        return this.rainLevel;
    }

    public float getThunderLevel(final float partialTick) {
        return this.thunderLevel;
    }

    public void setRainLevel(final float level) {
        this.rainLevel = level;
    }

    public void setThunderLevel(final float level) {
        this.thunderLevel = level;
    }

    /** What the server told the client about the level. */
    public static class ClientLevelData {
        private final boolean hardcore;

        public ClientLevelData(final boolean hardcore) {
            this.hardcore = hardcore;
        }

        public boolean isHardcore() {
            return this.hardcore;
        }
    }
}
