// Stand-in for the game's net.minecraft.client.renderer.block.ModelBlockRenderer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Draws block models into the section buffers; the stand-in draws nothing. */
public class ModelBlockRenderer {

    /** Puts one quad's vertices with the brightness and light the storage holds for them. */
    private void putQuadData(final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final VertexConsumer buffer,
                             final PoseStack.Pose pose, final BakedQuad quad, final CommonRenderStorage storage, final int overlay) {
    }

    /** The brightness and packed light of the four vertices of the quad being put. */
    public static class CommonRenderStorage {
        public final float[] brightness = new float[4];
        public final int[] lightmap = new int[4];
    }
}
