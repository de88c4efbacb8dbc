// Stand-in for the entity-model converter's cube face enum (org.cube.converter.util.element.Direction).
package org.cube.converter.util.element;

import java.util.Locale;

public enum Direction {
    NORTH, EAST, SOUTH, WEST, UP, DOWN;

    /**
     * The face name used in Bedrock geometry JSON, e.g. "north".
     */
    public String jsonName() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
