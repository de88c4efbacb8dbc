package net.draberia.viabedrock.api.chunk.blockstate;

/**
 * A block state as its item sees it: the legacy block id and the auxiliary value of the state.
 */
public record BlockItemDescriptor(int legacyId, short auxiliary) {
}
