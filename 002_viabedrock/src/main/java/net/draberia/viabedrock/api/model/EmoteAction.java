/*
 * Defines the plugin-channel messages for emote actions and for a player's emote policy, each with
 * a hand-written binary codec. Every message starts with a VarInt format version of 1. An action
 * then carries a VarInt kind, taken from kind(), that read maps back to Play, Available or Stop,
 * followed by that variant's payload. Both readers reject leftover bytes, so sender and receiver
 * must agree on the exact layout.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public sealed interface EmoteAction permits EmoteAction.Play, EmoteAction.Available, EmoteAction.Stop {
    String CHANNEL = "viabedrock:emote_action_v1";
    int MAX_EMOTES = 256;
    /**
     * Upper bound on a Play duration in ticks; Play's constructor checks it with an unsigned
     * comparison.
     */
    long MAX_TICKS = 12000;

    Type<EmoteAction> TYPE = new Type<>(EmoteAction.class) {
        @Override
        public EmoteAction read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported emote action version");
            // These case numbers must stay equal to the values the records return from kind(),
            // because write emits kind() and read dispatches on it.
            final EmoteAction action = switch (Types.VAR_INT.readPrimitive(buffer)) {
                case 0 -> new Play(Types.UUID.read(buffer), Types.VAR_LONG.readPrimitive(buffer));
                case 1 -> {
                    final int count = Types.VAR_INT.readPrimitive(buffer);
                    // The count is checked before the list is allocated, so a negative or huge
                    // VarInt cannot size it.
                    if (count < 0 || count > MAX_EMOTES) throw new IllegalArgumentException("Invalid emote list size");
                    final List<UUID> emotes = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) emotes.add(Types.UUID.read(buffer));
                    yield new Available(emotes);
                }
                case 2 -> new Stop();
                default -> throw new IllegalArgumentException("Unknown emote action");
            };
            // Trailing bytes mean the layouts disagree, so the message is refused rather than
            // partly used.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected emote action fields");
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final EmoteAction action) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, action.kind());
            // The switch is exhaustive over the sealed interface, so a newly permitted variant
            // must be handled here before the code compiles.
            switch (action) {
                case Play(final UUID emote, final long ticks) -> {
                    Types.UUID.write(buffer, emote);
                    Types.VAR_LONG.writePrimitive(buffer, ticks);
                }
                case Available(final List<UUID> emotes) -> {
                    Types.VAR_INT.writePrimitive(buffer, emotes.size());
                    for (final UUID emote : emotes) Types.UUID.write(buffer, emote);
                }
                case Stop ignored -> {
                }
            }
        }
    };

    int kind();

    record Play(UUID emote, long ticks) implements EmoteAction {
        public Play {
            Objects.requireNonNull(emote);
            // The comparison is unsigned, so a negative tick count reads as a huge value and is
            // refused along with anything above 12000; 0 through 12000 are accepted.
            if (Long.compareUnsigned(ticks, MAX_TICKS) > 0) throw new IllegalArgumentException("Invalid emote duration");
        }

        @Override
        public int kind() {
            return 0;
        }
    }

    record Available(List<UUID> emotes) implements EmoteAction {
        public Available {
            // Copying first makes the list unmodifiable and rejects null entries, and the size
            // check then runs on the copy.
            emotes = List.copyOf(emotes);
            if (emotes.size() > MAX_EMOTES) throw new IllegalArgumentException("Invalid emote list size");
        }

        @Override
        public int kind() {
            return 1;
        }
    }

    record Stop() implements EmoteAction {
        @Override
        public int kind() {
            return 2;
        }
    }

    record Policy(boolean muteChat, UUID player, String name) {
        public static final String CHANNEL = "viabedrock:emote_policy_v1";
        public static final Type<Policy> TYPE = new Type<>(Policy.class) {
            @Override
            public Policy read(final ByteBuf buffer) {
                if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported emote policy version");
                // Fields are read in the order write emits them: mute flag, player UUID, then
                // name.
                final Policy policy = new Policy(buffer.readBoolean(), Types.UUID.read(buffer), Types.STRING.read(buffer));
                if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected emote policy fields");
                return policy;
            }

            @Override
            public void write(final ByteBuf buffer, final Policy policy) {
                Types.VAR_INT.writePrimitive(buffer, 1);
                buffer.writeBoolean(policy.muteChat());
                Types.UUID.write(buffer, policy.player());
                Types.STRING.write(buffer, policy.name());
            }
        };

        public Policy {
            Objects.requireNonNull(player);
            Objects.requireNonNull(name);
        }
    }
}
