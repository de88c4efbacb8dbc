/*
 * Holds the locator bar waypoints keyed by id and their encoding on the locator_bar channel. read
 * rebuilds the map from a count and that many entries, write walks the map's entries, and the
 * compact constructor freezes the map so a snapshot cannot change after it is built. Each
 * waypoint's optional actor id and position are sent only when present.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The waypoints the locator bar shows, by waypoint id.
 */
public record LocatorBarSnapshot(Map<UUID, LocatorBarWaypoint> waypoints) {

    public static final String CHANNEL = "viabedrock:locator_bar";
    /**
     * A VarInt count, then per waypoint its id, the flag, texture, size and colour, the authority
     * flag, and the actor id and the position each behind a presence flag.
     */
    public static final Type<LocatorBarSnapshot> TYPE = new Type<>(LocatorBarSnapshot.class) {
        @Override
        public LocatorBarSnapshot read(final ByteBuf buffer) {
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Every waypoint takes far more than one byte, so a count above the readable bytes
            // cannot fit and is refused before looping.
            if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Invalid locator bar length");
            // A repeated id overwrites the earlier entry, so the map can hold fewer waypoints than
            // count.
            final Map<UUID, LocatorBarWaypoint> waypoints = new HashMap<>();
            for (int i = 0; i < count; i++) {
                // Constructor arguments are evaluated left to right, so the nested reads follow
                // exactly the field order write uses.
                waypoints.put(Types.UUID.read(buffer), new LocatorBarWaypoint(buffer.readBoolean(), Types.STRING.read(buffer),
                    new LocatorBarWaypoint.Size(buffer.readFloat(), buffer.readFloat()), buffer.readInt(), buffer.readBoolean(),
                    buffer.readBoolean() ? buffer.readLong() : null,
                    buffer.readBoolean() ? new LocatorBarWaypoint.Position(new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), Types.VAR_INT.readPrimitive(buffer)) : null));
            }
            return new LocatorBarSnapshot(waypoints);
        }

        @Override
        public void write(final ByteBuf buffer, final LocatorBarSnapshot value) {
            Types.VAR_INT.writePrimitive(buffer, value.waypoints.size());
            // Entries come out in the map's iteration order; read does not depend on it because
            // entries are keyed by id.
            for (final Map.Entry<UUID, LocatorBarWaypoint> entry : value.waypoints.entrySet()) {
                final LocatorBarWaypoint waypoint = entry.getValue();
                Types.UUID.write(buffer, entry.getKey());
                buffer.writeBoolean(waypoint.visible());
                Types.STRING.write(buffer, waypoint.texture());
                buffer.writeFloat(waypoint.size().width()).writeFloat(waypoint.size().height()).writeInt(waypoint.color());
                buffer.writeBoolean(waypoint.clientPositionAuthority()).writeBoolean(waypoint.actorUniqueId() != null);
                if (waypoint.actorUniqueId() != null) buffer.writeLong(waypoint.actorUniqueId());
                buffer.writeBoolean(waypoint.position() != null);
                // Without a position nothing follows the false flag, so the loop moves on to the
                // next entry.
                if (waypoint.position() == null) continue;
                final Position3f position = waypoint.position().position();
                buffer.writeFloat(position.x()).writeFloat(position.y()).writeFloat(position.z());
                Types.VAR_INT.writePrimitive(buffer, waypoint.position().dimension());
            }
        }
    };

    public LocatorBarSnapshot {
        // Map.copyOf makes an unmodifiable copy and throws on null keys or values; it promises no
        // iteration order.
        waypoints = Map.copyOf(waypoints);
    }
}
