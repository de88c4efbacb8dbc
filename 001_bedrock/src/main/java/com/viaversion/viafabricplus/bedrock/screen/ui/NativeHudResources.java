/*
 * Hooks into the resource reload cycle so that BedrockHudOverlays.resourcesReloaded runs in the
 * apply step of every reload.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Drops the HUD overlays' images and cached text after a resource reload, so the next frame draws
 * with the new packs.
 */
public final class NativeHudResources extends SimplePreparableReloadListener<Void> {
    @Override
    protected Void prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        // Nothing is loaded in the prepare step, so apply gets a null result.
        return null;
    }

    @Override
    protected void apply(final Void prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        BedrockHudOverlays.resourcesReloaded();
    }
}
