/*
 * Computes axis-aligned boxes for movement-source actors from their position and size.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Bounding boxes of actors that act as movement sources.
 */
public final class NativeMovementSources {

    private NativeMovementSources() {
    }

    /**
     * An actor's box: width centred on x and z, height upwards from the feet. The position is the
     * actor's position, which sits originOffset above its feet (0 for most actors).
     */
    public static CollisionContact.Box bounds(final Position3f position, final float width, final float height, final float originOffset) {
        final float half = width / 2.0F;
        // Example: position (10, 65, z), width 0.6, height 1.8 and offset 1.62 give x from 9.7 to
        // 10.3 and y from 63.38 to 65.18.
        final float feet = position.y() - originOffset;
        return new CollisionContact.Box(position.x() - half, feet, position.z() - half, position.x() + half, feet + height, position.z() + half);
    }
}
