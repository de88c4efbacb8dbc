package net.draberia.viabedrock.protocol.model.inventory;

import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * A slot an item stack request names: container, slot and the net id of the stack expected there.
 */
public record ItemStackRequestSlotInfo(FullContainerName container, byte slot, int netId) {
}
