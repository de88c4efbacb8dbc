/*
 * Pairs an item definition with the auxiliary value recipes compare, and reduces the pair to an
 * ItemRecipeKey.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.function.IntFunction;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;

/**
 * An item as a recipe sees it: its definition and the auxiliary value that tells its variants
 * apart.
 */
public record ItemRecipeDescriptor(NativeItemDefinitions.Definition<?> definition, short metadata) {

    /**
     * A block item's auxiliary value is its block's canonical one. An id the lookup does not know
     * gives null.
     */
    public static ItemRecipeDescriptor fromDefinition(final int id, final short data, final BlockItemDescriptor block, final IntFunction<NativeItemDefinitions.Definition<?>> definitions) {
        final NativeItemDefinitions.Definition<?> definition = definitions.apply(id);
        return definition == null ? null : new ItemRecipeDescriptor(definition, block != null ? block.auxiliary() : data);
    }

    public ItemRecipeKey key() {
        // Only the low 16 bits of the definition id go into the key, so ids that differ only above
        // bit 15 give equal keys; for example 0x10005 and 5 both become 5.
        return new ItemRecipeKey(this.definition.id() & 0xFFFF, this.metadata);
    }

}
