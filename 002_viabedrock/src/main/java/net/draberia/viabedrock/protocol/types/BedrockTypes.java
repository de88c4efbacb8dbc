/*
 * Defines the Bedrock wire codecs as ViaVersion Type constants, each a pair of read and write
 * functions over a Netty ByteBuf built by of. Simple types are composed into larger ones: STRING
 * is built on BYTE_ARRAY, which is built on the unsigned varint; optional adds a presence boolean;
 * array and list add an unsigned varint count. Reads and writes must stay mirror images, because a
 * field the reader skips must still be written, here as zero bytes that stand for absent optionals
 * and false booleans. itemInstance converts between the item instance layout and that of a given
 * stack codec.
 */
package net.draberia.viabedrock.protocol.types;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CommandOriginType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CommandOriginData;
import net.draberia.viabedrock.protocol.model.EmoteData;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;
import net.draberia.viabedrock.protocol.types.primitive.ImageType;
import net.draberia.viabedrock.protocol.types.primitive.UnsignedVarIntType;
import net.draberia.viabedrock.protocol.types.primitive.UnsignedVarLongType;

/**
 * The Bedrock edition's wire codecs: little-endian numbers, unsigned and zigzag varints, strings
 * with an unsigned varint byte length.
 */
public final class BedrockTypes {

    public static final UnsignedVarIntType UNSIGNED_VAR_INT = new UnsignedVarIntType();
    public static final UnsignedVarLongType UNSIGNED_VAR_LONG = new UnsignedVarLongType();
    /** A signed int, zigzag encoded as an unsigned varint. */
    public static final Type<Integer> VAR_INT = of("VarInt", Integer.class, b -> {
        final int raw = UNSIGNED_VAR_INT.readPrimitive(b);
        // Zigzag decoding, with the low bit as the sign. Example: raw 3 gives 1 ^ -1 = -2 and raw
        // 4 gives 2 ^ 0 = 2; encoding reverses it, so -2 gives -4 ^ -1 = 3.
        return raw >>> 1 ^ -(raw & 1);
    }, (b, v) -> UNSIGNED_VAR_INT.writePrimitive(b, v << 1 ^ v >> 31));
    /** A signed long, zigzag encoded as an unsigned varlong. */
    public static final Type<Long> VAR_LONG = of("VarLong", Long.class, b -> {
        final long raw = UNSIGNED_VAR_LONG.readPrimitive(b);
        // The same zigzag scheme over 64 bits; the write shifts the sign by 63.
        return raw >>> 1 ^ -(raw & 1);
    }, (b, v) -> UNSIGNED_VAR_LONG.writePrimitive(b, v << 1 ^ v >> 63));
    /**
     * Little-endian, unlike the big-endian defaults of ByteBuf.
     */
    public static final Type<Integer> INT_LE = of("IntLE", Integer.class, ByteBuf::readIntLE, ByteBuf::writeIntLE);
    public static final Type<Long> LONG_LE = of("LongLE", Long.class, ByteBuf::readLongLE, ByteBuf::writeLongLE);
    public static final Type<Float> FLOAT_LE = of("FloatLE", Float.class, ByteBuf::readFloatLE, ByteBuf::writeFloatLE);
    /**
     * Read as unsigned, 0 to 65535; the write keeps only the low 16 bits of the int.
     */
    public static final Type<Integer> UNSIGNED_SHORT_LE = of("UnsignedShortLE", Integer.class, ByteBuf::readUnsignedShortLE, ByteBuf::writeShortLE);
    public static final Type<byte[]> BYTE_ARRAY = of("ByteArray", byte[].class, b -> {
        final int length = UNSIGNED_VAR_INT.readPrimitive(b);
        // A length above Integer.MAX_VALUE reads as negative, and the message prints it unsigned.
        // Checking against the readable bytes also keeps a corrupt length from allocating a huge
        // array.
        if (length < 0 || length > b.readableBytes()) throw new IndexOutOfBoundsException("Byte array length " + (length & 0xFFFFFFFFL) + " exceeds the readable bytes");
        final byte[] bytes = new byte[length];
        b.readBytes(bytes);
        return bytes;
    }, (b, v) -> {
        UNSIGNED_VAR_INT.writePrimitive(b, v.length);
        b.writeBytes(v);
    });
    /**
     * The length prefix counts UTF-8 bytes, not characters: "é" is one character but has a length
     * of 2.
     */
    public static final Type<String> STRING = of("String", String.class, b -> new String(BYTE_ARRAY.read(b), StandardCharsets.UTF_8),
            (b, v) -> BYTE_ARRAY.write(b, v.getBytes(StandardCharsets.UTF_8)));
    public static final Type<String[]> STRING_ARRAY = array(STRING, String[]::new);
    /** Most significant half first, each half a little-endian long. */
    public static final Type<UUID> UUID = of("UUID", UUID.class, b -> new UUID(b.readLongLE(), b.readLongLE()), (b, v) -> {
        b.writeLongLE(v.getMostSignificantBits());
        b.writeLongLE(v.getLeastSignificantBits());
    });
    public static final Type<UUID[]> UUID_ARRAY = array(UUID, UUID[]::new);
    /**
     * Three little-endian floats in x, y, z order.
     */
    public static final Type<Position3f> POSITION_3F = of("Position3f", Position3f.class,
            b -> new Position3f(b.readFloatLE(), b.readFloatLE(), b.readFloatLE()), (b, v) -> {
                b.writeFloatLE(v.x());
                b.writeFloatLE(v.y());
                b.writeFloatLE(v.z());
            });
    public static final Type<Position3f> OPTIONAL_POSITION_3F = optional(POSITION_3F);
    /**
     * Two little-endian floats, x then y; CAMERA_PRESET also uses this type for pitch and yaw.
     */
    public static final Type<Position2f> POSITION_2F = of("Position2f", Position2f.class, b -> new Position2f(b.readFloatLE(), b.readFloatLE()), (b, v) -> {
        b.writeFloatLE(v.x());
        b.writeFloatLE(v.y());
    });
    public static final Type<Position2f> OPTIONAL_POSITION_2F = optional(POSITION_2F);
    public static final Type<Float> OPTIONAL_FLOAT_LE = optional(FLOAT_LE);
    public static final Type<Boolean> OPTIONAL_BOOLEAN = optional(Types.BOOLEAN);
    /**
     * These optional wrappers are built once; codecs that need other optionals call optional each
     * time they run.
     */
    public static final Type<Short> OPTIONAL_UNSIGNED_BYTE = optional(Types.UNSIGNED_BYTE);
    /**
     * A camera preset. The free camera's coordinates and angles travel one by one, each optional;
     * a missing one of a given position counts as 0. The fields no camera here uses (rotation
     * speed and limits, targeting, view offset, yaw limits, player effects, control scheme, the
     * aim-assist mode, angle and distance, the inherited starting rotation) are read past and
     * written as absent.
     */
    public static final Type<CameraPreset> CAMERA_PRESET = of("CameraPreset", CameraPreset.class, b -> {
        // Fields are read strictly in wire order and unused ones are discarded, so the buffer ends
        // positioned after the whole preset.
        final String name = STRING.read(b), parent = STRING.read(b);
        final Float x = OPTIONAL_FLOAT_LE.read(b), y = OPTIONAL_FLOAT_LE.read(b), z = OPTIONAL_FLOAT_LE.read(b);
        final Float pitch = OPTIONAL_FLOAT_LE.read(b), yaw = OPTIONAL_FLOAT_LE.read(b);
        // The optional fields from here up to the entity offset are read only to move past them.
        OPTIONAL_FLOAT_LE.read(b);
        OPTIONAL_BOOLEAN.read(b);
        OPTIONAL_POSITION_2F.read(b);
        OPTIONAL_POSITION_2F.read(b);
        OPTIONAL_BOOLEAN.read(b);
        OPTIONAL_FLOAT_LE.read(b);
        OPTIONAL_POSITION_2F.read(b);
        final Position3f entityOffset = OPTIONAL_POSITION_3F.read(b);
        final Float radius = OPTIONAL_FLOAT_LE.read(b);
        OPTIONAL_FLOAT_LE.read(b);
        OPTIONAL_FLOAT_LE.read(b);
        // An absent byte leaves playerAudio null in the preset.
        final Short audioListener = OPTIONAL_UNSIGNED_BYTE.read(b);
        OPTIONAL_BOOLEAN.read(b);
        CameraPreset.AimAssist aimAssist = null;
        // The aim-assist block is guarded by a plain boolean, not an optional, and only its preset
        // name is kept.
        if (b.readBoolean()) {
            // optional(STRING) builds a new wrapper on each read; the wrapper holds no state
            // between reads.
            aimAssist = new CameraPreset.AimAssist(optional(STRING).read(b));
            optional(INT_LE).read(b);
            OPTIONAL_POSITION_2F.read(b);
            OPTIONAL_FLOAT_LE.read(b);
        }
        OPTIONAL_UNSIGNED_BYTE.read(b);
        b.readBoolean();
        OPTIONAL_POSITION_2F.read(b);
        // The position is built only when at least one coordinate was sent, so an all-absent
        // position stays null. An audio listener byte of 1 maps to true and any other present
        // value to false.
        return new CameraPreset(name, aimAssist, parent,
                x == null && y == null && z == null ? null : new Position3f(x == null ? 0F : x, y == null ? 0F : y, z == null ? 0F : z),
                pitch == null && yaw == null ? null : new Position2f(pitch == null ? 0F : pitch, yaw == null ? 0F : yaw),
                radius, entityOffset, audioListener == null ? null : audioListener == 1);
    }, (b, v) -> {
        STRING.write(b, v.name());
        STRING.write(b, v.parent());
        // A null position writes three absent flags through the null array entries; otherwise each
        // coordinate is written as present.
        for (final Float value : v.position() == null ? new Float[3] : new Float[]{v.position().x(), v.position().y(), v.position().z()}) OPTIONAL_FLOAT_LE.write(b, value);
        for (final Float value : v.rotation() == null ? new Float[2] : new Float[]{v.rotation().x(), v.rotation().y()}) OPTIONAL_FLOAT_LE.write(b, value);
        // Seven zero bytes are the absent flags of the seven optionals the reader skips between
        // the rotation and the entity offset.
        b.writeZero(7);
        OPTIONAL_POSITION_3F.write(b, v.entityOffset());
        OPTIONAL_FLOAT_LE.write(b, v.radius());
        // Absent flags for the two optional floats skipped after the radius.
        b.writeZero(2);
        OPTIONAL_UNSIGNED_BYTE.write(b, v.playerAudio() == null ? null : (short) (v.playerAudio() ? 1 : 0));
        // Absent flag for the optional boolean skipped after the audio listener.
        b.writeZero(1);
        b.writeBoolean(v.aimAssist() != null);
        if (v.aimAssist() != null) {
            optional(STRING).write(b, v.aimAssist().preset());
            // Absent flags for the three optionals the reader skips after the preset name.
            b.writeZero(3);
        }
        // A zero flag for the trailing optional byte, a false boolean, and a zero flag for the
        // trailing optional pair.
        b.writeZero(3);
    });
    /** A block position: signed varints x, y and z. */
    public static final Type<BlockPosition> BLOCK_POSITION = of("BlockPosition", BlockPosition.class,
            b -> new BlockPosition(VAR_INT.read(b), VAR_INT.read(b), VAR_INT.read(b)), (b, v) -> {
                VAR_INT.write(b, v.x());
                VAR_INT.write(b, v.y());
                VAR_INT.write(b, v.z());
            });
    public static final ImageType IMAGE = new ImageType();
    /** A named root tag in network NBT; tag id 0 stands for null. */
    public static final Type<Tag> TAG = of("Tag", Tag.class, b -> {
        // The name of the root tag is read and discarded; writes always send an empty name.
        final int id = b.readUnsignedByte();
        if (id == 0) return null;
        STRING.read(b);
        // NetworkNbt decodes the body for the given tag id.
        return NetworkNbt.read(b, id, 0);
    }, (b, v) -> {
        if (v == null) {
            b.writeByte(0);
            return;
        }
        b.writeByte(v.getTagId());
        STRING.write(b, "");
        NetworkNbt.write(b, v);
    });
    public static final Type<CompoundTag> COMPOUND_TAG = of("CompoundTag", CompoundTag.class, b -> {
        final Tag tag = TAG.read(b);
        // A null tag passes through as null; any other non-compound tag is refused.
        if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalArgumentException("Expected a compound tag");
        return (CompoundTag) tag;
    }, TAG::write);
    /**
     * Name, editable flag, value type (1 boolean, 2 little-endian int, 3 little-endian float), value.
     */
    public static final Type<GameRule> GAME_RULE = of("GameRule", GameRule.class, b -> {
        final String name = STRING.read(b);
        b.readBoolean(); // Editable by the player
        final int type = UNSIGNED_VAR_INT.readPrimitive(b);
        // The type number sets how many bytes the value takes: one for a boolean, four for an int
        // or a float.
        return new GameRule(name, switch (type) {
            case 1 -> b.readBoolean();
            case 2 -> b.readIntLE();
            case 3 -> b.readFloatLE();
            default -> throw new IllegalArgumentException("Unknown game rule type " + type);
        });
    }, (b, v) -> {
        STRING.write(b, v.name());
        // The editable flag is always written false; the reader above does not keep it.
        b.writeBoolean(false);
        switch (v.value()) {
            case Boolean value -> {
                UNSIGNED_VAR_INT.writePrimitive(b, 1);
                b.writeBoolean(value);
            }
            case Integer value -> {
                UNSIGNED_VAR_INT.writePrimitive(b, 2);
                b.writeIntLE(value);
            }
            case Float value -> {
                UNSIGNED_VAR_INT.writePrimitive(b, 3);
                b.writeFloatLE(value);
            }
            // Values other than Boolean, Integer or Float have no wire type and are refused.
            default -> throw new IllegalArgumentException("Unknown game rule value " + v.value());
        }
    });
    public static final Type<GameRule[]> GAME_RULE_ARRAY = array(GAME_RULE, GameRule[]::new);
    /** Origin type by name, UUID, request id, then a player entity id that is not modelled. */
    public static final Type<CommandOriginData> COMMAND_ORIGIN_DATA = of("CommandOriginData", CommandOriginData.class, b -> {
        final String type = STRING.read(b);
        // Matches the enum constant ignoring case. The write sends the lower-case name, so a
        // constant whose wire name differs from it only in case still round-trips.
        final CommandOriginType originType = Arrays.stream(CommandOriginType.values()).filter(candidate -> candidate.name().equalsIgnoreCase(type)).findFirst().orElse(null);
        if (originType == null) throw new IllegalArgumentException("Unknown command origin type " + type);
        final CommandOriginData origin = new CommandOriginData(originType, UUID.read(b), STRING.read(b));
        // The player entity id is read past; writes send 0 in its place.
        b.readLongLE();
        return origin;
    }, (b, v) -> {
        STRING.write(b, v.type().name().toLowerCase(Locale.ROOT));
        UUID.write(b, v.uuid());
        STRING.write(b, v.requestId());
        b.writeLongLE(0L);
    });
    public static final Type<InventoryOptions> INVENTORY_OPTIONS = of("InventoryOptions", InventoryOptions.class,
            b -> new InventoryOptions(VAR_INT.read(b), VAR_INT.read(b), b.readBoolean(), VAR_INT.read(b), VAR_INT.read(b)), (b, v) -> {
                VAR_INT.write(b, v.leftTab());
                VAR_INT.write(b, v.rightTab());
                b.writeBoolean(v.filtering());
                VAR_INT.write(b, v.inventoryLayout());
                VAR_INT.write(b, v.craftingLayout());
            });
    public static final Type<FurnaceOptions> FURNACE_OPTIONS = of("FurnaceOptions", FurnaceOptions.class,
            b -> new FurnaceOptions(VAR_INT.read(b), VAR_INT.read(b), b.readBoolean(), VAR_INT.read(b)), (b, v) -> {
                VAR_INT.write(b, v.furnaceType());
                VAR_INT.write(b, v.leftTab());
                b.writeBoolean(v.filtering());
                VAR_INT.write(b, v.layout());
            });
    /** Runtime id, emote id, length in ticks, xuid, platform id, flags byte. */
    public static final Type<EmoteData> EMOTE = of("Emote", EmoteData.class,
            b -> new EmoteData(UNSIGNED_VAR_LONG.readPrimitive(b), java.util.UUID.fromString(STRING.read(b)), UNSIGNED_VAR_INT.readPrimitive(b) & 0xFFFFFFFFL, STRING.read(b), STRING.read(b), b.readUnsignedByte()), (b, v) -> {
                UNSIGNED_VAR_LONG.writePrimitive(b, v.runtimeEntityId());
                STRING.write(b, v.emoteId().toString());
                UNSIGNED_VAR_INT.writePrimitive(b, (int) v.emoteTicks());
                STRING.write(b, v.xuid());
                STRING.write(b, v.platformId());
                b.writeByte(v.flags());
            });
    /** A block definition: its name and its definition compound. */
    public static final Type<BlockProperties> BLOCK_PROPERTIES = of("BlockProperties", BlockProperties.class,
            b -> new BlockProperties(STRING.read(b), COMPOUND_TAG.read(b)), (b, v) -> {
                STRING.write(b, v.name());
                COMPOUND_TAG.write(b, v.properties());
            });
    private static final Type<SkinData.AnimationData> SKIN_ANIMATION = of("SkinAnimation", SkinData.AnimationData.class,
            b -> new SkinData.AnimationData(IMAGE.read(b), UNSIGNED_VAR_INT.readPrimitive(b), b.readFloatLE(), UNSIGNED_VAR_INT.readPrimitive(b)), (b, v) -> {
                IMAGE.write(b, v.image());
                UNSIGNED_VAR_INT.writePrimitive(b, v.type());
                b.writeFloatLE(v.frames());
                UNSIGNED_VAR_INT.writePrimitive(b, v.expression());
            });
    /** The persona piece types by their little-endian int id, named as in the skin claims less "persona_". */
    private static final List<String> PIECE_TYPES = List.of("unknown", "skeleton", "body", "skin", "bottom", "feet", "dress", "top", "high_pants", "hands",
            "outerwear", "facial_hair", "mouth", "eyes", "hair", "hood", "back", "face_accessory", "head", "legs", "left_leg", "right_leg", "arms", "left_arm",
            "right_arm", "capes", "classic_skin", "emote", "unsupported");
    private static final Type<SkinData.PersonaPiece> PERSONA_PIECE = of("PersonaPiece", SkinData.PersonaPiece.class,
            b -> new SkinData.PersonaPiece(STRING.read(b), "persona_" + PIECE_TYPES.get(Math.clamp(b.readIntLE(), 0, PIECE_TYPES.size() - 1)), UUID.read(b).toString(),
                    b.readBoolean(), STRING.read(b)), (b, v) -> {
                STRING.write(b, v.pieceId());
                // The prefix is stripped before the lookup, and a type not in the list is written
                // as 0, "unknown".
                b.writeIntLE(Math.max(0, PIECE_TYPES.indexOf(v.pieceType().replaceFirst("^persona_", ""))));
                // The pack id must be a UUID string; otherwise fromString throws.
                UUID.write(b, java.util.UUID.fromString(v.packId()));
                b.writeBoolean(v.defaultPiece());
                STRING.write(b, v.productId());
            });
    /** A piece type and its four colours, big-endian ARGB ints ("#" and hex digits in the model). */
    private static final Type<SkinData.PieceTintColor> PIECE_TINT = of("PieceTintColor", SkinData.PieceTintColor.class,
            b -> new SkinData.PieceTintColor(STRING.read(b), List.of(color(b.readInt()), color(b.readInt()), color(b.readInt()), color(b.readInt()))), (b, v) -> {
                STRING.write(b, v.pieceType());
                // Exactly four colours are written: missing ones as 0, and any beyond the fourth
                // are dropped.
                for (int i = 0; i < 4; i++) b.writeInt(i < v.colors().size() ? color(v.colors().get(i)) : 0);
            });
    /**
     * The serialized skin: ids, images, animations, geometry, the arm size (0 slim, 1 wide) and
     * skin colour, pieces and tints, the five flags, then the trusted flag string (not modelled)
     * and the profile hash.
     */
    public static final Type<SkinData> SKIN = of("Skin", SkinData.class, b -> {
        final String skinId = STRING.read(b);
        final String playFabId = STRING.read(b);
        final String resourcePatch = STRING.read(b);
        final BufferedImage skin = IMAGE.read(b);
        // The animation count is bounded by the readable bytes, as in array.
        final List<SkinData.AnimationData> animations = list(b, SKIN_ANIMATION);
        final BufferedImage cape = IMAGE.read(b);
        final String geometry = STRING.read(b);
        final String geometryEngineVersion = STRING.read(b);
        final String animationData = STRING.read(b);
        final String capeId = STRING.read(b);
        final String fullSkinId = STRING.read(b);
        // Any nonzero arm size byte reads as wide; writes send 0 for slim and 1 for everything
        // else.
        final String armSize = b.readUnsignedByte() == 0 ? "slim" : "wide";
        final String skinColor = color(b.readInt());
        final List<SkinData.PersonaPiece> pieces = list(b, PERSONA_PIECE);
        final List<SkinData.PieceTintColor> tints = list(b, PIECE_TINT);
        final boolean premium = b.readBoolean();
        final boolean persona = b.readBoolean();
        final boolean capeOnClassic = b.readBoolean();
        final boolean primaryUser = b.readBoolean();
        final boolean overriding = b.readBoolean();
        STRING.read(b); // Trusted
        // The last argument reads the profile hash. Arguments are evaluated left to right and
        // every earlier one is a local, so it is read after the trusted string, as the wire order
        // needs.
        return new SkinData(skinId, resourcePatch, skin, animations, cape, geometry, geometryEngineVersion, animationData, premium, persona, capeOnClassic,
                primaryUser, capeId, fullSkinId, armSize, skinColor, pieces, tints, overriding, playFabId, STRING.read(b));
    }, (b, v) -> {
        STRING.write(b, v.skinId());
        STRING.write(b, v.playFabId());
        STRING.write(b, v.skinResourcePatch());
        IMAGE.write(b, v.skinData());
        writeList(b, SKIN_ANIMATION, v.animations());
        IMAGE.write(b, v.capeData());
        STRING.write(b, v.geometryData());
        STRING.write(b, v.geometryDataEngineVersion());
        STRING.write(b, v.animationData());
        STRING.write(b, v.capeId());
        STRING.write(b, v.fullSkinId());
        b.writeByte("slim".equals(v.armSize()) ? 0 : 1);
        b.writeInt(color(v.skinColor()));
        writeList(b, PERSONA_PIECE, v.personaPieces());
        writeList(b, PIECE_TINT, v.tintColors());
        b.writeBoolean(v.premium());
        b.writeBoolean(v.persona());
        b.writeBoolean(v.capeOnClassic());
        b.writeBoolean(v.primaryUser());
        b.writeBoolean(v.overridingPlayerAppearance());
        STRING.write(b, ""); // Trusted
        STRING.write(b, v.profileHash());
    });

    /** A container name id and, after a presence flag, the big-endian dynamic container id. */
    public static final Type<FullContainerName> FULL_CONTAINER_NAME = of("FullContainerName", FullContainerName.class,
            b -> new FullContainerName(ContainerEnumName.getByValue(b.readUnsignedByte()), b.readBoolean() ? b.readInt() : null), (b, v) -> {
                // Writes the name id as one byte. The dynamic id is big-endian, unlike the
                // little-endian ints elsewhere in this class.
                b.writeByte(v.name().getValue());
                // The presence flag follows whether dynamicId is null, mirroring the read, which
                // yields null when the flag is false.
                b.writeBoolean(v.dynamicId() != null);
                if (v.dynamicId() != null) b.writeInt(v.dynamicId());
            });
    /**
     * Slot, requested slot, count, optional stack net id (0 when absent), custom name, filtered
     * custom name, durability correction.
     */
    private static final Type<ItemStackResponseSlotInfo> ITEM_STACK_RESPONSE_SLOT = of("ItemStackResponseSlot", ItemStackResponseSlotInfo.class, b -> {
        final byte slot = b.readByte();
        final byte requestedSlot = b.readByte();
        // The count is a signed byte, so values over 127 read as negative.
        final byte amount = b.readByte();
        final Integer netId = optional(VAR_INT).read(b);
        final String customName = STRING.read(b);
        STRING.read(b); // Filtered custom name
        return new ItemStackResponseSlotInfo(slot, requestedSlot, amount, netId == null ? 0 : netId, customName, VAR_INT.read(b));
    }, (b, v) -> {
        b.writeByte(v.slot());
        b.writeByte(v.requestedSlot());
        b.writeByte(v.amount());
        // The net id is an int, so it is always written as present, even when it was absent on
        // read and became 0.
        optional(VAR_INT).write(b, v.itemNetId());
        STRING.write(b, v.customName());
        // The custom name is sent again in place of the filtered name, which the reader discards.
        STRING.write(b, v.customName());
        VAR_INT.write(b, v.durability());
    });
    private static final Type<ItemStackResponseContainerInfo> ITEM_STACK_RESPONSE_CONTAINER = of("ItemStackResponseContainer", ItemStackResponseContainerInfo.class,
            b -> new ItemStackResponseContainerInfo(FULL_CONTAINER_NAME.read(b), List.of(array(ITEM_STACK_RESPONSE_SLOT, ItemStackResponseSlotInfo[]::new).read(b))), (b, v) -> {
                FULL_CONTAINER_NAME.write(b, v.containerName());
                array(ITEM_STACK_RESPONSE_SLOT, ItemStackResponseSlotInfo[]::new).write(b, v.slots().toArray(ItemStackResponseSlotInfo[]::new));
            });
    /**
     * Result byte, request id and the optional changed containers, which only a successful
     * response keeps. Error codes without a constant read as Error.
     */
    private static final Type<ItemStackResponseInfo> ITEM_STACK_RESPONSE = of("ItemStackResponse", ItemStackResponseInfo.class, b -> {
        final ItemStackNetResult result = ItemStackNetResult.getByValue(b.readUnsignedByte());
        final int requestId = VAR_INT.read(b);
        // The containers are read even when the result drops them, so the buffer stays positioned
        // at the next response.
        final ItemStackResponseContainerInfo[] containers = optional(array(ITEM_STACK_RESPONSE_CONTAINER, ItemStackResponseContainerInfo[]::new)).read(b);
        if (result != ItemStackNetResult.Success) return new ItemStackResponseInfo(ItemStackNetResult.Error, requestId, List.of());
        return new ItemStackResponseInfo(result, requestId, containers == null ? List.of() : List.of(containers));
    }, (b, v) -> {
        b.writeByte(v.result().getValue());
        VAR_INT.write(b, v.requestId());
        optional(array(ITEM_STACK_RESPONSE_CONTAINER, ItemStackResponseContainerInfo[]::new)).write(b,
                v.result() == ItemStackNetResult.Success ? v.containers().toArray(ItemStackResponseContainerInfo[]::new) : null);
    });
    public static final Type<ItemStackResponseInfo[]> ITEM_STACK_RESPONSES = array(ITEM_STACK_RESPONSE, ItemStackResponseInfo[]::new);
    /**
     * The auth input flags: an unsigned varint count, then each flag's number as a signed varint.
     */
    public static final Type<Set<PlayerAuthInputData>> AUTH_INPUT_DATA = of("PlayerAuthInputData", Set.class, b -> {
        final Set<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
        for (int i = 0, count = UNSIGNED_VAR_INT.readPrimitive(b); i < count; i++) {
            // Flag numbers with no constant are skipped, and the EnumSet keeps each flag once, so
            // a repeated number appears only once.
            final PlayerAuthInputData flag = PlayerAuthInputData.getByValue(VAR_INT.read(b));
            if (flag != null) flags.add(flag);
        }
        return flags;
    }, (b, v) -> {
        UNSIGNED_VAR_INT.writePrimitive(b, v.size());
        for (final PlayerAuthInputData flag : v) VAR_INT.write(b, flag.getValue());
    });

    /**
     * A player's abilities: unique id, permission levels, then a byte count of layers, each a
     * little-endian short layer id, ints of declared and enabled ability bits, and the fly,
     * vertical fly and walk speeds. Layers of an unknown id are read past.
     */
    public static final Type<PlayerAbilities> ABILITIES = of("Abilities", PlayerAbilities.class, b -> {
        // The three leading values are read in constructor argument order: the little-endian
        // unique id, then the player and command permission bytes.
        final PlayerAbilities abilities = new PlayerAbilities(b.readLongLE(), b.readByte(), b.readByte(), new EnumMap<>(SerializedAbilitiesData_SerializedAbilitiesLayer.class));
        // The layer count is one unsigned byte, so at most 255 layers are read.
        for (int i = 0, count = b.readUnsignedByte(); i < count; i++) {
            final SerializedAbilitiesData_SerializedAbilitiesLayer layer = SerializedAbilitiesData_SerializedAbilitiesLayer.getByValue(b.readUnsignedShortLE());
            final Set<AbilitiesIndex> declared = abilities(b.readIntLE());
            final Set<AbilitiesIndex> enabled = abilities(b.readIntLE());
            final float fly = b.readFloatLE();
            final float verticalFly = b.readFloatLE();
            final float walk = b.readFloatLE();
            // The speeds come off the wire as fly, vertical fly and walk, but the layer record
            // takes walk first; the write restores the wire order.
            if (layer != null) abilities.abilityLayers().put(layer, new PlayerAbilities.AbilitiesLayer(declared, enabled, walk, fly, verticalFly));
        }
        return abilities;
    }, (b, v) -> {
        b.writeLongLE(v.uniqueEntityId());
        b.writeByte(v.playerPermission());
        b.writeByte(v.commandPermission());
        // The layer count is one byte, matching the unsigned byte the reader takes.
        b.writeByte(v.abilityLayers().size());
        // Layers go out in the map's iteration order; for the EnumMap the reader builds, that is
        // the order of the layer constants.
        v.abilityLayers().forEach((id, layer) -> {
            b.writeShortLE(id.getValue());
            b.writeIntLE(abilityBits(layer.abilitiesSet()));
            b.writeIntLE(abilityBits(layer.abilityValues()));
            b.writeFloatLE(layer.flySpeed());
            b.writeFloatLE(layer.verticalFlySpeed());
            b.writeFloatLE(layer.walkSpeed());
        });
    });

    /**
     * An item instance (creative and crafting result items): signed varint id, count, auxiliary
     * value and signed varint block runtime id, without a stack net id, then the extra data of the
     * given stack codec.
     */
    public static Type<BedrockItem> itemInstance(final Type<BedrockItem> stack) {
        return of("ItemInstance", BedrockItem.class, b -> {
            // The stack codec reads the header in its own layout, then the rest in place.
            final ByteBuf header = Unpooled.buffer();
            // Rebuilds the header in the stack codec's layout: the varint id as a little-endian
            // short, the count and the auxiliary value copied, a false net id flag, and the block
            // runtime id as an unsigned varint.
            header.writeShortLE(VAR_INT.read(b)).writeShortLE(b.readUnsignedShortLE());
            UNSIGNED_VAR_INT.writePrimitive(header, UNSIGNED_VAR_INT.readPrimitive(b));
            header.writeBoolean(false);
            UNSIGNED_VAR_INT.writePrimitive(header, VAR_INT.read(b));
            final int size = header.readableBytes();
            // The stack codec reads across the new header and a retained view of the rest of the
            // input. Example: with a 7-byte header and a stack read ending at joined index 40, the
            // real buffer skips 33 bytes.
            final ByteBuf joined = Unpooled.wrappedBuffer(header, b.retainedSlice(b.readerIndex(), b.readableBytes()));
            try {
                final BedrockItem item = stack.read(joined);
                b.skipBytes(joined.readerIndex() - size);
                return item;
            } finally {
                // Releasing the composite releases both the header and the retained slice, also
                // when the stack read throws.
                joined.release();
            }
        }, (b, v) -> {
            final BedrockItem item = v.copy();
            if (!item.isEmpty()) item.setNetId(null);
            final ByteBuf full = Unpooled.buffer();
            try {
                // The item is first written in the stack layout to a scratch buffer. Its header
                // fields are then read back and re-encoded in the instance layout: the short id as
                // a signed varint, the count and auxiliary value unchanged, the net id flag
                // dropped, and the block runtime id as a signed varint. The remaining bytes are
                // copied as they are.
                stack.write(full, item);
                VAR_INT.write(b, (int) full.readShortLE());
                b.writeShortLE(full.readUnsignedShortLE());
                UNSIGNED_VAR_INT.writePrimitive(b, UNSIGNED_VAR_INT.readPrimitive(full));
                full.readBoolean();
                VAR_INT.write(b, UNSIGNED_VAR_INT.readPrimitive(full));
                b.writeBytes(full);
            } finally {
                // The scratch buffer is released even when writing fails.
                full.release();
            }
        });
    }

    /**
     * A skin colour of the model: "#" and the hex digits of the ARGB int, "#0" for none.
     */
    private static String color(final int argb) {
        // Integer.toHexString prints the unsigned form without leading zeros, so 0xFF000000
        // becomes "#ff000000" and 0x00FF0000 becomes "#ff0000".
        return "#" + Integer.toHexString(argb);
    }

    private static int color(final String value) {
        final String digits = value.startsWith("#") ? value.substring(1) : value;
        // Parsed as a long because eight hex digits with the top bit set exceed int: "#ff000000"
        // parses to 4278190080, and the cast keeps the same 32 bits. Both "#" and an empty string
        // give 0.
        return digits.isEmpty() ? 0 : (int) Long.parseLong(digits, 16);
    }

    private static Set<AbilitiesIndex> abilities(final int bits) {
        final Set<AbilitiesIndex> abilities = EnumSet.noneOf(AbilitiesIndex.class);
        for (int bit = 0; bit < Integer.SIZE; bit++) {
            // Each of the 32 bits is mapped by its position; set bits with no constant are
            // dropped.
            final AbilitiesIndex ability = (bits & 1 << bit) != 0 ? AbilitiesIndex.getByValue(bit) : null;
            if (ability != null) abilities.add(ability);
        }
        return abilities;
    }

    private static int abilityBits(final Set<AbilitiesIndex> abilities) {
        int bits = 0;
        // Invalid is left out of the mask; bit 31 sets the sign of the int, which writeIntLE sends
        // unchanged.
        for (final AbilitiesIndex ability : abilities) if (ability != AbilitiesIndex.Invalid) bits |= 1 << ability.getValue();
        return bits;
    }

    private static <T> List<T> list(final ByteBuf buffer, final Type<T> element) {
        final int count = UNSIGNED_VAR_INT.readPrimitive(buffer);
        // The same bound as in array: a count above the readable bytes, or above Integer.MAX_VALUE
        // and so negative, is refused before allocating.
        if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Bad list length " + count);
        final List<T> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(element.read(buffer));
        return values;
    }

    private static <T> void writeList(final ByteBuf buffer, final Type<T> element, final List<T> values) {
        UNSIGNED_VAR_INT.writePrimitive(buffer, values.size());
        for (final T value : values) element.write(buffer, value);
    }

    /**
     * An unsigned varint count followed by the elements.
     */
    public static <T> Type<T[]> array(final Type<T> element, final IntFunction<T[]> factory) {
        // Reports Object[] as its output class, whatever the element type.
        return new Type<>(element.getTypeName() + "[]", Object[].class) {
            @Override
            public T[] read(final ByteBuf buffer) {
                final int count = UNSIGNED_VAR_INT.readPrimitive(buffer);
                // Refusing counts larger than the bytes left keeps a corrupt count from allocating
                // a huge array before any element is read.
                if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Bad array length " + (count & 0xFFFFFFFFL));
                final T[] values = factory.apply(count);
                for (int i = 0; i < count; i++) values[i] = element.read(buffer);
                return values;
            }

            @Override
            public void write(final ByteBuf buffer, final T[] value) {
                UNSIGNED_VAR_INT.writePrimitive(buffer, value.length);
                for (final T v : value) element.write(buffer, v);
            }
        };
    }

    /**
     * A boolean presence flag followed by the value when present.
     */
    public static <T> Type<T> optional(final Type<T> value) {
        // Null stands for absent in both directions.
        return of("Optional" + value.getTypeName(), value.getOutputClass(), b -> b.readBoolean() ? value.read(b) : null, (b, v) -> {
            b.writeBoolean(v != null);
            if (v != null) value.write(b, v);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> Type<T> of(final String name, final Class<? super T> type, final Function<ByteBuf, T> reader, final BiConsumer<ByteBuf, T> writer) {
        return new Type<>(name, type) {
            @Override
            public T read(final ByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public void write(final ByteBuf buffer, final T value) {
                writer.accept(buffer, value);
            }
        };
    }

    /**
     * Holds only static codecs; no instances are made.
     */
    private BedrockTypes() {
    }

}
