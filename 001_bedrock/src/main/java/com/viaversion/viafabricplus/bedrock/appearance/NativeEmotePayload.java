/*
 * Encodes and decodes emote messages on the `viabedrock:emote` channel with a hand-written layout.
 * The layout is a VarInt version (always 1), a VarInt kind (0 = `Play`, 1 = `Available`), the
 * player UUID, then kind-specific fields. `Play` adds an emote UUID, a VarLong tick count and one
 * unsigned flag byte. `Available` adds a VarInt count and that many UUIDs. Both message records
 * check their bounds in their constructors, so decoded and locally built messages obey the same
 * limits.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NativeEmotePayload(Message message) implements CustomPacketPayload {
    public static final Type<NativeEmotePayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:emote"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeEmotePayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> write(buffer, payload.message),
            buffer -> new NativeEmotePayload(read(buffer))
        );

    /**
     * Reads fields strictly in the order `write` emits them. Any unknown version or kind, or any
     * out-of-range value, throws `IllegalArgumentException` instead of returning partial data.
     */
    static Message read(final ByteBuf buffer) {
        if (Types.VAR_INT.readPrimitive(buffer) != 1) {
            throw new IllegalArgumentException("Unknown emote payload version");
        }
        final int kind = Types.VAR_INT.readPrimitive(buffer);
        final UUID player = Types.UUID.read(buffer);
        return switch (kind) {
            // `readUnsignedByte` gives 0 to 255, so the flags check in `Play` always passes here.
            // Only the tick limit can reject a decoded `Play`.
            case 0 -> new Play(
                player,
                Types.UUID.read(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                buffer.readUnsignedByte()
            );
            case 1 -> {
                final int count = Types.VAR_INT.readPrimitive(buffer);
                // The count is checked before allocating, so a huge or negative VarInt cannot size
                // the list. For example, 257 is rejected.
                if (count < 0 || count > 256) {
                    throw new IllegalArgumentException("Invalid available-emote count");
                }
                final List<UUID> emotes = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    emotes.add(Types.UUID.read(buffer));
                }
                yield new Available(player, emotes);
            }
            default -> throw new IllegalArgumentException("Unknown emote payload kind");
        };
    }

    static void write(
        final ByteBuf buffer,
        final Message message
    ) {
        Types.VAR_INT.writePrimitive(buffer, 1);
        // Only two `Message` implementations exist, so anything that is not `Play` is written as
        // kind 1.
        Types.VAR_INT.writePrimitive(buffer, message instanceof Play ? 0 : 1);
        Types.UUID.write(buffer, message.player());
        // This switch compiles without a default because `Message` is sealed to exactly `Play` and
        // `Available`.
        switch (message) {
            case Play play -> {
                Types.UUID.write(buffer, play.emote);
                Types.VAR_LONG.writePrimitive(buffer, play.ticks);
                // `writeByte` keeps only the low 8 bits, which the constructor's 0 to 255 check
                // makes lossless.
                buffer.writeByte(play.flags);
            }
            case Available available -> {
                Types.VAR_INT.writePrimitive(buffer, available.emotes.size());
                for (final UUID emote : available.emotes) {
                    Types.UUID.write(buffer, emote);
                }
            }
        }
    }

    @Override
    public Type<NativeEmotePayload> type() {
        return TYPE;
    }

    sealed interface Message permits Play, Available {
        UUID player();
    }

    record Play(
        UUID player,
        UUID emote,
        long ticks,
        int flags
    ) implements Message {
        Play {
            // An unsigned comparison turns any negative tick count into a huge value, so values
            // below 0 and above 12000 both fail with a single check.
            if (
                Long.compareUnsigned(ticks, 12000L) > 0
                    || flags < 0
                    || flags > 0xFF
            ) {
                throw new IllegalArgumentException("Invalid emote playback");
            }
        }
    }

    record Available(
        UUID player,
        List<UUID> emotes
    ) implements Message {
        Available {
            // The copy is made before the size check, so the limit applies to the stored list and
            // later changes to the caller's list cannot affect it.
            emotes = List.copyOf(emotes);
            if (emotes.size() > 256) {
                throw new IllegalArgumentException("Invalid available-emote count");
            }
        }
    }
}
