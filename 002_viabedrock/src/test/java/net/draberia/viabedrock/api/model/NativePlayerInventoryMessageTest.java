/*
 * Checks that a NativePlayerInventoryMessage comes back unchanged after a write and a read through
 * its TYPE codec on a Netty buffer, and that its constructor rejects a message whose crafting
 * previews don't fit its recipe cells. Both tests build the state string with the state helper, so
 * every message here names exactly two cells, ids 0 and 1, and the item and preview maps are keyed
 * by those ids.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.util.GsonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NativePlayerInventoryMessageTest {

    /**
     * Turns each id into a cell whose other fields are fixed, wraps the cells in a
     * PlayerInventoryUi.State and serialises it with the shared Gson; state(0, 1) therefore gives
     * a state listing two cells with ids 0 and 1, which the message constructor then checks its
     * maps against.
     */
    private static String state(final int... cells) {
        final List<PlayerInventoryUi.Cell> list = Arrays.stream(cells)
            .mapToObj(id -> new PlayerInventoryUi.Cell(id, 0, -1, 0, 1, 1, false, false, "", Map.of())).toList();
        return GsonUtil.getGson().toJson(new PlayerInventoryUi.State(false, false, 2, 2, 1, 0, false, "", "", "", List.of(0, 0, 0, 0), list, "", -1));
    }

    @Test
    void clientReadsWhatTheTranslatorWrote() {
        final NativePlayerInventoryMessage message = new NativePlayerInventoryMessage(1, 0, 4L, 9L, 2L, state(0, 1),
            Map.of(0, new StructuredItem(5, 1), 1, new StructuredItem(7, 64)), Map.of(0, new StructuredItem(7, 1)));
        final ByteBuf buffer = Unpooled.buffer();
        NativePlayerInventoryMessage.TYPE.write(buffer, message);
        // The read uses the same buffer the write just filled, so it only passes if write leaves
        // the bytes exactly where read starts and read consumes the whole message.
        final NativePlayerInventoryMessage read = NativePlayerInventoryMessage.TYPE.read(buffer);

        assertEquals(message.snapshot(), read.snapshot());
        assertEquals(message.state(), read.state());
        // The identifiers are sorted before the comparison so that the iteration order of the
        // decoded map does not matter; the amount and the preview are then checked by key.
        assertEquals(List.of(5, 7), read.items().values().stream().map(Item::identifier).sorted().toList());
        assertEquals(64, read.items().get(1).amount());
        assertEquals(7, read.craftingPreview().get(0).identifier());
    }

    @Test
    void everyRecipeCellNeedsExactlyOnePreview() {
        // A single item for cell 0 with an empty preview map is expected to fail in the
        // constructor with IllegalArgumentException, before any bytes are written.
        assertThrows(IllegalArgumentException.class, () -> new NativePlayerInventoryMessage(1, 0, 4L, 9L, 2L, state(0, 1),
            Map.of(0, new StructuredItem(5, 1)), Map.of()));
    }
}
