package net.draberia.viabedrock.protocol.model;

/**
 * Inventory screen options, as in SetPlayerInventoryOptions.
 */
public record InventoryOptions(int leftTab, int rightTab, boolean filtering, int inventoryLayout, int craftingLayout) {
}
