/*
 * Holds one InventoryTransaction packet: the legacy request id and slot lists, the legacy actions,
 * and the complex transaction type with its data.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;

/**
 * An InventoryTransaction packet body. Legacy slot changes are sent only with a non-zero legacy
 * request id.
 */
public record BedrockInventoryTransaction(int legacyRequestId, List<LegacySetItemSlot> legacySlots, List<InventoryActionData> actions,
                                          ComplexInventoryTransaction_Type transactionType, InventoryTransactionData transactionData) {

    /**
     * The slot indexes of one container, kept as raw bytes.
     */
    public record LegacySetItemSlot(byte containerId, byte[] slots) {
    }

}
