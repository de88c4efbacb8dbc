package net.draberia.viabedrock.protocol.model;

import java.util.UUID;

/**
 * The Emote packet body: actor runtime id, emote id, length in ticks, xuid, platform id and flags.
 */
public record EmoteData(long runtimeEntityId, UUID emoteId, long emoteTicks, String xuid, String platformId, int flags) {
}
