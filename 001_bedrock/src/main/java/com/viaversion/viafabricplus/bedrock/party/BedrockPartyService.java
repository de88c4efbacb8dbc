/*
 * Keeps one client-wide party id and adds it as the "PartyId" login claim when set. A null or
 * blank id clears it, which leaves the claim out; the volatile field is read once per append.
 */
package com.viaversion.viafabricplus.bedrock.party;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;

/**
 * The party the player is in. Its id goes with the login so the server can keep the party
 * together.
 */
public final class BedrockPartyService {
    private static volatile String partyId;

    private BedrockPartyService() {
    }

    public static void join(final String id) {
        partyId = id == null || id.isBlank() ? null : id;
    }

    public static void appendLoginClaims(final UserConnection user, final Map<String, Object> claims) {
        final String id = partyId;
        if (id != null) {
            claims.put("PartyId", id);
        }
    }
}
