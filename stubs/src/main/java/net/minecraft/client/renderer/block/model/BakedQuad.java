// Stand-in for the game's net.minecraft.client.renderer.block.model.BakedQuad.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One face of a block model: its four corners (in block units) and the side it faces. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3, Direction direction) {

    public Vector3fc position(final int index) {
        return switch (index) {
            case 0 -> this.position0;
            case 1 -> this.position1;
            case 2 -> this.position2;
            default -> this.position3;
        };
    }
}
