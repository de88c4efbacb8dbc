/*
 * Carries the active packs' translation function to item naming, and refuses a null function at
 * construction.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Objects;
import java.util.function.Function;

/**
 * What naming an item needs from its connection: the translation of the active packs.
 */
public record ItemNameContext(Function<String, String> translate) {

    public ItemNameContext {
        Objects.requireNonNull(translate);
    }

}
