/*
 * Carries a command origin's type, UUID and request id as one immutable value.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CommandOriginType;

public record CommandOriginData(CommandOriginType type, UUID uuid, String requestId) {
}
