/*
 * Wraps the game's GUI graphics so native UI code can draw in its own coordinate space: the pose
 * is scaled by the viewport's render scale, and the reported GUI size is the viewport's. Scissor,
 * hit-test and entity calls convert coordinates through the viewport, while cursor requests go to
 * the wrapped parent.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Quaternionfc;
import org.joml.Vector3fc;

/**
 * Draws native UI coordinates scaled onto the physical-pixel target.
 */
public final class NativeUiGraphics extends GuiGraphicsExtractor {
    private final NativeUiViewport viewport;
    private final GuiGraphicsExtractor parent;

    public NativeUiGraphics(
        final Minecraft client,
        final GuiRenderState guiRenderState,
        final GuiGraphicsExtractor parent,
        final NativeUiViewport viewport,
        final int mouseX,
        final int mouseY
    ) {
        super(client, guiRenderState, mouseX, mouseY);
        this.viewport = viewport;
        this.parent = parent;
        // Scaling the pose once here makes every later draw through this object use native
        // coordinates.
        pose().scale(viewport.renderScale(), viewport.renderScale());
    }

    @Override
    public int guiWidth() {
        // Falls back to the superclass size while viewport is still unassigned, as it is during
        // the superclass constructor.
        return viewport == null ? super.guiWidth() : viewport.width();
    }

    @Override
    public int guiHeight() {
        return viewport == null ? super.guiHeight() : viewport.height();
    }

    @Override
    public void requestCursor(final CursorType cursor) {
        // Cursor requests are forwarded to the wrapped graphics.
        parent.requestCursor(cursor);
    }

    NativeUiViewport viewport() {
        return viewport;
    }

    @Override
    public void enableScissor(final int left, final int top, final int right, final int bottom) {
        // Edges are turned into a position-and-size rectangle, e.g. left 10 and right 50 become x
        // 10 with width 40, and handed to NativeUiScissor rather than the superclass.
        NativeUiScissor.enable(
            this,
            new NativeUiLayout.Rect(left, top, right - left, bottom - top)
        );
    }

    @Override
    public boolean containsPointInScissor(final int mouseX, final int mouseY) {
        // When the top scissor entry converts to a native clip, the point is scaled and tested
        // against its pixel rectangle; otherwise the superclass test runs on pixel-converted
        // coordinates.
        final NativeUiScissor clip = NativeUiScissor.from(scissorStack.peek());
        if (clip != null) {
            return clip.pixels().containsPoint(
                mouseX * viewport.scale(),
                mouseY * viewport.scale()
            );
        }
        return super.containsPointInScissor(viewport.pixel(mouseX), viewport.pixel(mouseY));
    }

    @Override
    public void entity(
        final EntityRenderState entityRenderState,
        final float scale,
        final Vector3fc translation,
        final Quaternionfc rotation,
        final Quaternionfc overrideCameraRotation,
        final int left,
        final int top,
        final int right,
        final int bottom
    ) {
        // The entity scale is multiplied by the render scale and each bounding edge is mapped
        // through viewport.pixel before drawing.
        super.entity(
            entityRenderState,
            scale * viewport.renderScale(),
            translation,
            rotation,
            overrideCameraRotation,
            viewport.pixel(left),
            viewport.pixel(top),
            viewport.pixel(right),
            viewport.pixel(bottom)
        );
    }
}
