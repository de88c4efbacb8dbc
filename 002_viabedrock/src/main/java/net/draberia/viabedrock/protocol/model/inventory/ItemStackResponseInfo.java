package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;

/**
 * The server's answer to one request: its result and, on success, the changed containers.
 */
public record ItemStackResponseInfo(ItemStackNetResult result, int requestId, List<ItemStackResponseContainerInfo> containers) {
}
