/*
 * Defines the messages that create or refresh a custom entity's rendered models and that remove
 * it, with a codec for two format versions on two plugin channels. channel prefers the newer
 * sampler channel when it is registered and falls back to the older one. type maps that channel
 * name to the matching codec, so callers should resolve both through the same name. Each payload
 * starts with the version, the fixed 2225 marker, a kind byte (0 snapshot, 1 remove) and the
 * entity UUID; a snapshot then lists its models. Both directions enforce the 1 MiB payload cap and
 * per-list count limits.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.entity.CustomEntity;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

public sealed interface NativeCustomEntityMessage permits NativeCustomEntityMessage.Snapshot, NativeCustomEntityMessage.Remove {

    String CHANNEL = "viabedrock:custom_entity", SAMPLER_CHANNEL = "viabedrock:custom_entity_v2";
    int MAX_TEXTURES = 128, MAX_PAYLOAD_BYTES = 1_048_576, MAX_MODELS = 128, MAX_MATERIALS = 128;
    /**
     * Every string field is limited to 4096 characters by this type.
     */
    StringType STRING = new StringType(4096);
    Type<NativeCustomEntityMessage> TYPE = codec(1);
    Type<NativeCustomEntityMessage> SAMPLER_TYPE = codec(2);

    /**
     * Returns null when neither channel is registered.
     */
    static String channel(final Predicate<String> registered) {
        return registered.test(SAMPLER_CHANNEL) ? SAMPLER_CHANNEL : registered.test(CHANNEL) ? CHANNEL : null;
    }
    static Type<NativeCustomEntityMessage> type(final String channel) {
        return switch (channel) {
            case SAMPLER_CHANNEL -> SAMPLER_TYPE;
            case CHANNEL -> TYPE;
            default -> throw new IllegalArgumentException("Unknown native actor channel");
        };
    }

    private static Type<NativeCustomEntityMessage> codec(final int version) {
        return new Type<>(NativeCustomEntityMessage.class) {
            @Override
            public NativeCustomEntityMessage read(final ByteBuf buffer) {
                // The whole payload is length-checked before parsing; a mismatched version means
                // the channel and the codec disagree.
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != version || Types.VAR_INT.readPrimitive(buffer) != 2225)
                    throw new IllegalArgumentException("Unsupported native actor message");
                final int kind = buffer.readUnsignedByte();
                final UUID uuid = Types.UUID.read(buffer);
                final NativeCustomEntityMessage result;
                if (kind == 0) {
                    final String identifier = STRING.read(buffer);
                    final float scale = buffer.readFloat();
                    final int count = count(buffer, MAX_MODELS);
                    final List<CustomEntity.EvaluatedModel> models = new ArrayList<>(count);
                    for (int model = 0; model < count; model++) {
                        final String key = STRING.read(buffer);
                        final String geometry = STRING.read(buffer);
                        // The first format version carries exactly one texture per model
                        final int textureCount = version == 1 ? 1 : count(buffer, MAX_TEXTURES);
                        // Version 2 may declare zero textures, but a model without any texture is
                        // rejected.
                        if (textureCount == 0) throw new IllegalArgumentException("Empty native actor textures");
                        final List<String> textures = new ArrayList<>(textureCount);
                        for (int texture = 0; texture < textureCount; texture++) textures.add(STRING.read(buffer));
                        final int materialCount = count(buffer, MAX_MATERIALS);
                        final LinkedHashMap<String, String> materials = new LinkedHashMap<>();
                        for (int material = 0; material < materialCount; material++) {
                            // Arguments evaluate left to right, so the first string is the
                            // material key and the second its value. A repeated key fails instead
                            // of overwriting, and the LinkedHashMap keeps the written order.
                            if (materials.putIfAbsent(STRING.read(buffer), STRING.read(buffer)) != null)
                                throw new IllegalArgumentException("Duplicate actor material binding");
                        }
                        final boolean ignoreLighting = buffer.readBoolean();
                        final float lightMultiplier = buffer.readFloat();
                        // A leading boolean says whether the four UV animation strings follow;
                        // when it is false the animation is null.
                        final BedrockRenderController.UvAnimation uv = buffer.readBoolean()
                            ? new BedrockRenderController.UvAnimation(STRING.read(buffer), STRING.read(buffer), STRING.read(buffer), STRING.read(buffer)) : null;
                        models.add(new CustomEntity.EvaluatedModel(key, geometry, textures, materials, ignoreLighting, lightMultiplier, uv));
                    }
                    result = new Snapshot(uuid, identifier, scale, models);
                } else if (kind == 1) {
                    result = new Remove(uuid);
                } else {
                    throw new IllegalArgumentException("Unknown native actor message");
                }
                // Any byte left after the parsed message is an error.
                if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native actor data");
                return result;
            }

            @Override
            public void write(final ByteBuf buffer, final NativeCustomEntityMessage message) {
                // Sizes are measured from this index, so the cap applies to this message alone
                // even when the buffer already holds other data.
                final int start = buffer.writerIndex();
                Types.VAR_INT.writePrimitive(buffer, version);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                // Any message that is not a Snapshot is written as kind 1; the sealed interface
                // leaves only Remove.
                buffer.writeByte(message instanceof Snapshot ? 0 : 1);
                Types.UUID.write(buffer, message.uuid());
                if (message instanceof final Snapshot snapshot) {
                    if (snapshot.models.size() > MAX_MODELS) throw new IllegalArgumentException("Too many native actor models");
                    STRING.write(buffer, snapshot.identifier);
                    buffer.writeFloat(snapshot.scale);
                    Types.VAR_INT.writePrimitive(buffer, snapshot.models.size());
                    for (final CustomEntity.EvaluatedModel model : snapshot.models) {
                        if (model.materials().size() > MAX_MATERIALS) throw new IllegalArgumentException("Too many native actor materials");
                        STRING.write(buffer, model.key()); STRING.write(buffer, model.geometryValue());
                        final List<String> textures = model.textureValues();
                        // Version 1 has room for one texture, so only the first texture of each
                        // model is written and the rest are left out.
                        if (version == 1) STRING.write(buffer, textures.getFirst());
                        else {
                            Types.VAR_INT.writePrimitive(buffer, textures.size());
                            // The size is checked after each texture, so an oversized payload
                            // fails while it is being written instead of after the whole snapshot.
                            for (final String texture : textures) { STRING.write(buffer, texture); checkSize(buffer, start); }
                        }
                        Types.VAR_INT.writePrimitive(buffer, model.materials().size());
                        for (final Map.Entry<String, String> material : model.materials().entrySet()) {
                            STRING.write(buffer, material.getKey()); STRING.write(buffer, material.getValue()); checkSize(buffer, start);
                        }
                        buffer.writeBoolean(model.ignoreLighting()).writeFloat(model.lightColorMultiplier());
                        final BedrockRenderController.UvAnimation uv = model.uvAnimation();
                        buffer.writeBoolean(uv != null);
                        if (uv != null) {
                            STRING.write(buffer, uv.offsetU()); STRING.write(buffer, uv.offsetV());
                            STRING.write(buffer, uv.scaleU()); STRING.write(buffer, uv.scaleV());
                        }
                        checkSize(buffer, start);
                    }
                }
                // This last check also covers Remove messages and the final model's trailing
                // fields.
                checkSize(buffer, start);
            }

            private static int count(final ByteBuf buffer, final int maximum) {
                // A VarInt can decode to a negative value, so both ends are checked; for example,
                // 129 models exceeds the limit of 128.
                final int result = Types.VAR_INT.readPrimitive(buffer);
                if (result < 0 || result > maximum) throw new IllegalArgumentException("Invalid native actor entry count");
                return result;
            }

            private static void checkSize(final ByteBuf buffer, final int start) {
                if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Native actor message exceeds the payload limit");
            }
        };
    }

    UUID uuid();

    record Snapshot(UUID uuid, String identifier, float scale, List<CustomEntity.EvaluatedModel> models) implements NativeCustomEntityMessage {

        public Snapshot {
            // The models are copied into an immutable list, so later changes to the caller's list
            // do not reach the snapshot, and List.copyOf rejects null elements.
            models = List.copyOf(models);
        }
    }

    /**
     * Identifies only the entity to remove and carries no model data.
     */
    record Remove(UUID uuid) implements NativeCustomEntityMessage {
    }
}
