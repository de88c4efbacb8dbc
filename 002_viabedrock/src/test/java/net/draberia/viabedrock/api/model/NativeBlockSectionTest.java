/*
 * Checks that a NativeBlockView fed a reset, a name dictionary, a section sent through the wire
 * type and one update resolves world positions to block names. It also checks that
 * NativeBlockSection rejects data that does not fit its palette.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NativeBlockSectionTest {

    @Test
    void viewReadsSentSectionsAndUpdates() {
        final NativeBlockView view = new NativeBlockView();
        view.accept(new NativeBlockIdentifiers.Reset(0, -64, 384, 0));
        view.accept(new NativeBlockIdentifiers.Dictionary(0, List.of(
            new NativeBlockIdentifiers.Name(5, "minecraft:stone", Map.of(), -1),
            new NativeBlockIdentifiers.Name(9, "minecraft:dirt", Map.of(), -1))));
        // A one-entry palette of 0 needs no data words, and with gives back a section holding id 5
        // at the given index.
        final NativeBlockSection blocks = new NativeBlockSection(new int[]{0}, new long[0]).with(NativeBlockSection.index(1, 2, 3), 5);
        final ByteBuf buffer = Unpooled.buffer();
        NativeBlockIdentifiers.TYPE.write(buffer, new NativeBlockIdentifiers.Section(0, 0, -4, 0, 0, blocks));
        view.accept(NativeBlockIdentifiers.TYPE.read(buffer));
        // A third state widens the packing from one bit to two.
        view.accept(new NativeBlockIdentifiers.Update(0, new BlockPosition(15, -49, 15), 0, 9));

        // World y -62 is 2 above -64, the bottom of the sent section, matching the index(1, 2, 3)
        // entry, while the update at y -49 hits that section's top layer.
        assertEquals("minecraft:stone", view.block(1, -62, 3));
        assertEquals("minecraft:dirt", view.block(15, -49, 15));
        // This position was never set, and the test expects it to read as air even though the
        // dictionary names only ids 5 and 9.
        assertEquals("minecraft:air", view.block(1, -62, 4));
    }

    @Test
    void dataMustMatchThePalette() {
        assertThrows(IllegalArgumentException.class, () -> new NativeBlockSection(new int[]{0, 5}, new long[0]));
        // Two bits per block allow index 3, which a three-entry palette does not have.
        final long[] data = new long[128];
        Arrays.fill(data, -1L);
        // 128 longs hold 4096 two-bit entries, and with every bit set each entry reads as 3.
        assertThrows(IllegalArgumentException.class, () -> new NativeBlockSection(new int[]{0, 5, 9}, data));
    }
}
