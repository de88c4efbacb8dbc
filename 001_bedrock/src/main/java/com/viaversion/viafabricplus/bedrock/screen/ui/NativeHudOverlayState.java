/*
 * Holds one HUD overlay's parsed scene, its animation lifecycle, its elapsed ticks and a cached
 * layout. accept installs, updates or clears the scene from a message; tick advances elapsed time
 * and the animations; active decides whether the overlay is visible. A lifetime of -1 keeps the
 * overlay active for as long as its animations are; any other value counts ticks. With
 * retainExpired, the scene is kept after it expires, so later non-restart messages can update it
 * in place.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeHudMessage;

import org.jspecify.annotations.Nullable;

final class NativeHudOverlayState {
    private final boolean retainExpired;
    private @Nullable NativeUiScene scene;
    private @Nullable NativeUiAnimations animations;
    private @Nullable NativeUiAnimationLifecycle lifecycle;
    private long elapsed;
    private int lifetime;
    private NativeUiLayout.@Nullable Box layout;
    private NativeUiLayout.@Nullable Metrics metrics;
    private int width;
    private int height;
    private long layoutRevision;
    private long imageRevision;

    NativeHudOverlayState() {
        this(false);
    }

    NativeHudOverlayState(final boolean retainExpired) {
        this.retainExpired = retainExpired;
    }

    boolean accept(final NativeHudMessage message) {
        // An empty scene clears the overlay and still counts as handled.
        if (message.scene().isEmpty()) {
            clear();
            return true;
        }
        // A non-restart update to an inactive overlay is ignored unless the overlay retains
        // expired scenes.
        if (!message.restart() && !active() && !retainExpired) return false;
        final NativeUiScene next = NativeUiScene.parse(message.scene(), Set.of());
        // A non-restart update keeps elapsed and swaps the new root into the running lifecycle at
        // the current time, so animations continue; a restart resets elapsed and starts a new
        // lifecycle.
        if (!message.restart() && lifecycle != null) {
            lifecycle.replaceRoot(next.root(), time(0f));
        } else {
            elapsed = 0;
            lifecycle = new NativeUiAnimationLifecycle(next.root());
        }
        scene = next;
        lifetime = message.ticks();
        animations = lifecycle.animations();
        lifecycle.advance(time(0f));
        layout = null;
        // A message that arrives already expired is cleared at once unless retained, but still
        // returns true. For example, ticks 0 gives elapsed 0 < 0, which is false.
        if (!active() && !retainExpired) clear();
        return true;
    }

    boolean active() {
        return scene != null && (lifetime == -1 ? lifecycle.active() : elapsed < lifetime);
    }

    NativeUiScene scene() {
        return scene;
    }

    NativeUiAnimations animations() {
        return animations;
    }

    // Nanoseconds, at 50 ms per tick
    long time(final float delta) {
        // For example, elapsed 3 and delta 0.5 give 3.5 × 5E07 = 175,000,000 ns.
        return (long) ((elapsed + delta) * 5E07);
    }

    NativeUiLayout.Box layout(final NativeUiLayout.Metrics metrics, final int width, final int height, final long imageRevision) {
        // Metrics are compared by identity, so a new renderer forces a fresh layout.
        if (layout == null || this.metrics != metrics || this.width != width || this.height != height
            || layoutRevision != animations.layoutRevision() || this.imageRevision != imageRevision) {
            layout = new NativeUiLayout(metrics, animations).layout(scene.root(), width, height, Map.of());
            this.metrics = metrics;
            this.width = width;
            this.height = height;
            layoutRevision = animations.layoutRevision();
            this.imageRevision = imageRevision;
        }
        return layout;
    }

    void tick() {
        if (scene == null) return;
        elapsed++;
        // Animations advance at whole-tick time here, and draw adds the partial tick.
        lifecycle.advance(time(0f));
        if (!active() && !retainExpired) clear();
    }

    void clear() {
        scene = null;
        animations = null;
        lifecycle = null;
        layout = null;
        metrics = null;
        elapsed = 0;
        lifetime = 0;
    }
}
