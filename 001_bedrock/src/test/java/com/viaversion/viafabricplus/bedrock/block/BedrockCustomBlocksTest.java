/*
 * Checks that custom block visuals reach the client through a resource reload, both from a
 * ready-made custom_blocks.json and from a block definition compiled into a pack. Each test serves
 * its pack from memory, registers a BedrockCustomBlocks listener on a fresh
 * ReloadableResourceManager and reloads. Only after the reload does it query the static lookups
 * current() and light(). The listener fills a static table, and the second test also loads
 * BedrockProtocol.MAPPINGS, so each test ends with clear() to keep visuals from leaking into later
 * tests.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.nbt.tag.CompoundTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockCompiler;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockCustomBlocksTest {

    @Test
    void serverPackGivesCarrierStatesTheirShapes() {
        // The carrier is the state the encoded visual names through its numeric Block.getId. The
        // plain state has no visual and shows that the lookup is per state, not per block shape.
        final BlockState carrier = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        final BlockState plain = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        // A half-height box from y 0 to 0.5 fills both box lists of the visual, and the collision
        // assertion expects exactly this box back.
        final CustomBlockVisual.Box slab = new CustomBlockVisual.Box(0, 0, 0, 1, 0.5, 1);
        // The 7 here is the light emission that the test reads back from the definition after the
        // reload.
        final String json = CustomBlockProperties.encode(List.of(new CustomBlockVisual("custom:slab", Block.getId(carrier), "{}", Map.of(), Map.of(),
            List.of(slab), List.of(slab), false, 7, 0, CustomBlockOffset.NONE))).toString();
        // The in-memory pack answers only the one resource id the listener reads; every other
        // lookup returns null, which the manager treats as absent.
        final PackResources pack = new PackResources() {
            @Override
            public IoSupplier<InputStream> getRootResource(final String... path) {
                return null;
            }

            @Override
            public IoSupplier<InputStream> getResource(final PackType type, final Identifier id) {
                // Each open returns a new stream over the same bytes, so the resource can be read
                // more than once during the reload.
                return id.toString().equals("viabedrock:custom_blocks.json") ? () -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)) : null;
            }

            @Override
            public PackLocationInfo location() {
                return new PackLocationInfo("server", PackSource.SERVER);
            }
        };
        final ReloadableResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        resources.registerReloadListener(new BedrockCustomBlocks());
        // The reload runs the registered listener over this pack; before this call current() has
        // nothing to return for the carrier.
        resources.reload(List.of(pack));

        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current(carrier);
        assertEquals(7, visual.definition().lightEmission());
        // The position is arbitrary, and the box comes back in block-local coordinates 0 to 1, not
        // offset by 10, 64, -3.
        assertEquals(List.of(new AABB(0, 0, 0, 1, 0.5, 1)), visual.collision(new BlockPos(10, 64, -3)).toAabbs());
        assertTrue(visual.occlusion().isEmpty());
        // A state without a visual gives null, not an empty visual.
        assertNull(BedrockCustomBlocks.current(plain));
        BedrockCustomBlocks.clear();
    }

    @Test
    void materialLightingReachesTheCustomBlockQuads() {
        // The translator compiles a block whose material has ambient occlusion and face dimming on.
        final BlockState carrier = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        final BlockState solid = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        // Maps the Bedrock note_block state with note 0 to the carrier's id; the compiled visual
        // is then reached through the carrier in the light() calls below.
        BedrockProtocol.MAPPINGS.load(null, new CompoundTag(), Map.of(), Map.of(), Map.of(), Map.of(new net.draberia.viabedrock.api.model.BlockState("minecraft:note_block", Map.of("note", "0")), Block.getId(carrier)));
        // The definition is nested as components, then minecraft:material_instances, then
        // materials, then "*", which holds the texture, ambient_occlusion 1.0 and face_dimming
        // true.
        final CompoundTag material = new CompoundTag();
        material.putString("texture", "ruby");
        material.putFloat("ambient_occlusion", 1.0F);
        material.putBoolean("face_dimming", true);
        final CompoundTag materials = new CompoundTag();
        materials.put("*", material);
        final CompoundTag instances = new CompoundTag();
        instances.put("materials", materials);
        final CompoundTag components = new CompoundTag();
        components.put("minecraft:material_instances", instances);
        final CompoundTag definition = new CompoundTag();
        definition.put("components", components);
        final ResourcePackStorage storage = new ResourcePackStorage(List.of());
        // The compiled visuals are stored first, because pack() builds its assets from what the
        // storage holds.
        storage.setCustomBlockVisuals(CustomBlockCompiler.compile(new BlockProperties[]{new BlockProperties("custom:ruby", definition)}).visuals());
        final Content pack = CustomBlockCompiler.pack(storage);
        final ReloadableResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        resources.registerReloadListener(new BedrockCustomBlocks());
        resources.reload(List.of(new PackResources() {
            @Override
            public IoSupplier<InputStream> getRootResource(final String... path) {
                return null;
            }

            @Override
            public IoSupplier<InputStream> getResource(final PackType type, final Identifier id) {
                // A resource id maps to the pack entry assets/<namespace>/<path>; for example,
                // viabedrock:custom_blocks.json is read from assets/viabedrock/custom_blocks.json.
                final byte[] data = pack.get("assets/" + id.getNamespace() + "/" + id.getPath());
                return data == null ? null : () -> new ByteArrayInputStream(data);
            }

            @Override
            public PackLocationInfo location() {
                return new PackLocationInfo("server", PackSource.SERVER);
            }
        }));

        // The block under open sky at 0 64 0, a solid block above its north-east edge.
        final BlockAndTintGetter level = new BlockAndTintGetter() {
            @Override
            public BlockState getBlockState(final BlockPos pos) {
                // Position 1 65 -1 is diagonal to the block, one up, one east and one north, so it
                // sits over the top face's north-east corner only.
                return pos.getX() == 0 && pos.getY() == 64 && pos.getZ() == 0 ? carrier
                    : pos.getX() == 1 && pos.getY() == 65 && pos.getZ() == -1 ? solid : Blocks.AIR.defaultBlockState();
            }

            @Override
            public float getShade(final Direction direction, final boolean shade) {
                // Shade is 1.0 up, 0.5 down and 0.8 to the sides; the bottom-face assertion
                // expects the 0.5.
                return direction == Direction.UP ? 1.0F : direction == Direction.DOWN ? 0.5F : 0.8F;
            }

            @Override
            public int getBrightness(final LightLayer layer, final BlockPos pos) {
                // Sky light is 15 in air and block light is 0 everywhere, so each packed lightmap
                // value is 15 << 20 with no block-light bits.
                return layer == LightLayer.SKY && this.getBlockState(pos).isAir() ? 15 : 0;
            }
        };
        // light() fills these arrays with one entry per quad vertex.
        final float[] brightness = new float[4];
        final int[] lightmap = new int[4];
        // Vertex 1 at (0,1,1) is the south-west corner, far from the solid block; vertex 3 at
        // (1,1,0) is the north-east corner under it.
        final BakedQuad top = new BakedQuad(new Vector3f(0, 1, 0), new Vector3f(0, 1, 1), new Vector3f(1, 1, 1), new Vector3f(1, 1, 0), Direction.UP);
        // light() returns true when it has lit the quad itself, which needs the carrier to resolve
        // to a visual.
        assertTrue(BedrockCustomBlocks.light(level, carrier, new BlockPos(0, 64, 0), top, brightness, lightmap));
        // Full sky light everywhere; the corner under the solid block's edge is occluded.
        assertArrayEquals(new int[]{15 << 20, 15 << 20, 15 << 20, 15 << 20}, lightmap);
        assertEquals(1.0F, brightness[1]);
        // Ambient occlusion from the solid neighbour darkens vertex 3 below the unshaded vertex 1.
        assertTrue(brightness[3] < brightness[1]);
        // A face turned down is dimmed by the level's shade.
        final BakedQuad bottom = new BakedQuad(new Vector3f(0, 0, 1), new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 0, 1), Direction.DOWN);
        BedrockCustomBlocks.light(level, carrier, new BlockPos(0, 64, 0), bottom, brightness, lightmap);
        assertEquals(0.5F, brightness[0]);
        BedrockCustomBlocks.clear();
    }
}
