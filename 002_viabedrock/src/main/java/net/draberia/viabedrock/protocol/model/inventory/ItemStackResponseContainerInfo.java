/*
 * Pairs a container name with the per-slot confirmations returned for it.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.model.FullContainerName;

public record ItemStackResponseContainerInfo(FullContainerName containerName, List<ItemStackResponseSlotInfo> slots) {
}
