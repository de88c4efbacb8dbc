// Stand-in for the game's net.minecraft.world.phys.shapes.CollisionContext: who asks for a collision shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {

    /** The entity asking, or null. */
    Entity getEntity();

    static CollisionContext of(final Entity entity) {
        return () -> entity;
    }
}
