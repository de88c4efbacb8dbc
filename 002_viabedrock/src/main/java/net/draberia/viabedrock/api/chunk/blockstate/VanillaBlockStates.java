/*
 * Filters the canonical block states sent for a server's block list and keeps them in input order.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.protocol.model.BlockProperties;

public final class VanillaBlockStates {

    private VanillaBlockStates() {
    }

    /**
     * A state is dropped only when its identifier is server-defined and no definition with a
     * non-null legacy id carries that name. Definition names are lowercased before comparison, but
     * state identifiers are compared as they are.
     */
    public static List<BedrockBlockState> forServer(final Collection<BedrockBlockState> canonical, final BlockProperties[] definitions, final Set<String> serverDefined) {
        final Set<String> registered = new HashSet<>();
        for (final BlockProperties definition : definitions) {
            if (definition.legacyId() != null) {
                registered.add(definition.name().toLowerCase(Locale.ROOT));
            }
        }
        final List<BedrockBlockState> states = new ArrayList<>(canonical.size());
        for (final BedrockBlockState state : canonical) {
            if (!serverDefined.contains(state.namespacedIdentifier()) || registered.contains(state.namespacedIdentifier())) {
                states.add(state);
            }
        }
        return states;
    }
}
