// Stand-in for the data-fixer library's com.mojang.serialization.DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public final class DataResult<R> {

    private final R value;
    private final String error;

    private DataResult(final R value, final String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(final R value) {
        return new DataResult<>(value, null);
    }

    /**
     * An error holds no partial result here, unlike the library's DataResult, which may carry one.
     */
    public static <R> DataResult<R> error(final String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return this.error == null ? Optional.ofNullable(this.value) : Optional.empty();
    }

    public <U> DataResult<U> map(final Function<? super R, ? extends U> mapper) {
        return this.error == null ? success(mapper.apply(this.value)) : error(this.error);
    }

    public <U> DataResult<U> flatMap(final Function<? super R, DataResult<U>> mapper) {
        return this.error == null ? mapper.apply(this.value) : error(this.error);
    }

    public R getOrThrow() {
        if (this.error != null) {
            throw new IllegalStateException(this.error);
        }
        return this.value;
    }
}
