package net.draberia.viabedrock.protocol.model.inventory;

/**
 * The type-specific part of an inventory transaction. Normal and mismatch transactions carry
 * nothing.
 */
public sealed interface InventoryTransactionData {

    record NormalTransactionData() implements InventoryTransactionData {
    }

    record MismatchTransactionData() implements InventoryTransactionData {
    }

}
