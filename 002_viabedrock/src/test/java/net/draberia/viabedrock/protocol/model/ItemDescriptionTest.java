/*
 * Builds a one-entry item registry and gives a diamond sword an NBT tag with one sharpness entry
 * and a display name. It then checks two text renderings: the registry's secondary description and
 * the native equipment hover text. Both translators return each key unchanged, so the expected
 * strings hold raw translation keys between formatting codes.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemDescriptionTest {

    @Test
    void enchantedSwordDescribesItsEnchantmentsAndDamage() {
        final ItemRegistry registry = new ItemRegistry(new ItemEntry[]{new ItemEntry("minecraft:diamond_sword", 316, false, ItemVersion.Legacy, null)});
        // The lambda answers null for every definition and auxiliary value, so the sword is
        // created with no block attached.
        final BedrockItem sword = registry.createNamedItem("minecraft:diamond_sword", 0, 1, (definition, auxiliary) -> null);
        final CompoundTag sharpness = new CompoundTag();
        sharpness.putShort("id", (short) 9);
        sharpness.putShort("lvl", (short) 3);
        final CompoundTag display = new CompoundTag();
        display.putString("Name", "Blade");
        final CompoundTag tag = new CompoundTag();
        tag.put("ench", new ListTag<>(List.of(sharpness)));
        tag.put("display", display);
        sword.setTag(tag);
        // The first lambda returns keys as they are, which is why the text shows
        // enchantment.damage.all and enchantment.level.3 instead of words.
        final ItemDescriptionContext context = new ItemDescriptionContext(key -> key, () -> BaseGameVersion.CURRENT, BedrockItem::data,
                saved -> BedrockItem.empty(), item -> "", (key, value) -> key);

        // The secondary description holds only the enchantment line. The hover text adds the
        // italic name line first and an attack damage line last, built from the sword's identifier
        // and the same tag.
        assertEquals("§r§9enchantment.damage.all enchantment.level.3§r\n", registry.secondaryDescription(sword, false, context));
        assertEquals("§o§bBlade§r\n§r§9enchantment.damage.all enchantment.level.3§r\n§9+10 attribute.name.generic.attackDamage§r",
                NativeEquipmentHoverText.describe(false, registry.identifier(sword), tag, key -> key));
    }

}
