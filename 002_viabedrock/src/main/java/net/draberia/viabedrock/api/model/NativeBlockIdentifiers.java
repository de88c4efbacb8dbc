/*
 * Defines the messages of a block-identity channel and the binary codec for them. The five
 * messages are a world reset, one chunk section of block states for one of two layers, a single
 * block update, a chunk removal, and a dictionary mapping state ids to block names, properties,
 * fluid ids, friction and collision geometry. TYPE reads and writes all five in one layout: two
 * fixed var-int header values, a kind byte, the dimension, then a body for that kind. Decoding
 * bounds each count and text before it allocates. The record constructors also check layer range,
 * world height, text lengths and dictionary size, so messages built in code meet the same rules as
 * decoded ones.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GeneratorType;

/**
 * The interface is sealed, and the five records below are its only kinds; Name is not a message
 * and only appears inside Dictionary.
 */
public sealed interface NativeBlockIdentifiers {
    String CHANNEL = "viabedrock:block_identifiers_v7";
    /**
     * One budget of 262144 bytes serves two checks: the bytes actually consumed while decoding a
     * dictionary, and the sum of Name.encodedSize values when a Dictionary is constructed.
     */
    int MAX_DICTIONARY_BYTES = 256 * 1024;

    /**
     * Only layers 0 and 1 pass. The argument is returned unchanged so the check can sit inline
     * inside a read or constructor call.
     */
    static int layer(final int layer) {
        if (layer < 0 || layer > 1) throw new IllegalArgumentException("Invalid native block layer");
        return layer;
    }

    /**
     * Steps travel as a 32-bit int but are kept as an unsigned long, so the wire value 0xFFFFFFFF
     * decodes as 4294967295 rather than -1.
     */
    private static CustomBlockOffset.Axis readAxis(final ByteBuf buffer) {
        return new CustomBlockOffset.Axis(buffer.readFloat(), buffer.readFloat(), Integer.toUnsignedLong(buffer.readInt()));
    }

    private static void writeAxis(final ByteBuf buffer, final CustomBlockOffset.Axis axis) {
        // Casting steps back to int keeps its low 32 bits, which readAxis turns back into the same
        // unsigned value.
        buffer.writeFloat(axis.min()).writeFloat(axis.max()).writeInt((int) axis.steps());
    }

    private static String text(final ByteBuf buffer) {
        // The var-int byte length is bounded by 1024 and by the readable bytes before decoding, so
        // a bogus length fails fast instead of reading past the buffer.
        final int bytes = Types.VAR_INT.readPrimitive(buffer);
        if (bytes < 0 || bytes > 1024 || bytes > buffer.readableBytes()) throw new IllegalArgumentException("Invalid native block text size");
        final String value = buffer.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
        // The decoded text is then held to 256 chars; 300 ASCII bytes pass the byte check but fail
        // here.
        checkText(value);
        return value;
    }

    private static void checkText(final String value) {
        if (value.length() > 256) {
            throw new IllegalArgumentException("Native block text exceeds limits");
        }
    }

    private static int textSize(final String value) {
        // Predicts the wire size without encoding. For "minecraft:stone", 15 UTF-8 bytes plus a
        // one-byte prefix gives 16.
        final int bytes = value.getBytes(StandardCharsets.UTF_8).length;
        return varIntSize(bytes) + bytes;
    }

    // Texts are capped well below 16384 bytes, so a length prefix never needs more than two var-int bytes
    private static int varIntSize(final int value) {
        return value < 128 ? 1 : 2;
    }

    /**
     * Every message carries a dimension, and NativeBlockView drops any non-reset message whose
     * dimension differs from its current world.
     */
    int dimension();

    Type<NativeBlockIdentifiers> TYPE = new Type<>(NativeBlockIdentifiers.class) {
        @Override
        public NativeBlockIdentifiers read(final ByteBuf buffer) {
            // Both var-ints are read before anything else. If either differs from the expected
            // value, the whole message is rejected.
            if (Types.VAR_INT.readPrimitive(buffer) != 7 || Types.VAR_INT.readPrimitive(buffer) != 2225) throw new IllegalArgumentException("Unsupported native block identity message");
            // The kind byte picks the body layout below: 0 reset, 1 section, 2 update, 3 forget, 4
            // dictionary.
            final int kind = buffer.readUnsignedByte();
            final int dimension = Types.VAR_INT.readPrimitive(buffer);
            return switch (kind) {
                // Reset body order is minY, height, air state, base game version string,
                // generator; the record constructor validates the height rules.
                case 0 -> new Reset(dimension, buffer.readInt(), buffer.readInt(), buffer.readInt(), Types.STRING.read(buffer), buffer.readInt());
                case 1 -> {
                    final int x = buffer.readInt();
                    final int y = buffer.readInt();
                    final int z = buffer.readInt();
                    final int layer = NativeBlockIdentifiers.layer(buffer.readUnsignedByte());
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // The palette must hold between 1 and 4096 ints; an empty palette is refused
                    // because a section needs at least one state.
                    if (count <= 0 || count > 4096) throw new IllegalArgumentException("Invalid native block palette count");
                    final int[] palette = new int[count];
                    for (int index = 0; index < count; index++) palette[index] = buffer.readInt();
                    final int length = Types.VAR_INT.readPrimitive(buffer);
                    // At most 768 longs are accepted; zero is allowed, giving a section described
                    // by its palette alone.
                    if (length < 0 || length > 768) throw new IllegalArgumentException("Invalid native block data size");
                    final long[] data = new long[length];
                    for (int index = 0; index < data.length; index++) data[index] = buffer.readLong();
                    yield new Section(dimension, x, y, z, layer, new NativeBlockSection(palette, data));
                }
                case 2 -> new Update(dimension, new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt()), NativeBlockIdentifiers.layer(buffer.readUnsignedByte()), buffer.readInt());
                case 3 -> new Forget(dimension, buffer.readInt(), buffer.readInt());
                case 4 -> {
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // At most 256 entries; per-entry property counts and box counts have their own
                    // caps below.
                    if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid native block dictionary size");
                    final List<Name> names = new ArrayList<>();
                    // The byte budget is measured from the first entry, so the count prefix itself
                    // is not charged against it.
                    final int start = buffer.readerIndex();
                    for (int index = 0; index < count; index++) {
                        final int state = buffer.readInt();
                        final String identifier = NativeBlockIdentifiers.text(buffer);
                        final int fluidJavaId = buffer.readInt();
                        final int propertyCount = Types.VAR_INT.readPrimitive(buffer);
                        if (propertyCount < 0 || propertyCount > 64) throw new IllegalArgumentException("Invalid native block property count");
                        final Map<String, String> properties = new HashMap<>();
                        for (int property = 0; property < propertyCount; property++) {
                            final String key = NativeBlockIdentifiers.text(buffer);
                            // Map.put returns the earlier value, so a key seen twice within one
                            // entry rejects the message instead of silently keeping the last
                            // value.
                            if (properties.put(key, NativeBlockIdentifiers.text(buffer)) != null) throw new IllegalArgumentException("Duplicate native block property");
                        }
                        // A presence flag precedes the friction float; without it friction is
                        // null.
                        final Float friction = buffer.readBoolean() ? buffer.readFloat() : null;
                        final NativeBlockGeometry geometry;
                        if (buffer.readBoolean()) {
                            final int boxes = Types.VAR_INT.readPrimitive(buffer);
                            // Up to 512 boxes are allowed, and zero boxes with an offset is still
                            // a valid geometry.
                            if (boxes < 0 || boxes > 512) throw new IllegalArgumentException("Invalid native block box count");
                            final List<CustomBlockVisual.Box> bounds = new ArrayList<>(boxes);
                            for (int box = 0; box < boxes; box++) {
                                // Each box is six floats: the min corner x, y, z then the max
                                // corner x, y, z.
                                bounds.add(new CustomBlockVisual.Box(
                                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat()
                                ));
                            }
                            // The three random-offset axes follow the boxes in x, y, z order, each
                            // as min, max and unsigned steps.
                            geometry = new NativeBlockGeometry(bounds, new CustomBlockOffset(
                                NativeBlockIdentifiers.readAxis(buffer),
                                NativeBlockIdentifiers.readAxis(buffer),
                                NativeBlockIdentifiers.readAxis(buffer)
                            ));
                        } else {
                            geometry = null;
                        }
                        names.add(new Name(state, identifier, properties, fluidJavaId, friction, geometry));
                        // The budget is checked after each entry, so an oversized dictionary fails
                        // as soon as it passes 262144 bytes rather than after all entries are
                        // read.
                        if (buffer.readerIndex() - start > MAX_DICTIONARY_BYTES) throw new IllegalArgumentException("Native block dictionary exceeds its byte limit");
                    }
                    yield new Dictionary(dimension, names);
                }
                default -> throw new IllegalArgumentException("Unknown native block identity message");
            };
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBlockIdentifiers value) {
            Types.VAR_INT.writePrimitive(buffer, 7);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            // The instanceof chain mirrors the kinds in read; since the interface is sealed,
            // anything not matched earlier is a Dictionary and gets 4.
            buffer.writeByte(value instanceof Reset ? 0 : value instanceof Section ? 1 : value instanceof Update ? 2 : value instanceof Forget ? 3 : 4);
            Types.VAR_INT.writePrimitive(buffer, value.dimension());
            if (value instanceof Reset reset) {
                buffer.writeInt(reset.minY()).writeInt(reset.height()).writeInt(reset.air());
                Types.STRING.write(buffer, reset.baseGameVersion());
                buffer.writeInt(reset.generator());
            } else if (value instanceof Section section) {
                // Field order must match case 1 of read exactly, since the format carries no field
                // tags.
                buffer.writeInt(section.chunkX()).writeInt(section.sectionY()).writeInt(section.chunkZ());
                buffer.writeByte(section.layer());
                final int[] palette = section.blocks().palette();
                Types.VAR_INT.writePrimitive(buffer, palette.length);
                for (final int state : palette) buffer.writeInt(state);
                final long[] data = section.blocks().data();
                Types.VAR_INT.writePrimitive(buffer, data.length);
                for (final long word : data) buffer.writeLong(word);
            } else if (value instanceof Update update) {
                buffer.writeInt(update.position().x()).writeInt(update.position().y()).writeInt(update.position().z());
                buffer.writeByte(update.layer());
                buffer.writeInt(update.state());
            } else if (value instanceof Forget forget) buffer.writeInt(forget.chunkX()).writeInt(forget.chunkZ());
            else if (value instanceof Dictionary dictionary) {
                Types.VAR_INT.writePrimitive(buffer, dictionary.names().size());
                for (final Name name : dictionary.names()) {
                    buffer.writeInt(name.state());
                    // Types.STRING writes a var-int length and UTF-8 bytes, the same layout text
                    // reads back.
                    Types.STRING.write(buffer, name.identifier());
                    buffer.writeInt(name.fluidJavaId());
                    Types.VAR_INT.writePrimitive(buffer, name.properties().size());
                    for (final Map.Entry<String, String> property : name.properties().entrySet()) {
                        Types.STRING.write(buffer, property.getKey());
                        Types.STRING.write(buffer, property.getValue());
                    }
                    // The presence flags are written even when the value is absent, so the reader
                    // always finds a boolean at this point.
                    buffer.writeBoolean(name.friction() != null);
                    if (name.friction() != null) buffer.writeFloat(name.friction());
                    buffer.writeBoolean(name.geometry() != null);
                    if (name.geometry() != null) {
                        Types.VAR_INT.writePrimitive(buffer, name.geometry().collisionBoxes().size());
                        for (final CustomBlockVisual.Box box : name.geometry().collisionBoxes()) {
                            // Each bound is cast to float to fit the six floats the reader expects
                            // per box.
                            buffer.writeFloat((float) box.minX()).writeFloat((float) box.minY()).writeFloat((float) box.minZ());
                            buffer.writeFloat((float) box.maxX()).writeFloat((float) box.maxY()).writeFloat((float) box.maxZ());
                        }
                        NativeBlockIdentifiers.writeAxis(buffer, name.geometry().randomOffset().x());
                        NativeBlockIdentifiers.writeAxis(buffer, name.geometry().randomOffset().y());
                        NativeBlockIdentifiers.writeAxis(buffer, name.geometry().randomOffset().z());
                    }
                }
            }
        }
    };

    /**
     * Sets the world frame that sections and updates are placed in: the bottom y, the total
     * height, the state id that means air, a version string and a generator id.
     */
    record Reset(int dimension, int minY, int height, int air, String baseGameVersion, int generator) implements NativeBlockIdentifiers {
        public Reset(final int dimension, final int minY, final int height, final int air) {
            // Convenience forms default to an empty version string and the undefined generator
            // value.
            this(dimension, minY, height, air, "", GeneratorType.Undefined.getValue());
        }

        public Reset(final int dimension, final int minY, final int height, final int air, final String baseGameVersion) {
            this(dimension, minY, height, air, baseGameVersion, GeneratorType.Undefined.getValue());
        }

        public Reset {
            Objects.requireNonNull(baseGameVersion);
            if (baseGameVersion.length() > Short.MAX_VALUE) throw new IllegalArgumentException("Native world version exceeds limits");
            // Both minY and height must be multiples of 16, and height must lie in 16..4096. For
            // example, minY -64 with height 384 passes and gives 24 sections; minY -60 fails
            // because -60 & 15 is 4.
            if ((minY & 15) != 0 || height <= 0 || height > 4096 || (height & 15) != 0 || (long) minY + height > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid native block world height");
        }
    }

    /**
     * One section of block states for a chunk column at sectionY, on layer 0 or 1.
     */
    record Section(int dimension, int chunkX, int sectionY, int chunkZ, int layer, NativeBlockSection blocks) implements NativeBlockIdentifiers {
        public Section {
            NativeBlockIdentifiers.layer(layer);
            Objects.requireNonNull(blocks);
        }
    }

    /**
     * Changes one block's state at an absolute position on one layer.
     */
    record Update(int dimension, BlockPosition position, int layer, int state) implements NativeBlockIdentifiers {
        public Update {
            NativeBlockIdentifiers.layer(layer);
            Objects.requireNonNull(position);
        }
    }
    /**
     * Tells the receiver to drop all stored sections of one chunk column.
     */
    record Forget(int dimension, int chunkX, int chunkZ) implements NativeBlockIdentifiers {
    }
    /**
     * Dictionary entry: friction and geometry may be null, meaning absent on the wire, and
     * fluidJavaId is -1 or greater.
     */
    record Name(int state, String identifier, Map<String, String> properties, int fluidJavaId, Float friction, NativeBlockGeometry geometry) {
        public Name(final int state, final String identifier, final Map<String, String> properties, final int fluidJavaId) {
            this(state, identifier, properties, fluidJavaId, null, null);
        }

        public Name(final int state, final String identifier, final Map<String, String> properties, final int fluidJavaId, final Float friction) {
            this(state, identifier, properties, fluidJavaId, friction, null);
        }

        public Name {
            NativeBlockIdentifiers.checkText(identifier);
            if (fluidJavaId < -1) throw new IllegalArgumentException("Invalid native fluid Java state");
            // Map.copyOf gives an immutable copy and throws on null keys or values, so later edits
            // to the caller's map cannot change the entry.
            properties = Map.copyOf(properties);
            if (properties.size() > 64) throw new IllegalArgumentException("Native block properties exceed limits");
            properties.forEach((key, value) -> {
                NativeBlockIdentifiers.checkText(key);
                NativeBlockIdentifiers.checkText(value);
            });
        }

        // Size of this entry in the wire format: state and fluid ints plus the friction and geometry presence flags
        public int encodedSize() {
            // Example: "minecraft:stone" with no properties, friction or geometry is 8 + 2 + 16 +
            // 1 = 27 bytes.
            int size = Integer.BYTES * 2 + Byte.BYTES * 2 + (friction == null ? 0 : Float.BYTES)
                + NativeBlockIdentifiers.textSize(identifier) + NativeBlockIdentifiers.varIntSize(properties.size());
            for (final Map.Entry<String, String> property : properties.entrySet()) {
                size += NativeBlockIdentifiers.textSize(property.getKey()) + NativeBlockIdentifiers.textSize(property.getValue());
            }
            if (geometry != null) {
                // Geometry adds the box-count prefix, 24 bytes per box, and 36 bytes for the three
                // axes; one box gives 1 + 24 + 36 = 61.
                size += NativeBlockIdentifiers.varIntSize(geometry.collisionBoxes().size()) + Float.BYTES * 6 * geometry.collisionBoxes().size() + Float.BYTES * 6 + Integer.BYTES * 3;
            }
            return size;
        }
    }
    /**
     * A batch of name entries for one dimension, limited by count and by predicted wire size.
     */
    record Dictionary(int dimension, List<Name> names) implements NativeBlockIdentifiers {
        public Dictionary {
            names = List.copyOf(names);
            if (names.size() > 256) throw new IllegalArgumentException("Native block dictionary exceeds limits");
            // The size check uses predicted sizes, so a dictionary built in code is held to the
            // same budget the reader applies to consumed bytes.
            if (names.stream().mapToInt(Name::encodedSize).sum() > MAX_DICTIONARY_BYTES) throw new IllegalArgumentException("Native block dictionary exceeds its byte limit");
        }
    }
}
