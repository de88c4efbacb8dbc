/*
 * Adds a dead flag, which starts false, to the base entity so living actors can be marked dead
 * while keeping their tracked state.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import java.util.UUID;

public class LivingEntity extends Entity {

    private boolean dead;

    public LivingEntity(final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType) {
        super(uniqueId, runtimeId, javaId, javaUuid, javaType);
    }

    public boolean isDead() {
        return this.dead;
    }

    public void setDead(final boolean dead) {
        this.dead = dead;
    }

}
