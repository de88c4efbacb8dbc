// Stand-in for the entity-model converter's two-component vector (org.cube.converter.util.element.Position2V).
package org.cube.converter.util.element;

public record Position2V(float x, float y) {
    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }
}
