// Stand-in for the game's net.minecraft.world.level.GameType: the game modes by id.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** The mode with this id; unknown ids give SURVIVAL. */
    public static GameType byId(final int id) {
        return id >= 0 && id < values().length ? values()[id] : SURVIVAL;
    }
}
