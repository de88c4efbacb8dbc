/*
 * Checks the NativePlayerInventoryResult codec: a result written by TYPE reads back equal, and the
 * reader refuses a buffer with a byte left over after the message or with a different first byte.
 * The written helper is shared by both tests so that every case starts from real encoder output.
 */
package net.draberia.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NativePlayerInventoryResultTest {

    /**
     * Returns the buffer with its reader index still at zero, so callers can append bytes or
     * overwrite the first byte before reading it.
     */
    private static ByteBuf written(final NativePlayerInventoryResult result) {
        final ByteBuf buffer = Unpooled.buffer();
        NativePlayerInventoryResult.TYPE.write(buffer, result);
        return buffer;
    }

    @Test
    void clientReadsWhatTheTranslatorWrote() {
        // Long.MAX_VALUE in the fourth field checks that the largest long value crosses the codec
        // intact.
        final NativePlayerInventoryResult result = new NativePlayerInventoryResult(3L, 7L, 12L, Long.MAX_VALUE, true);
        assertEquals(result, NativePlayerInventoryResult.TYPE.read(written(result)));
    }

    @Test
    void trailingBytesAndOtherVersionsAreRejected() {
        final ByteBuf trailing = written(new NativePlayerInventoryResult(1L, 1L, 1L, 1L, false)).writeByte(0);
        assertThrows(IllegalArgumentException.class, () -> NativePlayerInventoryResult.TYPE.read(trailing));
        // Overwriting byte 0 with 2 assumes the version is the first byte written; the reader must
        // reject the whole message on it.
        final ByteBuf version = written(new NativePlayerInventoryResult(1L, 1L, 1L, 1L, false)).setByte(0, 2);
        assertThrows(IllegalArgumentException.class, () -> NativePlayerInventoryResult.TYPE.read(version));
    }
}
