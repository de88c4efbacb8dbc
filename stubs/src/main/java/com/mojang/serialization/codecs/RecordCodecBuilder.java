// Stand-in for the data-fixer library's com.mojang.serialization.codecs.RecordCodecBuilder (decoding only).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/** One field of a record codec; {@link Instance} joins fields into the record's codec. */
public final class RecordCodecBuilder<O, F> {

    private final MapCodec<F> field;

    public RecordCodecBuilder(final MapCodec<F> field) {
        this.field = field;
    }

    public static <O> Codec<O> create(final Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public static final class Instance<O> {

        /**
         * Takes exactly three fields here; the library's Instance.group has overloads for one to
         * sixteen.
         */
        public <F1, F2, F3> P3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> first, final RecordCodecBuilder<O, F2> second,
                                                     final RecordCodecBuilder<O, F3> third) {
            return new P3<>(first.field, second.field, third.field);
        }
    }

    public record P3<O, F1, F2, F3>(MapCodec<F1> first, MapCodec<F2> second, MapCodec<F3> third) {

        public Codec<O> apply(final Instance<O> instance, final Function3<F1, F2, F3, O> constructor) {
            return json -> this.first.readField(json).flatMap(a -> this.second.readField(json).flatMap(b ->
                this.third.readField(json).map(c -> constructor.apply(a, b, c))));
        }
    }
}
