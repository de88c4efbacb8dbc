/*
 * Checks that ItemRegistry.lookup maps an old identifier and data value to a current item through
 * the alias table. The registry holds only four entries. A legacy name whose aliased target is not
 * registered yields a null definition instead of an exception.
 */
package net.draberia.viabedrock.protocol.model;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ItemRegistryTest {

    @Test
    void legacyNamesResolveThroughTheAliasTable() {
        final ItemRegistry registry = new ItemRegistry(new ItemEntry[]{
                new ItemEntry("minecraft:white_wool", 35, false, ItemVersion.Legacy, null),
                new ItemEntry("minecraft:red_wool", -556, false, ItemVersion.Legacy, null),
                new ItemEntry("minecraft:turtle_scute", 600, false, ItemVersion.Legacy, null),
                new ItemEntry("minecraft:charcoal", 303, false, ItemVersion.Legacy, null)
        });

        // The data value picks the wool color, so wool with 14 resolves to red_wool and not to
        // white_wool.
        assertEquals("minecraft:red_wool", registry.lookup("minecraft:wool", 14).definition().identifier());
        // Renamed items resolve too: scute with data 0 becomes turtle_scute, and coal with data 1
        // becomes charcoal.
        assertEquals("minecraft:turtle_scute", registry.lookup("minecraft:scute", 0).definition().identifier());
        assertEquals("minecraft:charcoal", registry.lookup("minecraft:coal", 1).definition().identifier());
        // Light blue wool is not registered by this server.
        assertNull(registry.lookup("minecraft:wool", 3).definition());
    }

}
