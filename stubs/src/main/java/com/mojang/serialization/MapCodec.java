// Stand-in for the data-fixer library's com.mojang.serialization.MapCodec: one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {

    private final String name;
    private final Codec<A> element;

    MapCodec(final String name, final Codec<A> element) {
        this.name = name;
        this.element = element;
    }

    /** Reads the field from an object; a missing field or a non-object is an error. */
    public DataResult<A> readField(final JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            return DataResult.error("Not an object: " + json);
        }
        final JsonElement value = json.getAsJsonObject().get(this.name);
        if (value == null) {
            return DataResult.error("No key " + this.name + " in " + json);
        }
        return this.element.read(value);
    }

    public Codec<A> codec() {
        return this::readField;
    }

    /**
     * The getter is ignored in this decode-only stub; the library keeps it for encoding.
     */
    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return new RecordCodecBuilder<>(this);
    }
}
