package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;

/**
 * One item stack request: its id, actions, filter strings and their text origin.
 */
public record ItemStackRequestInfo(int requestId, List<ItemStackRequestAction> actions, List<String> filterStrings, TextProcessingEventOrigin origin) {
}
