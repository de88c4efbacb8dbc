package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;

/**
 * Where an inventory action happens: the source type with its container id or flags.
 */
public record InventorySource(InventorySourceType type, int containerId, InventorySourceFlags flags) {
}
