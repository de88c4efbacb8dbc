package com.viaversion.viafabricplus.bedrock.block;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockCustomBlocksTest {

    @Test
    void serverPackGivesCarrierStatesTheirShapes() {
        final BlockState carrier = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        final BlockState plain = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        final CustomBlockVisual.Box slab = new CustomBlockVisual.Box(0, 0, 0, 1, 0.5, 1);
        final String json = CustomBlockProperties.encode(List.of(new CustomBlockVisual("custom:slab", Block.getId(carrier), "{}", Map.of(), Map.of(),
            List.of(slab), List.of(slab), false, 7, 0, CustomBlockOffset.NONE))).toString();
        final PackResources pack = new PackResources() {
            @Override
            public IoSupplier<InputStream> getRootResource(final String... path) {
                return null;
            }

            @Override
            public IoSupplier<InputStream> getResource(final PackType type, final Identifier id) {
                return id.toString().equals("viabedrock:custom_blocks.json") ? () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)) : null;
            }

            @Override
            public PackLocationInfo location() {
                return new PackLocationInfo("server", PackSource.SERVER);
            }
        };
        final ReloadableResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        resources.registerReloadListener(new BedrockCustomBlocks());
        resources.reload(List.of(pack));

        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current(carrier);
        assertEquals(7, visual.definition().lightEmission());
        assertEquals(List.of(new AABB(0, 0, 0, 1, 0.5, 1)), visual.collision(new BlockPos(10, 64, -3)).toAabbs());
        assertTrue(visual.occlusion().isEmpty());
        assertNull(BedrockCustomBlocks.current(plain));
        BedrockCustomBlocks.clear();
    }
}
