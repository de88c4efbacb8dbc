// Stand-in for the protocol library's BlockPosition: integer block coordinates.
package com.viaversion.viaversion.api.minecraft;

public record BlockPosition(int x, int y, int z) {

    public BlockPosition getRelative(final int dx, final int dy, final int dz) {
        return new BlockPosition(this.x + dx, this.y + dy, this.z + dz);
    }

}
