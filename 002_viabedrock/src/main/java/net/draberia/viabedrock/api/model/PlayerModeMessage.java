/*
 * Carries a player's mode state across a plugin channel as a fixed binary layout: entity id, two
 * UUIDs, a sequence, game types, portal duration, up to six ability layers, a change flag and
 * optional timing. TYPE.read decodes fields in exactly the order TYPE.write emits them and rejects
 * leftover bytes. The record constructors then enforce every range. State.capture flattens
 * PlayerAbilities into bitmask layers with raw float bits, and State.abilities rebuilds a
 * PlayerAbilities from those layers.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.model.PlayerAbilities;

public record PlayerModeMessage(int entityId, UUID uuid, UUID lifetime, long sequence, State state, boolean change, PlayerModeTiming timing) {

    public static final String CHANNEL = "viabedrock:player_mode_v1";
    public static final int MAX_PAYLOAD_BYTES = 512;
    public static final Type<PlayerModeMessage> TYPE = new Type<>(PlayerModeMessage.class) {
        @Override
        public PlayerModeMessage read(final ByteBuf buffer) {
            // The size test runs first, so an oversized buffer is rejected before anything is
            // consumed. The 512-byte cap counts the header too. Both header VarInts are consumed
            // as they are compared, and a mismatch on the first skips reading the second.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player mode message");
            }
            final int entityId = Types.VAR_INT.readPrimitive(buffer);
            final UUID uuid = Types.UUID.read(buffer);
            final UUID lifetime = Types.UUID.read(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int gameType = Types.VAR_INT.readPrimitive(buffer);
            final int levelGameType = Types.VAR_INT.readPrimitive(buffer);
            final int portalDuration = Types.VAR_INT.readPrimitive(buffer);
            // An unsigned byte can claim up to 255 layers, so the count is capped at six before
            // the list is allocated. Six is the same limit State enforces.
            final int layerCount = buffer.readUnsignedByte();
            if (layerCount > 6) {
                throw new IllegalArgumentException("Too many player ability layers");
            }
            final List<Layer> layers = new ArrayList<>(layerCount);
            for (int index = 0; index < layerCount; index++) {
                // Java evaluates constructor arguments left to right, so these reads follow the
                // write order: id byte, declared mask, enabled mask, then walk, fly and vertical
                // speed bits.
                layers.add(new Layer(buffer.readUnsignedByte(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()));
            }
            final boolean change = buffer.readBoolean();
            // A presence boolean precedes the six VarLongs. They are read in the order tick,
            // inputTick, inputFrame, historyStartTick, sourceFrame, followingFrame.
            final PlayerModeTiming timing = buffer.readBoolean()
                ? new PlayerModeTiming(Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer))
                : null;
            // The result is built before the trailing-byte check, so out-of-range values are
            // rejected by the record constructors first. Both failures surface as
            // IllegalArgumentException.
            final PlayerModeMessage result = new PlayerModeMessage(entityId, uuid, lifetime, sequence, new State(gameType, levelGameType, portalDuration, layers), change, timing);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing player mode data");
            }
            return result;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerModeMessage message) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, message.entityId);
            Types.UUID.write(buffer, message.uuid);
            Types.UUID.write(buffer, message.lifetime);
            Types.VAR_LONG.writePrimitive(buffer, message.sequence);
            Types.VAR_INT.writePrimitive(buffer, message.state.gameType);
            Types.VAR_INT.writePrimitive(buffer, message.state.levelGameType);
            Types.VAR_INT.writePrimitive(buffer, message.state.portalDuration);
            buffer.writeByte(message.state.layers.size());
            for (final Layer layer : message.state.layers) {
                buffer.writeByte(layer.id);
                buffer.writeInt(layer.declared);
                buffer.writeInt(layer.enabled);
                buffer.writeInt(layer.walkBits);
                buffer.writeInt(layer.flyBits);
                buffer.writeInt(layer.verticalBits);
            }
            buffer.writeBoolean(message.change);
            // The presence flag must come before the timing fields because read uses it to decide
            // whether six VarLongs follow.
            buffer.writeBoolean(message.timing != null);
            if (message.timing != null) {
                Types.VAR_LONG.writePrimitive(buffer, message.timing.tick());
                Types.VAR_LONG.writePrimitive(buffer, message.timing.inputTick());
                Types.VAR_LONG.writePrimitive(buffer, message.timing.inputFrame());
                Types.VAR_LONG.writePrimitive(buffer, message.timing.historyStartTick());
                Types.VAR_LONG.writePrimitive(buffer, message.timing.sourceFrame());
                Types.VAR_LONG.writePrimitive(buffer, message.timing.followingFrame());
            }
        }
    };

    public PlayerModeMessage {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(state);
        // Timing may accompany only a change message. A message with change false and non-null
        // timing is rejected, while change true without timing is allowed.
        if (sequence < 0 || (!change && timing != null)) {
            throw new IllegalArgumentException("Invalid player mode message");
        }
    }

    public record State(int gameType, int levelGameType, int portalDuration, List<Layer> layers) {

        public State {
            // Sorting by id happens before validation, so duplicate ids end up adjacent and the
            // distinct count catches them. For example, ids [2, 0, 2] sort to [0, 2, 2], which
            // gives two distinct ids against three layers and throws. toList also makes the stored
            // list unmodifiable.
            layers = layers.stream().sorted(Comparator.comparingInt(Layer::id)).toList();
            if (gameType < -1 || gameType > 6
                || levelGameType < -1 || levelGameType > 6
                || portalDuration < 0 || portalDuration > 80 || layers.size() > 6 || layers.stream().map(Layer::id).distinct().count() != layers.size()) {
                throw new IllegalArgumentException("Invalid native player mode state");
            }
        }

        /**
         * Each map entry becomes one layer, and enabled is masked by declared to satisfy Layer's
         * subset rule. For example, declared indices of value 0 and 3 give 9, enabled indices of
         * value 3 and 5 give 40, and the stored enabled mask is 40 & 9 = 8. Speeds are kept as raw
         * float bits, so -0.0 and NaN payloads survive exactly.
         */
        public static State capture(final int gameType, final int levelGameType, final int portalDuration, final PlayerAbilities abilities) {
            final List<Layer> layers = new ArrayList<>();
            abilities.abilityLayers().forEach((id, layer) -> layers.add(new Layer(
                id.getValue(),
                mask(layer.abilitiesSet()),
                mask(layer.abilityValues()) & mask(layer.abilitiesSet()),
                java.lang.Float.floatToRawIntBits(layer.walkSpeed()),
                java.lang.Float.floatToRawIntBits(layer.flySpeed()),
                java.lang.Float.floatToRawIntBits(layer.verticalFlySpeed())
            )));
            return new State(gameType, levelGameType, portalDuration, layers);
        }

        public PlayerAbilities abilities() {
            // The result starts from zero scalars and an empty layer map, so only the layers are
            // restored from this State.
            final PlayerAbilities result = new PlayerAbilities(0, (byte) 0, (byte) 0, new EnumMap<>(SerializedAbilitiesData_SerializedAbilitiesLayer.class));
            for (final Layer layer : this.layers) {
                result.abilityLayers().put(SerializedAbilitiesData_SerializedAbilitiesLayer.getByValue(layer.id), new PlayerAbilities.AbilitiesLayer(
                    values(layer.declared),
                    values(layer.enabled),
                    java.lang.Float.intBitsToFloat(layer.walkBits),
                    java.lang.Float.intBitsToFloat(layer.flyBits),
                    java.lang.Float.intBitsToFloat(layer.verticalBits)
                ));
            }
            return result;
        }

        public int eventMode() {
            // Game type 5 defers to the level's game type
            return this.gameType == 5 ? this.levelGameType : this.gameType;
        }

        /**
         * Modes 0 and 2 give 80, the maximum State allows, and mode 1 gives 0. Any other mode
         * keeps the previous value, so portalDuration(3, 40) returns 40.
         */
        public static int portalDuration(final int eventMode, final int previous) {
            return switch (eventMode) {
                case 0, 2 -> 80;
                case 1 -> 0;
                default -> previous;
            };
        }

        /**
         * Sets bit getValue() for each index except Invalid. Layer accepts only bits 0 to 19, so a
         * set holding an index of value 20 or more makes capture throw.
         */
        private static int mask(final Set<AbilitiesIndex> values) {
            int mask = 0;
            for (final AbilitiesIndex value : values) {
                if (value != AbilitiesIndex.Invalid) {
                    mask |= 1 << value.getValue();
                }
            }
            return mask;
        }

        /**
         * Bits with no matching index are dropped.
         */
        private static EnumSet<AbilitiesIndex> values(final int mask) {
            final EnumSet<AbilitiesIndex> result = EnumSet.noneOf(AbilitiesIndex.class);
            for (final AbilitiesIndex value : AbilitiesIndex.values()) {
                if (value != AbilitiesIndex.Invalid && (mask & (1 << value.getValue())) != 0) {
                    result.add(value);
                }
            }
            return result;
        }
    }

    /**
     * Ids must lie in 0 to 5, declared may use only the low 20 bits, and enabled must be a subset
     * of declared. For example, declared 9 with enabled 10 leaves 10 & ~9 = 2, which throws.
     */
    public record Layer(int id, int declared, int enabled, int walkBits, int flyBits, int verticalBits) {

        public Layer {
            if (id < 0 || id >= 6 || (declared & ~0xFFFFF) != 0 || (enabled & ~declared) != 0) {
                throw new IllegalArgumentException("Invalid native player ability layer");
            }
        }
    }
}
