// Stand-in for the game's net.minecraft.client.gui.font.TextRenderable.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4fc;

/** Something drawn as part of a text run: writes its quads and names its texture and pipeline. */
public interface TextRenderable {
    void render(Matrix4fc matrix, VertexConsumer vertices, int packedLight, boolean sheetImage);

    RenderType renderType(Font.DisplayMode displayMode);

    GpuTextureView textureView();

    RenderPipeline guiPipeline();

    float left();

    float top();

    float right();

    float bottom();

    /** A glyph with its style and the area that reacts to the pointer. */
    interface Styled extends TextRenderable {
        Style style();

        default float activeLeft() {
            return this.left();
        }

        default float activeTop() {
            return this.top();
        }

        default float activeRight() {
            return this.right();
        }

        default float activeBottom() {
            return this.bottom();
        }
    }
}
