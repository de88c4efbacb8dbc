// Stand-in for the game's net.minecraft.world.level.material.FluidState: a fluid, its level (8 = full) and whether it falls.
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public class FluidState extends StateHolder<FluidState> {

    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, 0, false);

    private final Fluid type;
    private final int amount;

    public FluidState(final Fluid type, final int amount, final boolean falling) {
        // Only FALLING is a property; the game's flowing states also hold their level as one.
        super(Map.of(FlowingFluid.FALLING, falling));
        this.type = type;
        this.amount = amount;
    }

    @Override
    protected FluidState create(final Map<Property<?>, Comparable<?>> values) {
        return new FluidState(this.type, this.amount, (Boolean) values.get(FlowingFluid.FALLING));
    }

    public Fluid getType() {
        return this.type;
    }

    public int getAmount() {
        return this.amount;
    }

    public boolean isEmpty() {
        return this.type == Fluid.EMPTY;
    }

    public boolean is(final TagKey<Fluid> tag) {
        return this.type.is(tag);
    }
}
