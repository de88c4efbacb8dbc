/*
 * Checks how Bedrock collision and selection box components in NBT become CustomBlockVisual boxes
 * measured in block units.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;

import java.util.List;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class NativeBlockCollisionTest {

    @Test
    void collisionBoxesArePixelsClampedToTheBlock() {
        final CompoundTag box = new CompoundTag();
        // Only the max corners are set. The absent minimums come out as 0 in the expected box.
        box.put("maxX", new FloatTag(16F));
        box.put("maxY", new FloatTag(30F));
        box.put("maxZ", new FloatTag(8F));
        final CompoundTag collision = new CompoundTag();
        collision.put("enabled", new ByteTag(true));
        collision.put("boxes", new ListTag<>(List.of(box)));
        final CompoundTag components = new CompoundTag();
        components.put("minecraft:collision_box", collision);
        // Pixels are divided by 16: 16 gives 1 and 8 gives 0.5, while 30 gives 1.875 and is
        // clamped to 1.5.
        assertEquals(List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 1.5, 0.5)), NativeBlockCollision.decode(components));

        // With enabled false, the same boxes decode to an empty list.
        collision.put("enabled", new ByteTag(false));
        assertEquals(List.of(), NativeBlockCollision.decode(components));
    }

    @Test
    void selectionBoxIsMirroredOnX() {
        final CompoundTag selection = new CompoundTag();
        selection.put("enabled", new ByteTag(true));
        selection.put("origin", new ListTag<>(List.of(new FloatTag(-8F), new FloatTag(0F), new FloatTag(-8F))));
        selection.put("size", new ListTag<>(List.of(new FloatTag(4F), new FloatTag(16F), new FloatTag(16F))));
        // Origin is measured from the block centre. x from -8 to -4 pixels becomes 0 to 0.25, then
        // mirrored to 0.75 to 1. y from 0 to 16 becomes 0 to 1, and z from -8 to 8 becomes 0 to 1.
        assertEquals(new CustomBlockVisual.Box(0.75, 0, 0, 1, 1, 1), NativeBlockSelection.decode(selection));

        // Without size, decode returns null.
        selection.remove("size");
        assertNull(NativeBlockSelection.decode(selection));
    }

}
