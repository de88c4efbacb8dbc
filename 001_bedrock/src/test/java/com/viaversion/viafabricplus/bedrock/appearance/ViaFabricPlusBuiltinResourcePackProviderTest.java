/*
 * Prepares the add-on's built-in resource pack provider and checks that the packs it loads for the
 * current base game version include a vanilla item image and the mob model file.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ViaFabricPlusBuiltinResourcePackProviderTest {

    @Test
    void bundledPacksCarryTheVanillaImages() throws Exception {
        // try-with-resources closes the provider even when an assertion fails.
        try (ViaFabricPlusBuiltinResourcePackProvider provider = new ViaFabricPlusBuiltinResourcePackProvider()) {
            // prepare() is called before load().
            provider.prepare();
            final List<ResourcePack> packs = provider.load(null, BaseGameVersion.CURRENT);
            // Either check passes if any one of the loaded packs holds the file.
            assertTrue(packs.stream().anyMatch(pack -> pack.content().contains("textures/items/placeholder.png")));
            assertTrue(packs.stream().anyMatch(pack -> pack.content().contains("models/mobs.json")));
        }
    }
}
