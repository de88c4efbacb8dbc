/*
 * Builds the resolved head of an item stack from a network id, a definition or a looked-up name;
 * all three paths end in initialize. The caller supplies three functions: one maps an id to a
 * definition, one maps a definition and metadata to an associated block, and one maps a definition
 * and a block's canonical auxiliary to a canonical definition. initialize picks the definition
 * first, then the block, and then swaps in the canonical definition when the block gives one.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.function.BiFunction;
import java.util.function.IntFunction;

/**
 * The resolved head of an item stack: definition, auxiliary data, count and block. A block item
 * takes the canonical definition of its block's auxiliary value, so a legacy name such as
 * "minecraft:wool" with a red wool block becomes "minecraft:red_wool".
 */
public record ItemStackHeader(NativeItemDefinitions.Definition<?> definition, short metadata, int amount, Block block) {

    /**
     * The count is read unsigned. A stack without a runtime block takes the block its definition
     * and metadata give.
     */
    public static ItemStackHeader fromNetwork(final int identifier, final short metadata, final byte amount, final Block runtimeBlock,
                                              final BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                              final IntFunction<NativeItemDefinitions.Definition<?>> definition,
                                              final BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        // Byte.toUnsignedInt turns a byte -1 into 255, so counts run from 0 to 255. A block is
        // associated only when the packet carried no runtime block.
        return initialize(identifier, metadata, Byte.toUnsignedInt(amount), runtimeBlock, runtimeBlock == null, associatedBlock, definition, canonical);
    }

    public static ItemStackHeader fromDefinition(final NativeItemDefinitions.Definition<?> selected, final int metadata, final int amount,
                                                 final BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                                 final IntFunction<NativeItemDefinitions.Definition<?>> definition,
                                                 final BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        // The metadata int is narrowed to short, so 40000 becomes -25536. The stack always starts
        // without a block and associates one. A null definition gives null.
        return selected == null ? null : initialize(selected.id(), (short) metadata, amount, null, true, associatedBlock, definition, canonical);
    }

    /**
     * A name that resolved to nothing gives no header.
     */
    public static ItemStackHeader fromNamed(final NativeItemDefinitions.Lookup<?> lookup, final int amount,
                                            final BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                            final IntFunction<NativeItemDefinitions.Definition<?>> definition,
                                            final BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        // The lookup's auxiliary value serves as the stack metadata.
        return lookup.definition() == null ? null : fromDefinition(lookup.definition(), lookup.auxiliary(), amount, associatedBlock, definition, canonical);
    }

    /**
     * Id 0 is air and gives no header; an unknown id gives a header without a definition. With
     * associate set and no block given, the block comes from the definition and metadata. A block
     * whose canonical auxiliary is null keeps the definition, if canonical allows that.
     */
    public static ItemStackHeader initialize(final int identifier, final short metadata, final int amount, final Block block, final boolean associate,
                                             final BiFunction<NativeItemDefinitions.Definition<?>, Short, Block> associatedBlock,
                                             final IntFunction<NativeItemDefinitions.Definition<?>> definition,
                                             final BiFunction<NativeItemDefinitions.Definition<?>, Short, NativeItemDefinitions.Definition<?>> canonical) {
        // Returning null for id 0 lets callers treat an air stack as empty.
        if (identifier == 0) return null;
        final NativeItemDefinitions.Definition<?> selected = definition.apply(identifier);
        // Without a definition, no block is associated and nothing is made canonical; a given
        // block is kept as it is.
        if (selected == null) return new ItemStackHeader(null, metadata, amount, block);
        // With associate false, a null block stays null and the header has no block.
        final Block resolved = block == null && associate ? associatedBlock.apply(selected, metadata) : block;
        if (resolved == null) return new ItemStackHeader(selected, metadata, amount, null);
        // The block's canonical auxiliary may be null, and what that yields is up to the canonical
        // function; a null result keeps the selected definition.
        final NativeItemDefinitions.Definition<?> result = canonical.apply(selected, resolved.canonicalAuxiliary());
        return new ItemStackHeader(result != null ? result : selected, metadata, amount, resolved);
    }

    /**
     * A block state by runtime id, with the auxiliary value its item uses (null when it has none).
     */
    public record Block(int runtimeId, Short canonicalAuxiliary) {
    }

}
