/*
 * Reads and writes Bedrock inventory transactions for one connection. The anonymous Type does the
 * wire work and looks up the connection's ItemRewriter item type for every item it reads or
 * writes. Reading accepts legacy slot changes, the action list, and normal, mismatch or item-use
 * payloads. Writing emits the same header and actions, then a payload for item use or for item use
 * on an actor. One Type instance is built per connection and returned by
 * getInventoryTransactionType.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryActionData;
import net.draberia.viabedrock.protocol.model.inventory.InventorySource;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The InventoryTransaction codec of a connection; its items use the connection's item codec.
 */
public final class InventoryTransactionRewriter extends StoredObject {

    /**
     * An inner class instance, so item() can reach the owning connection through user().
     */
    private final Type<BedrockInventoryTransaction> type = new Type<>(BedrockInventoryTransaction.class) {
        /**
         * Only normal, mismatch and item use transactions are read.
         */
        @Override
        public BedrockInventoryTransaction read(final ByteBuf buffer) {
            final int legacyRequestId = BedrockTypes.VAR_INT.read(buffer);
            final List<BedrockInventoryTransaction.LegacySetItemSlot> legacySlots = new ArrayList<>();
            // On reading, a flag says whether legacy slots follow; on writing, the flag is derived
            // from the request id instead.
            if (buffer.readBoolean()) {
                // The count is checked against the remaining bytes before the loop starts.
                for (int i = 0, count = count(buffer); i < count; i++) {
                    legacySlots.add(new BedrockInventoryTransaction.LegacySetItemSlot(buffer.readByte(), BedrockTypes.BYTE_ARRAY.read(buffer)));
                }
            }
            final ComplexInventoryTransaction_Type transactionType = ComplexInventoryTransaction_Type.getByValue(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer));
            final List<InventoryActionData> actions = new ArrayList<>();
            for (int i = 0, count = count(buffer); i < count; i++) {
                final InventorySourceType sourceType = InventorySourceType.getByValue(BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer));
                // An unknown source type aborts the whole read rather than skipping the action.
                if (sourceType == null) throw new IllegalArgumentException("Unknown inventory source type");
                // An absent container id is -1, and absent flags become No_Flag.
                final int containerId = buffer.readBoolean() ? buffer.readByte() : -1;
                final Integer flags = buffer.readBoolean() ? BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer) : null;
                final InventorySource source = new InventorySource(sourceType, containerId, flags == null ? InventorySourceFlags.No_Flag : InventorySourceFlags.getByValue(flags));
                final int slot = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
                // Java evaluates arguments left to right, so the item before the change is read
                // before the item after it.
                actions.add(new InventoryActionData(source, slot, this.item().read(buffer), this.item().read(buffer)));
            }
            final InventoryTransactionData data = switch (transactionType) {
                case NormalTransaction -> new InventoryTransactionData.NormalTransactionData();
                case InventoryMismatch -> new InventoryTransactionData.MismatchTransactionData();
                case ItemUseTransaction -> {
                    final int action = BedrockTypes.VAR_INT.read(buffer);
                    final ItemUseTriggerType trigger = ItemUseTriggerType.getByValue(buffer.readUnsignedByte());
                    final BlockPosition position = BedrockTypes.BLOCK_POSITION.read(buffer);
                    // The face is a signed byte.
                    final int face = buffer.readByte();
                    final int hotbarSlot = BedrockTypes.VAR_INT.read(buffer);
                    // The hand byte is discarded; write always sends 0.
                    buffer.readUnsignedByte(); // Hand
                    // Reads continue in wire order: held item, player position, click position,
                    // block runtime id, then the prediction byte, where only 1 counts as success.
                    final InventoryTransactionData.UseItemTransactionData use = new InventoryTransactionData.UseItemTransactionData(action, trigger, position, face, hotbarSlot,
                            this.item().read(buffer), BedrockTypes.POSITION_3F.read(buffer), BedrockTypes.POSITION_3F.read(buffer),
                            BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer), buffer.readUnsignedByte() == 1);
                    buffer.readUnsignedByte(); // Cooldown state
                    yield use;
                }
                // Any other type, or a null type, throws, so the packet cannot be read.
                case null, default -> throw new IllegalArgumentException("Unsupported inventory transaction type " + transactionType);
            };
            return new BedrockInventoryTransaction(legacyRequestId, legacySlots, actions, transactionType, data);
        }

        /**
         * Legacy id, legacy slots (present when it is not 0), transaction type, then every
         * action's source type, optional container id and flags, slot and the items before and
         * after.
         */
        @Override
        public void write(final ByteBuf buffer, final BedrockInventoryTransaction value) {
            BedrockTypes.VAR_INT.write(buffer, value.legacyRequestId());
            // Legacy slots are written only with a non-zero request id; with id 0 any slots in the
            // value are dropped.
            buffer.writeBoolean(value.legacyRequestId() != 0);
            if (value.legacyRequestId() != 0) {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.legacySlots().size());
                for (final BedrockInventoryTransaction.LegacySetItemSlot slot : value.legacySlots()) {
                    buffer.writeByte(slot.containerId());
                    BedrockTypes.BYTE_ARRAY.write(buffer, slot.slots());
                }
            }
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.transactionType().getValue());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.actions().size());
            for (final InventoryActionData action : value.actions()) {
                final InventorySource source = action.source();
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, source.type().getValue());
                // Only container and Non_Implemented_Feature_TODO sources carry a container id;
                // other sources send the false flag alone.
                final boolean container = source.type() == InventorySourceType.Container_Inventory || source.type() == InventorySourceType.Non_Implemented_Feature_TODO;
                buffer.writeBoolean(container);
                if (container) buffer.writeByte(source.containerId());
                // Flags go out only for World_Interaction sources.
                buffer.writeBoolean(source.type() == InventorySourceType.World_Interaction);
                if (source.type() == InventorySourceType.World_Interaction) BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, source.flags().getValue());
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, action.slot());
                this.item().write(buffer, action.fromItem());
                this.item().write(buffer, action.toItem());
            }
            // Item use: action, trigger, block, face, hotbar slot, the main hand, held item, player
            // and click positions, block runtime id, the client's prediction (1 = success), then
            // the cooldown state (off).
            if (value.transactionData() instanceof final InventoryTransactionData.UseItemTransactionData use) {
                BedrockTypes.VAR_INT.write(buffer, use.actionType());
                buffer.writeByte(use.triggerType().getValue());
                BedrockTypes.BLOCK_POSITION.write(buffer, use.blockPosition());
                buffer.writeByte(use.face());
                BedrockTypes.VAR_INT.write(buffer, use.hotbarSlot());
                buffer.writeByte(0);
                this.item().write(buffer, use.item());
                BedrockTypes.POSITION_3F.write(buffer, use.playerPosition());
                BedrockTypes.POSITION_3F.write(buffer, use.clickPosition());
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, use.blockRuntimeId());
                buffer.writeByte(use.predictedSuccess() ? 1 : 0);
                buffer.writeByte(0);
            }
            // Item use on an actor: its runtime id, action, hotbar slot, held item, player and click
            // positions.
            if (value.transactionData() instanceof final InventoryTransactionData.UseItemOnEntityTransactionData use) {
                // Normal and mismatch transactions add nothing after the actions; this payload
                // starts with the actor's runtime id as an unsigned var long.
                BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(buffer, use.runtimeEntityId());
                BedrockTypes.VAR_INT.write(buffer, use.actionType());
                BedrockTypes.VAR_INT.write(buffer, use.hotbarSlot());
                this.item().write(buffer, use.item());
                BedrockTypes.POSITION_3F.write(buffer, use.playerPosition());
                BedrockTypes.POSITION_3F.write(buffer, use.clickPosition());
            }
        }

        private Type<BedrockItem> item() {
            // Looked up on every call, so an ItemRewriter must be stored on the connection before
            // any transaction is read or written.
            return InventoryTransactionRewriter.this.user().get(ItemRewriter.class).itemType();
        }


        private int count(final ByteBuf buffer) {
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            // Each element takes at least one byte, so a larger count cannot fit; e.g. a count of
            // 1000 with 20 bytes left throws before any element is read.
            if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Bad count " + count);
            return count;
        }
    };

    public InventoryTransactionRewriter(final UserConnection user) {
        super(user);
    }

    /**
     * Returns the same Type instance on every call.
     */
    public Type<BedrockInventoryTransaction> getInventoryTransactionType() {
        return this.type;
    }

}
