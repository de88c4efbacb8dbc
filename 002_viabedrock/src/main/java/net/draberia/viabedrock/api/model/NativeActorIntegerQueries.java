/*
 * Maps the fixed query names "skin_id" and "trade_tier" to actor data IDs and turns integer actor
 * metadata into float query values keyed by those names.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;

/** Fixed set of integer queries derived from actor metadata. */
public final class NativeActorIntegerQueries {
    private static final Map<String, ActorDataIds> FIELDS = Map.of(
            "skin_id", ActorDataIds.SKIN_ID,
            "trade_tier", ActorDataIds.TRADE_TIER
    );

    private NativeActorIntegerQueries() {}

    public static Set<String> names() {
        return FIELDS.keySet();
    }

    public static Map<String, Float> values(final Map<ActorDataIds, Integer> metadata) {
        if (metadata == null) return Map.of();
        final Map<String, Float> values = new HashMap<>();
        // Every query name gets a value. An ID absent from the metadata reads as 0, so with no
        // TRADE_TIER entry trade_tier is 0.0.
        FIELDS.forEach((name, id) -> values.put(name, metadata.getOrDefault(id, 0).floatValue()));
        return Map.copyOf(values);
    }
}
