/*
 * Pairs a recipe-book query with a single accepted flag. The encoding is the full
 * NativeCookingQuery bytes followed by one byte, 0 or 1. Read splits off that last byte by
 * position, because the query encoding has no outer length.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * The result of a recipe-book query, carrying whether the query was accepted.
 */
public record NativeCookingQueryResult(NativeCookingQuery query, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_cooking_query_result_v1";
    public static final Type<NativeCookingQueryResult> TYPE = new Type<>(NativeCookingQueryResult.class) {
        @Override
        public NativeCookingQueryResult read(ByteBuf buffer) {
            // The buffer needs at least one query byte plus the flag, and at most the query cap
            // plus one.
            if (buffer.readableBytes() < 2 || buffer.readableBytes() > NativeCookingQuery.MAX_ENCODED_BYTES + 1) {
                throw new IllegalArgumentException("Invalid native cooking query result length");
            }
            // Decoding the query from a slice of all but the last byte makes the query reader's
            // trailing-data check confirm where the query ends.
            final NativeCookingQuery query = NativeCookingQuery.TYPE.read(buffer.readSlice(
                buffer.readableBytes() - 1));
            final int accepted = buffer.readUnsignedByte();
            // Flag bytes above 1 are rejected, so true and false each have exactly one encoding.
            if (accepted > 1) {
                throw new IllegalArgumentException("Invalid native cooking query result flag");
            }
            return new NativeCookingQueryResult(query, accepted == 1);
        }

        @Override
        public void write(ByteBuf buffer, NativeCookingQueryResult result) {
            NativeCookingQuery.TYPE.write(buffer, result.query);
            buffer.writeBoolean(result.accepted);
        }
    };

    public NativeCookingQueryResult {
        Objects.requireNonNull(query);
    }
}
