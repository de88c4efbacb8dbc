// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;

/**
 * Collects one frame's GUI drawing. The stand-in draws nothing; it keeps the pose and scissor
 * state that callers read back.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final ScissorStack scissorStack = new ScissorStack();
    private final int mouseX;
    private final int mouseY;
    private CursorType cursor;

    public GuiGraphicsExtractor(final Minecraft minecraft, final GuiRenderState guiRenderState, final int mouseX, final int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public int guiWidth() {
        return this.minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return this.minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    public void nextStratum() {
        this.guiRenderState.nextStratum();
    }

    public void requestCursor(final CursorType cursor) {
        this.cursor = cursor;
    }

    public void enableScissor(final int left, final int top, final int right, final int bottom) {
        // The rectangle is pushed as given, unlike the game, which first maps it through the
        // current pose.
        this.scissorStack.push(new ScreenRectangle(left, top, right - left, bottom - top));
    }

    public void disableScissor() {
        this.scissorStack.pop();
    }

    public boolean containsPointInScissor(final int x, final int y) {
        final ScreenRectangle rectangle = this.scissorStack.peek();
        return rectangle == null || rectangle.containsPoint(x, y);
    }

    public void fill(final int left, final int top, final int right, final int bottom, final int color) {
    }

    public void text(final Font font, final String text, final int x, final int y, final int color, final boolean shadow) {
    }

    public void text(final Font font, final String text, final int x, final int y, final int color) {
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color, final boolean shadow) {
    }

    public void text(final Font font, final Component text, final int x, final int y, final int color) {
    }

    public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color, final boolean shadow) {
    }

    public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color) {
    }

    public void centeredText(final Font font, final Component text, final int x, final int y, final int color) {
    }

    public void textWithWordWrap(final Font font, final Component text, final int x, final int y, final int width, final int color, final boolean shadow) {
    }

    public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v,
                     final int width, final int height, final int regionWidth, final int regionHeight, final int textureWidth, final int textureHeight) {
    }

    public void innerBlit(final RenderPipeline pipeline, final Identifier texture, final int x0, final int x1, final int y0, final int y1,
                          final float u0, final float u1, final float v0, final float v1, final int color) {
    }

    public void item(final ItemStack stack, final int x, final int y) {
    }

    public void itemDecorations(final Font font, final ItemStack stack, final int x, final int y, final String count) {
    }

    public void setTooltipForNextFrame(final Font font, final List<FormattedCharSequence> lines, final int x, final int y) {
    }

    public void setTooltipForNextFrame(final Font font, final ItemStack stack, final int x, final int y) {
    }

    public void entity(final EntityRenderState state, final float scale, final Vector3fc translation, final Quaternionfc rotation,
                       final Quaternionfc overrideCameraRotation, final int left, final int top, final int right, final int bottom) {
    }

    /** The nested scissor rectangles; the innermost is on top. */
    public static class ScissorStack {
        public final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle push(final ScreenRectangle rectangle) {
            final ScreenRectangle top = this.stack.peekLast();
            final ScreenRectangle clipped = top == null ? rectangle : rectangle.intersection(top);
            final ScreenRectangle pushed = clipped == null ? new ScreenRectangle(0, 0, 0, 0) : clipped;
            this.stack.addLast(pushed);
            return pushed;
        }

        public ScreenRectangle pop() {
            // An empty stack gives null here, unlike the game's scissor stack, which throws on
            // underflow.
            return this.stack.pollLast();
        }

        public ScreenRectangle peek() {
            return this.stack.peekLast();
        }
    }
}
