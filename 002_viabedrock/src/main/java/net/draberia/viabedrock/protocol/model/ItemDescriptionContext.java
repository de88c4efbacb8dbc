/*
 * Bundles six callbacks that item-description code uses to translate keys, read the base game
 * version, get an item's auxiliary value, rebuild an item from saved NBT, name it and format
 * integers.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;

public record ItemDescriptionContext(
    Function<String, String> translate,
    Supplier<BaseGameVersion> baseGameVersion,
    ToIntFunction<BedrockItem> auxiliary,
    Function<CompoundTag, BedrockItem> savedItem,
    Function<BedrockItem, String> primaryName,
    BiFunction<String, Integer, String> formatInteger
) {

    /**
     * Fails fast with NullPointerException if any callback is missing.
     */
    public ItemDescriptionContext {
        Objects.requireNonNull(translate);
        Objects.requireNonNull(baseGameVersion);
        Objects.requireNonNull(auxiliary);
        Objects.requireNonNull(savedItem);
        Objects.requireNonNull(primaryName);
        Objects.requireNonNull(formatInteger);
    }
}
