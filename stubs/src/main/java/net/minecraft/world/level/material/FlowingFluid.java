// Stand-in for the game's net.minecraft.world.level.material.FlowingFluid.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.properties.Property;

public final class FlowingFluid {

    /** Set on fluid that falls from above; it counts as full. */
    public static final Property<Boolean> FALLING = new Property<>("falling", Boolean.class);

    private FlowingFluid() {
    }
}
