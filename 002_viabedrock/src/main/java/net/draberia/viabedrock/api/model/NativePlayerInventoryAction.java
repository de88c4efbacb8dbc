/*
 * Represents one inventory command for a menu identified by menu id, opening, generation and
 * revision, plus a request counter. TYPE encodes a fixed layout behind the 1 and 2225 header
 * VarInts, with the kind as one unsigned byte and inventory options present only for PREFERENCES.
 * The compact constructor enforces which fields each kind may use, and channel picks the outgoing
 * channel. belongsTo matches an action against the current NativePlayerInventoryMessage and drops
 * requests that are not newer than the last one handled.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record NativePlayerInventoryAction(int menuId, long opening, long generation, long revision, long request, Kind kind, int target, String query, InventoryOptions options) {

    public static final String CHANNEL = "viabedrock:native_player_input";
    public static final String AUTO_DESTROY_CHANNEL = "viabedrock:native_player_auto_destroy";
    public static final Type<NativePlayerInventoryAction> TYPE = new Type<>(NativePlayerInventoryAction.class) {
        @Override
        public NativePlayerInventoryAction read(final ByteBuf buffer) {
            // Payloads over 65536 bytes are rejected before any field is parsed.
            if (buffer.readableBytes() > 65536 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player inventory input");
            }
            final int menu = Types.VAR_INT.readPrimitive(buffer);
            final long opened = Types.VAR_LONG.readPrimitive(buffer);
            final long controllerGeneration = Types.VAR_LONG.readPrimitive(buffer);
            final long inventoryRevision = Types.VAR_LONG.readPrimitive(buffer);
            final long requested = Types.VAR_LONG.readPrimitive(buffer);
            // The byte indexes Kind.values(), so a value past the last constant fails here rather
            // than with an array index error.
            final int commandKind = buffer.readUnsignedByte();
            if (commandKind >= Kind.values().length) {
                throw new IllegalArgumentException("Unknown player inventory command");
            }
            final int itemTarget = Types.VAR_INT.readPrimitive(buffer);
            final String search = Types.STRING.read(buffer);
            final InventoryOptions inventoryOptions = commandKind == Kind.PREFERENCES.ordinal() ? BedrockTypes.INVENTORY_OPTIONS.read(buffer) : null;
            // Any byte left after the last field, including options sent with a kind other than
            // PREFERENCES, rejects the payload.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing player inventory input");
            }
            return new NativePlayerInventoryAction(menu, opened, controllerGeneration, inventoryRevision, requested, Kind.values()[commandKind], itemTarget, search, inventoryOptions);
        }

        @Override
        public void write(final ByteBuf buffer, final NativePlayerInventoryAction value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            Types.VAR_LONG.writePrimitive(buffer, value.generation);
            Types.VAR_LONG.writePrimitive(buffer, value.revision);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            // Written as a single byte that the read side takes as unsigned, which holds because
            // Kind has six constants.
            buffer.writeByte(value.kind.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.target);
            Types.STRING.write(buffer, value.query);
            if (value.kind == Kind.PREFERENCES) {
                BedrockTypes.INVENTORY_OPTIONS.write(buffer, value.options);
            }
        }
    };

    public NativePlayerInventoryAction {
        // Target must be -1 for PREFERENCES and SEARCH and at least 0 for the other four kinds,
        // and AUTO_DESTROY also needs a target in 36..44. Options appear only with PREFERENCES,
        // and only SEARCH may carry a non-empty query of at most 8192 chars that encodes as UTF-8.
        // Revision and request must be at least 1.
        if (menuId < 0 || menuId > 255 || opening < 0 || generation < 0 || revision <= 0 || request <= 0 || kind == null || query == null || query.length() > 8192 || !StandardCharsets.UTF_8.newEncoder().canEncode(query)
            || target < -1 || (kind == Kind.PREFERENCES) != (options != null) || ((kind == Kind.PRIMARY || kind == Kind.SECONDARY || kind == Kind.BULK || kind == Kind.AUTO_DESTROY) != (target >= 0)) || (kind == Kind.AUTO_DESTROY && (target < 36 || target > 44)) || (kind != Kind.SEARCH && !query.isEmpty())) {
            throw new IllegalArgumentException("Invalid player inventory input");
        }
        // Preference ranges: left tab 0..6, right tab 0..2, inventory and crafting layouts 0..3.
        if (options != null && (options.leftTab() < 0 || options.leftTab() > 6 || options.rightTab() < 0 || options.rightTab() > 2
            || options.inventoryLayout() < 0 || options.inventoryLayout() > 3 || options.craftingLayout() < 0 || options.craftingLayout() > 3)) {
            throw new IllegalArgumentException("Invalid player inventory preferences");
        }
    }

    /**
     * AUTO_DESTROY actions go out on their own channel, and every other kind shares CHANNEL.
     */
    public String channel() {
        return this.kind == Kind.AUTO_DESTROY ? AUTO_DESTROY_CHANNEL : CHANNEL;
    }

    /**
     * All four menu identity fields must match and the request must be strictly greater than
     * lastRequest, so request 5 after lastRequest 5 is rejected.
     */
    public boolean belongsTo(final NativePlayerInventoryMessage message, final long lastRequest) {
        return message != null && this.menuId == message.menuId() && this.opening == message.opening()
            && this.generation == message.generation() && this.revision == message.revision() && this.request > lastRequest;
    }

    /**
     * Ordinals are the wire encoding, so reordering or inserting constants changes the meaning of
     * every payload.
     */
    public enum Kind {
        PREFERENCES,
        SEARCH,
        PRIMARY,
        SECONDARY,
        BULK,
        AUTO_DESTROY
    }
}
