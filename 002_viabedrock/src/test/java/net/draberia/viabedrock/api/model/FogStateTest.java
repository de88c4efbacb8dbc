/*
 * Checks that a fog state with a layer list, a keyed layer and a separate distance entry comes
 * back equal after FogState.TYPE writes it into a buffer and reads it out again.
 */
package net.draberia.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FogStateTest {

    @Test
    void survivesTheWire() {
        final FogState.Layer layer = new FogState.Layer("minecraft:fog_hell", Map.of("air", new FogState.Distance(0.1F, 0.9F, 0x330808, true)));
        final FogState state = new FogState(List.of(layer), Map.of("nether_wastes", layer), Map.of("water", new FogState.Distance(0F, 60F, 0x44AFF5, false)));
        final ByteBuf buffer = Unpooled.buffer();
        FogState.TYPE.write(buffer, state);

        // The read starts at the buffer's reader index 0, so it consumes exactly what write
        // produced, and the check relies on FogState equality.
        assertEquals(state, FogState.TYPE.read(buffer));
    }

}
