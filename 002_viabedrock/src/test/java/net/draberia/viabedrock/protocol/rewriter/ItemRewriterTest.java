/*
 * Round-trips one Bedrock network item through ItemRewriter and checks the Java item that comes
 * out. Enchantment and Java item mappings are loaded into the static BedrockProtocol.MAPPINGS
 * before the rewriter is built. The item is then written with the rewriter's item type, read back
 * and converted with javaItem. The test checks the Java id, the name, the lore, the enchantment
 * and the custom data. Because MAPPINGS is shared static state, these loads affect any other code
 * that reads it.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemRewriterTest {

    @Test
    void networkItemBecomesJavaItemWithNameLoreAndEnchantments() {
        final CompoundTag enchantments = new CompoundTag();
        enchantments.put("minecraft:protection", new CompoundTag());
        enchantments.put("minecraft:sharpness", new CompoundTag());
        final CompoundTag registries = new CompoundTag();
        registries.put("minecraft:enchantment", enchantments);
        // The Java enchantment registry lists protection and then sharpness, so sharpness gets
        // Java index 1. Bedrock WeaponDamage maps to sharpness.
        BedrockProtocol.MAPPINGS.load(null, registries, Map.of(), Map.of(Enchant_Type.WeaponDamage, "minecraft:sharpness"), Map.of(), Map.of());
        // Java id 901 for the diamond sword and 950 for the fallback item.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:diamond_sword", 901, ItemRewriter.JAVA_FALLBACK_ITEM, 950));
        final UserConnection user = new UserConnection(null);
        user.put(new ResourcePackStorage(List.of(), List.of()));
        // Bedrock runtime id 316 is bound to minecraft:diamond_sword.
        final ItemRewriter items = new ItemRewriter(user, new ItemEntry[]{new ItemEntry("minecraft:diamond_sword", 316, false, ItemVersion.Legacy, null)});

        // Builds the network item from runtime id 316. The resolver lambda always returns null.
        final BedrockItem sword = items.getItemRegistry().createNetworkItem(316, (short) 0, (byte) 1, null, (definition, auxiliary) -> null);
        final CompoundTag sharpness = new CompoundTag();
        // A legacy ench entry with id 9 and level 3. The assertion below expects it as Java index
        // 1, level 3.
        sharpness.putShort("id", (short) 9);
        sharpness.putShort("lvl", (short) 3);
        final CompoundTag display = new CompoundTag();
        display.putString("Name", "Blade");
        display.put("Lore", new ListTag<>(List.of(new StringTag("Sharp"))));
        final CompoundTag tag = new CompoundTag();
        tag.put("ench", new ListTag<>(List.of(sharpness)));
        tag.put("display", display);
        sword.setTag(tag);
        final ByteBuf wire = Unpooled.buffer();
        // Writing and reading back through the same type makes the test cover the wire encoding,
        // not only the in-memory conversion.
        items.itemType().write(wire, sword);
        final Item java = items.javaItem(items.itemType().read(wire));

        assertEquals(901, java.identifier());
        assertEquals(TextUtil.stringToNbt("Blade"), java.dataContainer().get(StructuredDataKey.CUSTOM_NAME));
        assertEquals(1, java.dataContainer().get(StructuredDataKey.LORE).length);
        // Map.of(1, 3) traces back to index 1 from the registry order above and level 3 from lvl.
        assertEquals(Map.of(1, 3), java.dataContainer().get(StructuredDataKey.ENCHANTMENTS1_21_5).enchantments());
        // The Bedrock identifier survives in the custom data under BEDROCK_IDENTIFIER_TAG.
        assertEquals("minecraft:diamond_sword", java.dataContainer().get(StructuredDataKey.CUSTOM_DATA).getString(ItemDataRewriter.BEDROCK_IDENTIFIER_TAG));
    }

}
