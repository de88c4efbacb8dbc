/*
 * Defines the actor state messages sent over plugin channels and one binary codec for each
 * revision from 2 to 6. A sender calls preferredChannel to pick the newest channel the peer has
 * registered, then type to get that channel's codec. Each revision adds fields to the Snapshot
 * layout: the unique ID at 3, the target ID at 4, integer metadata at 5 and colors at 6. Reading
 * checks the header, counts, enum values, duplicates and trailing bytes, and throws
 * IllegalArgumentException on any mismatch. Writing requires the fields its revision needs and
 * stays within MAX_PAYLOAD_BYTES; Snapshot carries the full state and Remove only the identity
 * fields.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

/** Versioned native actor state message. */
public sealed interface NativeActorMessage permits NativeActorMessage.Snapshot, NativeActorMessage.Remove {
    /**
     * Each channel is bound by type to the codec of the same revision, from v2 with revision 2 up
     * to v6 with revision 6.
     */
    String CHANNEL = "viabedrock:actor_state_v2";
    String CURRENT_CHANNEL = "viabedrock:actor_state_v3";
    String QUERY_CHANNEL = "viabedrock:actor_state_v4";
    String METADATA_CHANNEL = "viabedrock:actor_state_v5";
    String COLOR_CHANNEL = "viabedrock:actor_state_v6";
    /**
     * read rejects a larger buffer before parsing it, and write checks the size as the message
     * grows.
     */
    int MAX_PAYLOAD_BYTES = 1024 * 1024;
    /**
     * Limits the property count on both read and write.
     */
    int MAX_PROPERTIES = 4096;
    /**
     * Shared codec with a 4096 length limit, used for identifiers, names, property keys and string
     * property values.
     */
    StringType STRING = new StringType(4096);
    Type<NativeActorMessage> TYPE = codec(2);
    Type<NativeActorMessage> CURRENT_TYPE = codec(3);
    Type<NativeActorMessage> QUERY_TYPE = codec(4);
    Type<NativeActorMessage> METADATA_TYPE = codec(5);
    Type<NativeActorMessage> COLOR_TYPE = codec(6);
    // Channels in order of preference, newest first.
    List<String> CHANNELS = List.of(COLOR_CHANNEL, METADATA_CHANNEL, QUERY_CHANNEL, CURRENT_CHANNEL, CHANNEL);

    /**
     * Returns null when no channel is registered. The order of CHANNELS decides, so a peer
     * registered for both v3 and v6 gets v6.
     */
    static String preferredChannel(final Predicate<String> registered) {
        for (final String channel : CHANNELS) if (registered.test(channel)) return channel;
        return null;
    }

    static boolean hasStateChannel(final Predicate<String> registered) {
        return preferredChannel(registered) != null;
    }

    /**
     * The v2 layout carries no unique ID, so only v3 or newer counts; a peer registered only for
     * v2 yields false.
     */
    static boolean hasIdentityChannel(final Predicate<String> registered) {
        final String channel = preferredChannel(registered);
        return channel != null && !CHANNEL.equals(channel);
    }

    /**
     * Only the five channel constants are accepted; any other name throws, and a null channel
     * makes the switch throw NullPointerException.
     */
    static Type<NativeActorMessage> type(final String channel) {
        return switch (channel) {
            case CHANNEL -> TYPE;
            case CURRENT_CHANNEL -> CURRENT_TYPE;
            case QUERY_CHANNEL -> QUERY_TYPE;
            case METADATA_CHANNEL -> METADATA_TYPE;
            case COLOR_CHANNEL -> COLOR_TYPE;
            default -> throw new IllegalArgumentException("Unknown native actor channel");
        };
    }

    /**
     * The revision is written into every payload and required on read, so a payload written for
     * another channel's layout fails at once.
     */
    private static Type<NativeActorMessage> codec(final int revision) {
        return new Type<>(NativeActorMessage.class) {
            @Override
            public NativeActorMessage read(final ByteBuf buffer) {
                // The payload must fit the limit, its first VarInt must equal this codec's
                // revision, and its second VarInt must equal the constant 2225 that write also
                // emits.
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES
                        || Types.VAR_INT.readPrimitive(buffer) != revision
                        || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported native actor state");
                }
                // Kind 0 is a Snapshot and kind 1 a Remove; any other value is rejected after the
                // shared identity fields.
                final int kind = buffer.readUnsignedByte();
                final UUID uuid = Types.UUID.read(buffer);
                final UUID lifetime = Types.UUID.read(buffer);
                final boolean localPlayer = buffer.readBoolean();
                final NativeActorMessage message;
                if (kind == 0) {
                    final long runtimeId = buffer.readLong();
                    // Fields the revision does not carry stay null, so a Snapshot decoded at
                    // revision 2 has no uniqueId or targetId.
                    final Long uniqueId = revision < 3 ? null : buffer.readLong();
                    final Long targetId = revision < 4 ? null : buffer.readLong();
                    final String identifier = STRING.read(buffer);
                    final String name = STRING.read(buffer);
                    final float scale = buffer.readFloat();
                    final int variant = buffer.readInt();
                    final int markVariant = buffer.readInt();
                    // A presence boolean comes first; false leaves spellColor null.
                    final Integer spellColor = buffer.readBoolean() ? buffer.readInt() : null;
                    final Set<ActorFlags> flags = new HashSet<>();
                    // Duplicate flags are rejected, so more entries than there are ActorFlags
                    // constants can never be valid.
                    final int flagCount = count(buffer, ActorFlags.values().length);
                    for (int index = 0; index < flagCount; index++) {
                        final ActorFlags flag = ActorFlags.getByValue(Types.VAR_INT.readPrimitive(buffer));
                        // Unknown flag values and repeated flags both fail.
                        if (flag == null || !flags.add(flag)) throw new IllegalArgumentException("Invalid native actor flag");
                    }
                    final Map<String, Object> properties = new HashMap<>();
                    final int propertyCount = count(buffer, MAX_PROPERTIES);
                    for (int index = 0; index < propertyCount; index++) {
                        final String key = STRING.read(buffer);
                        // These tags match the ones write uses: 0 String, 1 Boolean, 2 Integer, 3
                        // Long, 4 Float, 5 Double.
                        final Object value = switch (buffer.readUnsignedByte()) {
                            case 0 -> STRING.read(buffer);
                            case 1 -> buffer.readBoolean();
                            case 2 -> buffer.readInt();
                            case 3 -> buffer.readLong();
                            case 4 -> buffer.readFloat();
                            case 5 -> buffer.readDouble();
                            default -> throw new IllegalArgumentException("Unknown native actor property type");
                        };
                        // putIfAbsent returns the existing value, so a repeated key throws instead
                        // of overwriting the earlier value.
                        if (properties.putIfAbsent(key, value) != null) {
                            throw new IllegalArgumentException("Duplicate native actor property");
                        }
                    }
                    final Map<ActorDataIds, Integer> integerMetadata;
                    if (revision < 5) {
                        integerMetadata = null;
                    } else {
                        integerMetadata = new EnumMap<>(ActorDataIds.class);
                        // Bounded by the number of ActorDataIds constants; unknown or repeated IDs
                        // throw below.
                        final int count = count(buffer, ActorDataIds.values().length);
                        for (int index = 0; index < count; index++) {
                            final ActorDataIds id = ActorDataIds.getByValue(Types.VAR_INT.readPrimitive(buffer));
                            if (id == null || integerMetadata.putIfAbsent(id, buffer.readInt()) != null) {
                                throw new IllegalArgumentException("Invalid native actor integer metadata");
                            }
                        }
                    }
                    // Both indices are unsigned bytes, so they always fall within 0 to 255 and
                    // pass the Colors check.
                    final Colors colors = revision < 6
                            ? null
                            : new Colors(buffer.readUnsignedByte(), buffer.readUnsignedByte());
                    message = new Snapshot(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags,
                            variant, markVariant, spellColor, properties, uniqueId, targetId, integerMetadata, colors);
                } else {
                    if (kind != 1) throw new IllegalArgumentException("Unknown native actor state message");
                    message = new Remove(uuid, lifetime, localPlayer);
                }
                // Leftover bytes mean the payload does not match this revision's layout, so it is
                // rejected rather than partly accepted.
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native actor state data");
                return message;
            }

            @Override
            public void write(final ByteBuf buffer, final NativeActorMessage message) {
                // A Snapshot made with a shorter constructor leaves later fields null and fails on
                // newer codecs; older codecs simply omit the extra fields.
                if (revision >= 3 && message instanceof Snapshot snapshot && snapshot.uniqueId == null) {
                    throw new IllegalArgumentException("Missing native actor unique ID");
                }
                if (revision >= 4 && message instanceof Snapshot snapshot && snapshot.targetId == null) {
                    throw new IllegalArgumentException("Missing native actor target metadata");
                }
                if (revision >= 5 && message instanceof Snapshot snapshot && snapshot.integerMetadata == null) {
                    throw new IllegalArgumentException("Missing native actor integer metadata");
                }
                if (revision >= 6 && message instanceof Snapshot snapshot && snapshot.colors == null) {
                    throw new IllegalArgumentException("Native actor color metadata is unavailable");
                }
                // The start index lets checkSize measure only this message's bytes and ignore
                // earlier content in the buffer.
                final int start = buffer.writerIndex();
                Types.VAR_INT.writePrimitive(buffer, revision);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                buffer.writeByte(message instanceof Snapshot ? 0 : 1);
                Types.UUID.write(buffer, message.uuid());
                Types.UUID.write(buffer, message.lifetime());
                buffer.writeBoolean(message.localPlayer());
                if (message instanceof Snapshot snapshot) {
                    buffer.writeLong(snapshot.runtimeId);
                    if (revision >= 3) buffer.writeLong(snapshot.uniqueId);
                    if (revision >= 4) buffer.writeLong(snapshot.targetId);
                    STRING.write(buffer, snapshot.identifier);
                    STRING.write(buffer, snapshot.name);
                    buffer.writeFloat(snapshot.scale).writeInt(snapshot.variant).writeInt(snapshot.markVariant);
                    buffer.writeBoolean(snapshot.spellColor != null);
                    if (snapshot.spellColor != null) buffer.writeInt(snapshot.spellColor);
                    Types.VAR_INT.writePrimitive(buffer, snapshot.flags.size());
                    // Flags are sorted by numeric value so an equal set always encodes to the same
                    // bytes, whatever the set's iteration order.
                    for (final ActorFlags flag : snapshot.flags.stream().sorted(Comparator.comparingInt(ActorFlags::getValue)).toList()) {
                        Types.VAR_INT.writePrimitive(buffer, flag.getValue());
                    }
                    // Checked before the count is written, so read's count limit would accept it.
                    if (snapshot.properties.size() > MAX_PROPERTIES) {
                        throw new IllegalArgumentException("Too many native actor properties");
                    }
                    Types.VAR_INT.writePrimitive(buffer, snapshot.properties.size());
                    // A TreeMap orders the keys in natural String order, which makes the output
                    // deterministic.
                    for (final Map.Entry<String, Object> entry : new TreeMap<>(snapshot.properties).entrySet()) {
                        STRING.write(buffer, entry.getKey());
                        switch (entry.getValue()) {
                            case String value -> { buffer.writeByte(0); STRING.write(buffer, value); }
                            case Boolean value -> buffer.writeByte(1).writeBoolean(value);
                            case Integer value -> buffer.writeByte(2).writeInt(value);
                            case Long value -> buffer.writeByte(3).writeLong(value);
                            case Float value -> buffer.writeByte(4).writeFloat(value);
                            case Double value -> buffer.writeByte(5).writeDouble(value);
                            default -> throw new IllegalArgumentException("Unsupported native actor property type");
                        }
                        // Checked after every entry, so an oversized map fails as soon as it
                        // passes the limit and not only at the end.
                        checkSize(buffer, start);
                    }
                    if (revision >= 5) {
                        Types.VAR_INT.writePrimitive(buffer, snapshot.integerMetadata.size());
                        // Sorted by ID value for the same deterministic output as the flags.
                        for (final Map.Entry<ActorDataIds, Integer> entry : snapshot.integerMetadata.entrySet().stream()
                                .sorted(Comparator.comparingInt(value -> value.getKey().getValue())).toList()) {
                            Types.VAR_INT.writePrimitive(buffer, entry.getKey().getValue());
                            buffer.writeInt(entry.getValue());
                            checkSize(buffer, start);
                        }
                    }
                    if (revision >= 6) {
                        // writeByte keeps only the low 8 bits, but Colors limits both values to 0
                        // to 255, so nothing is lost.
                        buffer.writeByte(snapshot.colors.primary).writeByte(snapshot.colors.secondary);
                    }
                }
                // The final check also covers Remove messages and the fields written after the
                // properties.
                checkSize(buffer, start);
            }

            // A VarInt can decode as negative, so negative counts are rejected together with
            // counts over the maximum.
            private static int count(final ByteBuf buffer, final int maximum) {
                final int count = Types.VAR_INT.readPrimitive(buffer);
                if (count < 0 || count > maximum) throw new IllegalArgumentException("Invalid native actor state count");
                return count;
            }

            private static void checkSize(final ByteBuf buffer, final int start) {
                if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
                    throw new IllegalArgumentException("Native actor state exceeds the payload limit");
                }
            }
        };
    }

    /**
     * These three fields are shared by both kinds and follow the kind byte in this order.
     */
    UUID uuid();
    UUID lifetime();
    boolean localPlayer();

    /**
     * Palette indices, each fitting an unsigned byte.
     *
     * @param primary primary color index
     * @param secondary secondary color index
     */
    record Colors(int primary, int secondary) {
        /**
         * Enforcing the range here keeps the one-byte encoding reversible.
         */
        public Colors {
            if (primary < 0 || primary > 0xff || secondary < 0 || secondary > 0xff) {
                throw new IllegalArgumentException("Native actor palette index must fit an unsigned byte");
            }
        }
    }

    /**
     * Fields from later revisions are null when unset, and a null spellColor is written as absent.
     */
    record Snapshot(UUID uuid, UUID lifetime, boolean localPlayer, long runtimeId, String identifier,
                    String name, float scale, Set<ActorFlags> flags, int variant, int markVariant,
                    Integer spellColor, Map<String, Object> properties, Long uniqueId, Long targetId,
                    Map<ActorDataIds, Integer> integerMetadata, Colors colors) implements NativeActorMessage {
        /**
         * Later fields are filled with null, so this form only suits revision 2 codecs.
         */
        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId,
                        final String identifier, final String name, final float scale, final Set<ActorFlags> flags,
                        final int variant, final int markVariant, final Integer spellColor,
                        final Map<String, Object> properties) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant,
                    spellColor, properties, null, null, null, null);
        }

        /**
         * Sets the unique ID only, so it suits codecs up to revision 3.
         */
        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId,
                        final String identifier, final String name, final float scale, final Set<ActorFlags> flags,
                        final int variant, final int markVariant, final Integer spellColor,
                        final Map<String, Object> properties, final Long uniqueId) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant,
                    spellColor, properties, uniqueId, null, null, null);
        }

        /**
         * Sets the unique ID and target ID, so it suits codecs up to revision 4.
         */
        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId,
                        final String identifier, final String name, final float scale, final Set<ActorFlags> flags,
                        final int variant, final int markVariant, final Integer spellColor,
                        final Map<String, Object> properties, final Long uniqueId, final Long targetId) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant,
                    spellColor, properties, uniqueId, targetId, null, null);
        }

        /**
         * Has no colors, so it suits codecs up to revision 5.
         */
        public Snapshot(final UUID uuid, final UUID lifetime, final boolean localPlayer, final long runtimeId,
                        final String identifier, final String name, final float scale, final Set<ActorFlags> flags,
                        final int variant, final int markVariant, final Integer spellColor,
                        final Map<String, Object> properties, final Long uniqueId, final Long targetId,
                        final Map<ActorDataIds, Integer> integerMetadata) {
            this(uuid, lifetime, localPlayer, runtimeId, identifier, name, scale, flags, variant, markVariant,
                    spellColor, properties, uniqueId, targetId, integerMetadata, null);
        }

        /**
         * Set.copyOf and Map.copyOf make the collections immutable and throw on null collections
         * or null entries. The value check ensures every property matches one of write's six type
         * tags.
         */
        public Snapshot {
            integerMetadata = integerMetadata == null ? null : Map.copyOf(integerMetadata);
            flags = Set.copyOf(flags);
            properties = Map.copyOf(properties);
            for (final Object value : properties.values()) {
                if (!(value instanceof String || value instanceof Boolean
                        || value instanceof Integer || value instanceof Long
                        || value instanceof Float || value instanceof Double)) {
                    throw new IllegalArgumentException("Unsupported native actor property type");
                }
            }
        }
    }

    /**
     * Encoded as kind 1 followed only by the shared identity fields.
     */
    record Remove(UUID uuid, UUID lifetime, boolean localPlayer) implements NativeActorMessage {}
}
