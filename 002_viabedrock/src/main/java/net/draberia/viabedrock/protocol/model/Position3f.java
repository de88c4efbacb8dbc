/*
 * An immutable float triple whose arithmetic always returns a new instance and leaves the receiver
 * unchanged.
 */
package net.draberia.viabedrock.protocol.model;

public record Position3f(float x, float y, float z) {

    public static final Position3f ZERO = new Position3f(0F, 0F, 0F);

    public Position3f add(final float x, final float y, final float z) {
        return new Position3f(this.x + x, this.y + y, this.z + z);
    }

    public Position3f subtract(final float x, final float y, final float z) {
        return new Position3f(this.x - x, this.y - y, this.z - z);
    }

    /**
     * Component-wise difference: (3, 2, 1) minus (1, 1, 1) gives (2, 1, 0).
     */
    public Position3f subtract(final Position3f other) {
        return this.subtract(other.x, other.y, other.z);
    }

}
