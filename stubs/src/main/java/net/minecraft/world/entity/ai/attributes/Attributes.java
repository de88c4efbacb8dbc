// Stand-in for the game's net.minecraft.world.entity.ai.attributes.Attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Attributes {

    /**
     * The default here is 0.1, unlike the game's 0.7, where 0.1 is only the player's base value.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = new Holder.Reference<>(
        new ResourceKey<>(Identifier.parse("attribute"), Identifier.parse("movement_speed")), new Attribute("attribute.name.movement_speed", 0.1D));

    private Attributes() {
    }
}
