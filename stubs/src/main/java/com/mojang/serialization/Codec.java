// Stand-in for the data-fixer library's com.mojang.serialization.Codec (decoding only, over JSON).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

@FunctionalInterface
public interface Codec<A> {

    /** Reads a value from its JSON form. */
    DataResult<A> read(JsonElement json);

    default <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
        return this.read(ops.toJson(input));
    }

    default MapCodec<A> fieldOf(final String name) {
        return new MapCodec<>(name, this);
    }

    static Codec<Integer> intRange(final int min, final int max) {
        return json -> {
            if (!(json instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
                return DataResult.error("Not a number: " + json);
            }
            final double number = primitive.getAsDouble();
            // Rejects a fraction such as 2.5; the library's intRange truncates it to 2 through
            // Number.intValue.
            if (number != Math.rint(number) || number < min || number > max) {
                return DataResult.error("Value " + primitive + " outside of range [" + min + ":" + max + "]");
            }
            return DataResult.success((int) number);
        };
    }
}
