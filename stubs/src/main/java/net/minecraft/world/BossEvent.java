// Stand-in for the game's net.minecraft.world.BossEvent: a boss bar with its name and progress.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/**
 * Holds only the id and name; the game's BossEvent also keeps progress, colour, overlay and flags.
 */
public abstract class BossEvent {

    private final UUID id;
    protected Component name;

    protected BossEvent(final UUID id, final Component name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return this.id;
    }

    public Component getName() {
        return this.name;
    }
}
