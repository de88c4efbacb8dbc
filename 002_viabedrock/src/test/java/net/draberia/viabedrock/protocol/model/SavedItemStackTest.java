/*
 * Reads a saved item stack compound in its old numeric layout and checks that it becomes the
 * current item. The registry holds only coal and charcoal. The context answers null or false to
 * every block question, so the stack is treated as a plain item. Numeric id 263 with Damage 1 must
 * resolve to charcoal, with the damage consumed by the upgrade and the count kept.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SavedItemStackTest {

    @Test
    void oldNumericIdIsUpgraded() {
        final ItemRegistry registry = new ItemRegistry(new ItemEntry[]{
                new ItemEntry("minecraft:coal", 263, false, ItemVersion.Legacy, null),
                new ItemEntry("minecraft:charcoal", 303, false, ItemVersion.Legacy, null)
        });
        final CompoundTag saved = new CompoundTag();
        // The old layout uses a short id, a short Damage and a byte Count, written here with
        // exactly those tag types.
        saved.putShort("id", (short) 263);
        saved.putShort("Damage", (short) 1);
        saved.putByte("Count", (byte) 5);

        final BedrockItem item = SavedItemStack.read(saved, new SavedItemStack.Context() {
            @Override
            public ItemRegistry registry() {
                return registry;
            }

            @Override
            public ItemStackHeader.Block associatedBlock(final NativeItemDefinitions.Definition<?> item, final short auxiliary) {
                return null;
            }

            @Override
            public ItemStackHeader.Block serializedBlock(final CompoundTag block) {
                return null;
            }

            @Override
            public String blockIdentifier(final ItemStackHeader.Block block) {
                return null;
            }

            @Override
            public boolean isBlockGroup(final String name) {
                return false;
            }
        }, SavedItemStack.Target.ITEM_STACK);

        // Damage 1 is folded into the identifier, so the resulting item carries data 0 and keeps
        // Count 5 as its amount.
        assertEquals("minecraft:charcoal", registry.identifier(item));
        assertEquals(0, item.data());
        assertEquals(5, item.amount());
    }

}
