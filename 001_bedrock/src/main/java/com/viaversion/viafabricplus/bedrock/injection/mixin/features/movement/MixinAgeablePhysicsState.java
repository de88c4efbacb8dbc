/*
 * Adds captureAgePhysics to AgeableMob. It registers the age field with a PhysicalState builder as
 * a snapshot keyed by AGE, together with a writer that puts a value back.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.AgeableMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * The age decides a mob's size, so a ridden mob's age is part of its physics. The server sets it,
 * so it is a snapshot: restored on rollback only.
 */
@Mixin(AgeableMob.class)
public abstract class MixinAgeablePhysicsState implements PhysicalStateAccess.Age {
    @Shadow
    protected int age;

    @Override
    public void captureAgePhysics(final PhysicalState.Builder state) {
        // The lambda writes straight into the shadowed field, so a restore sets the age without
        // calling any setter.
        state.snapshot(Field.AGE, this.age, value -> this.age = value);
    }

    /**
     * A private enum keeps this class's key distinct from any other key registered with the
     * builder.
     */
    private enum Field {
        AGE
    }
}
