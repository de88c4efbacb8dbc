package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * One slot change of a legacy inventory transaction.
 */
public record InventoryActionData(InventorySource source, int slot, BedrockItem fromItem, BedrockItem toItem) {
}
