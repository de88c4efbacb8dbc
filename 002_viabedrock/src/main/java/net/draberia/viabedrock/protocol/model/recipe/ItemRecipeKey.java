/*
 * Identifies a recipe item by id and auxiliary value, with a compact hash for lookups and a looser
 * match that allows wildcards and equal block states.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.Objects;
import java.util.function.IntFunction;

/**
 * An item id (low 16 bits) with its auxiliary value, as recipes compare items.
 */
public record ItemRecipeKey(int id, short auxiliary) {

    /**
     * Keys of the same id and auxiliary value share a hash; no key hashes to 0.
     */
    public int descriptorHash() {
        // Example: id 5 with auxiliary 3 gives 0x80050003; the forced top bit keeps even id 0 with
        // auxiliary 0 away from 0.
        return (this.id & 0xFFFF) << 16 | this.auxiliary & 0xFFFF | 1 << 31;
    }

    /**
     * Matches a required key of the same id when the auxiliary values are equal, the required one
     * is the wildcard 32767, or both give the same non-null block state.
     */
    public boolean matches(final ItemRecipeKey required, final IntFunction<?> blockState) {
        if ((this.id & 0xFFFF) != (required.id & 0xFFFF)) return false;
        if (this.auxiliary == required.auxiliary || required.auxiliary == Short.MAX_VALUE) return true;
        final Object state = blockState.apply(this.auxiliary);
        return state != null && Objects.equals(state, blockState.apply(required.auxiliary));
    }

}
