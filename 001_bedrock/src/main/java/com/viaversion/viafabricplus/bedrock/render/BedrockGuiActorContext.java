/*
 * Holds the state for drawing one Bedrock actor in a GUI portrait: look angles, an optional model
 * matrix, opacity, a private fork of an animation playback with its own clock, cached resources
 * and capped sound and particle cues. scoped() makes a context current on the calling thread while
 * a supplier runs. extracted() calls made inside that scope link each render state to the context
 * in a static weak map, and frame() looks the link up during submission. pose() and camera() clear
 * the selection and cues, so cues collected afterwards belong to that pose. close() removes all of
 * the context's links and drops its cached data.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/// Ephemeral Bedrock GUI actor bridge used during submit-node extraction and submission.
///
/// The active context is held in a [ThreadLocal] on the thread that extracts and submits render nodes. Render states extracted while a
/// context is current are mapped to it by identity until the context is closed.
public final class BedrockGuiActorContext implements AutoCloseable {
    /**
     * Null whenever no scoped() call is running on this thread, which is what extracted() checks.
     */
    private static final ThreadLocal<BedrockGuiActorContext> CURRENT = new ThreadLocal<>();
    /**
     * withInitial makes a thread that never entered picture() read false.
     */
    private static final ThreadLocal<Boolean> PICTURE = ThreadLocal.withInitial(() -> false);
    /**
     * Static and shared by every context, and weakly keyed so that dropped render states disappear
     * without a close().
     */
    private static final Map<EntityRenderState, BedrockGuiActorContext> FRAMES = new WeakHashMap<>();
    private final UUID actor;
    private final UUID lifetime;
    private final Map<String, Object> resources = new HashMap<>();
    /**
     * Compared by reference in resource(): any other object, even an equal one, empties the cache.
     */
    private Object resourceGeneration;
    private final BedrockEmotePlayback.GuiPlayback emote = new BedrockEmotePlayback.GuiPlayback();
    private final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
    private final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
    /**
     * The playback last passed to playback(); the field below holds this context's fork of it, so
     * each portrait advances its own animation time.
     */
    private BedrockActorAnimation.Playback source;
    private BedrockActorAnimation.Playback playback;
    private BedrockPlayerControllers.Selection selection;
    private float pitch, yaw, bodyYaw, headYaw;
    private float opacity = 1;
    private Matrix4f modelTransform;
    /**
     * Reset whenever playback() receives a new source, so seconds() counts from the start of that
     * playback.
     */
    private long started = System.nanoTime();

    public BedrockGuiActorContext(final UUID actor, final UUID lifetime) {
        this.actor = actor;
        this.lifetime = lifetime;
    }

    /// Applies the Bedrock-to-Minecraft GUI pose correction.
    ///
    /// Y and Z are negated to map Bedrock's Y-up coordinates into Minecraft's GUI model space, and depth is divided by `width * guiScale`.
    public static void correctPose(final PoseStack pose, final float width, final int guiScale) {
        // Rejects zero, negative, NaN or infinite widths and scales below 1, which would make the
        // depth divisor zero or non-finite. For example, width 2 and GUI scale 3 give a z factor
        // of -1/6.
        if (width <= 0 || !Float.isFinite(width) || guiScale < 1) {
            throw new IllegalArgumentException("Invalid native GUI actor scale");
        }
        pose.scale(1, -1, -1 / (width * guiScale));
    }

    /// Rejects contexts that collected sound or particle cues, which GUI actors cannot play.
    public void requireSupportedEffects() {
        // Cues are only checked here; pose() and close() empty both lists.
        if (!sounds.isEmpty() || !particles.isEmpty()) {
            throw new IllegalArgumentException("Native GUI actor effects are not yet supported");
        }
    }

    @Override
    public void close() {
        // values().removeIf writes through to the map, so every render state linked to this
        // context loses its link.
        FRAMES.values().removeIf(context -> context == this);
        resources.clear();
        resourceGeneration = null;
        source = null;
        playback = null;
        selection = null;
        modelTransform = null;
        sounds.clear();
        particles.clear();
    }

    /**
     * The actor id is compared with equals() and must be non-null here, while the lifetime may be
     * null on either side.
     */
    public boolean owns(final UUID actor, final UUID lifetime) {
        return this.actor.equals(actor) && Objects.equals(this.lifetime, lifetime);
    }

    public void opacity(final float opacity) {
        // NaN fails isFinite; both 0 and 1 are accepted.
        if (!Float.isFinite(opacity) || opacity < 0 || opacity > 1) {
            throw new IllegalArgumentException("Invalid native portrait opacity");
        }
        this.opacity = opacity;
    }

    /**
     * Scales all four 8-bit channels, alpha included, by opacity. For example, 0xFF804020 at 0.5
     * becomes 0x80402010, because Math.round(127.5) is 128.
     */
    public int compositeColor(final int color) {
        return Math.round((color >>> 24) * opacity) << 24
            | Math.round(((color >>> 16) & 255) * opacity) << 16
            | Math.round(((color >>> 8) & 255) * opacity) << 8
            | Math.round((color & 255) * opacity);
    }

    public static <T> T picture(final Supplier<T> operation) {
        // The outer flag is saved so nested calls restore it; the finally block runs even if the
        // supplier throws, and remove() falls back to the initial false.
        final boolean previous = PICTURE.get();
        try {
            PICTURE.set(true);
            return operation.get();
        } finally {
            if (previous) {
                PICTURE.set(true);
            } else {
                PICTURE.remove();
            }
        }
    }

    public static boolean inPicture() {
        return PICTURE.get();
    }

    public static BedrockGuiActorContext current() {
        return CURRENT.get();
    }

    public static BedrockGuiActorContext frame(final EntityRenderState state) {
        return FRAMES.get(state);
    }

    public <T> T scoped(final Supplier<T> operation) {
        // Restoring the previous context rather than clearing it lets nested scopes unwind in
        // order.
        final BedrockGuiActorContext previous = CURRENT.get();
        try {
            CURRENT.set(this);
            return operation.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public void camera(final float pitch, final float yaw) {
        // Body and head yaw both equal yaw, so the head offset written by extracted() is zero, and
        // the model transform is cleared.
        pose(pitch, yaw, yaw, yaw, null);
    }

    public void pose(
        final float pitch, final float yaw, final float bodyYaw, final float headYaw, final Matrix4fc modelTransform
    ) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.bodyYaw = bodyYaw;
        this.headYaw = headYaw;
        // Copies the matrix so later changes to the caller's matrix do not reach this context.
        this.modelTransform = modelTransform == null ? null : new Matrix4f(modelTransform);
        selection = null;
        sounds.clear();
        particles.clear();
    }

    public void transform(final PoseStack pose) {
        if (modelTransform != null) {
            pose.mulPose(modelTransform);
        }
    }

    /**
     * Links the state first, then overwrites its angles; yRot is the head angle relative to the
     * body, so head 30 and body 10 give 20.
     */
    public static void extracted(final AvatarRenderState state) {
        extracted((EntityRenderState) state);
        final BedrockGuiActorContext current = current();
        if (current != null) {
            state.xRot = current.pitch;
            state.yRot = current.headYaw - current.bodyYaw;
            state.bodyRot = current.bodyYaw;
        }
    }

    public static void extracted(final EntityRenderState state) {
        final BedrockGuiActorContext current = current();
        if (current == null) {
            // Outside any scope, drops whatever link this state had from an earlier extraction.
            FRAMES.remove(state);
        } else {
            FRAMES.put(state, current);
        }
    }

    public BedrockActorAnimation.Playback playback(final BedrockActorAnimation.Playback source) {
        // Compared by reference: the same source each frame keeps the fork and its clock, a
        // different one restarts seconds() at zero, and null gives a null playback.
        if (this.source != source) {
            this.source = source;
            playback = source == null ? null : source.fork();
            started = System.nanoTime();
        }
        return playback;
    }

    public <T> T resource(final Object generation, final String identifier, final Supplier<T> create) {
        // Each identifier is created once per generation; the unchecked cast requires that a
        // caller always asks for the same type under the same identifier.
        if (generation != resourceGeneration) {
            resources.clear();
            resourceGeneration = generation;
        }
        return (T) resources.computeIfAbsent(identifier, key -> create.get());
    }

    public float yaw() {
        return yaw;
    }

    public float seconds() {
        // For example, 1.5e9 elapsed nanoseconds gives 1.5 seconds.
        return (System.nanoTime() - started) / 1_000_000_000F;
    }

    public BedrockEmotePlayback.GuiPlayback emote() {
        return emote;
    }

    public void sound(final BedrockActorAnimation.SoundCue sound) {
        // Cues beyond 128 are dropped without notice.
        if (sounds.size() < 128) {
            sounds.add(sound);
        }
    }

    public void particle(final BedrockActorAnimation.ParticleCue particle) {
        if (particles.size() < 128) {
            particles.add(particle);
        }
    }

    public List<BedrockActorAnimation.SoundCue> sounds() {
        // Returns snapshots, so callers cannot change the internal lists.
        return List.copyOf(sounds);
    }

    public List<BedrockActorAnimation.ParticleCue> particles() {
        return List.copyOf(particles);
    }

    public BedrockPlayerControllers.Selection selection() {
        return selection;
    }

    public void selection(final BedrockPlayerControllers.Selection selection) {
        this.selection = selection;
    }
}
