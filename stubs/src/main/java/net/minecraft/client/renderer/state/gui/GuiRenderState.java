// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiRenderState.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/** The GUI draws queued this frame, in strata drawn bottom to top. */
public class GuiRenderState {
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>();

    public GuiRenderState() {
        this.reset();
    }

    public void reset() {
        this.strata.clear();
        this.strata.add(new ArrayList<>());
    }

    public void nextStratum() {
        this.strata.add(new ArrayList<>());
    }

    public void addGlyphToCurrentLayer(final GuiElementRenderState element) {
        this.strata.getLast().add(element);
    }

    public List<List<GuiElementRenderState>> strata() {
        return this.strata;
    }
}
