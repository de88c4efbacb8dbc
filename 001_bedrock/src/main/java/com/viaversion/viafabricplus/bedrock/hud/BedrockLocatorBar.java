/*
 * Keeps the latest Bedrock locator-bar snapshot and draws it as a bar near the bottom of the
 * screen, with one icon per waypoint. Snapshots reach accept on any thread and are applied on the
 * client thread, but only while their connection is still the client's current one. Each frame,
 * icons resolves every waypoint's world position and runs it through the shared motion state with
 * the time since the last frame. It then sorts the icons far to near and asks LocatorBarProjection
 * where on the bar each belongs. The session, image cache, motion state and frame clock are
 * static, and clear resets all of them.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.joml.Vector3fc;

public final class BedrockLocatorBar {
    private static final LocatorBarSession SESSION = new LocatorBarSession();
    private static final LocatorBarImages IMAGES = new LocatorBarImages();
    private static final LocatorBarMotion MOTION = new LocatorBarMotion();
    private static final int WIDTH = 182;
    private static final int HEIGHT = 5;
    /**
     * Origin of the arrow bob cycle, fixed when the class loads.
     */
    private static final long ANIMATION_START = Util.getNanos();
    /**
     * Time of the last icons frame in nanoseconds; zero means none yet, so the first frame after
     * clear advances motion by zero seconds.
     */
    private static long previousFrame;
    private BedrockLocatorBar() {
    }

    public static void accept(final Connection connection, final LocatorBarSnapshot snapshot) {
        // The generation is read on the calling thread, before the task is queued, and handed to
        // the session along with the snapshot.
        final long generation = SESSION.generation();
        Minecraft.getInstance().execute(() -> {
            final ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // A snapshot from a connection that has closed or been replaced by another one is
            // dropped here.
            if (connection.isConnected() && listener != null && listener.getConnection() == connection) {
                SESSION.accept(generation, snapshot);
                // Motion state is given the current waypoint ids, keeping it in step with the
                // snapshot.
                MOTION.retain(snapshot.waypoints().keySet());
            }
        });
    }

    public static boolean active() {
        return SESSION.snapshot() != null;
    }

    public static boolean hasWaypoints(final boolean javaWaypoints) {
        // Once a snapshot exists it alone decides the answer, even when it has no waypoints; the
        // caller's Java flag only counts while there is no snapshot.
        return active() ? !SESSION.snapshot().waypoints().isEmpty() : javaWaypoints;
    }

    public static void background(final GuiGraphicsExtractor graphics) {
        // Centres the bar horizontally with its top 30 pixels above the screen bottom; on a
        // 427-pixel-wide screen its left edge is 213.5 - 91 = 122.5.
        IMAGES.background(graphics, graphics.guiWidth() / 2.0F - WIDTH / 2.0F, graphics.guiHeight() - 30, WIDTH, HEIGHT);
    }

    public static void icons(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        final LocatorBarSnapshot snapshot = SESSION.snapshot();
        final Minecraft minecraft = Minecraft.getInstance();
        if (snapshot == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        final Camera camera = minecraft.gameRenderer.mainCamera();
        if (!camera.isInitialized()) {
            return;
        }
        final Vec3 observer = minecraft.player.getEyePosition(delta.getGameTimeDeltaPartialTick(!minecraft.player.isRemoved()));
        final long now = Util.getNanos();
        // Seconds since the last frame; for example, 16,666,667 ns gives about 0.0167.
        final float elapsed = previousFrame == 0L ? 0.0F : (now - previousFrame) / 1_000_000_000F;
        previousFrame = now;
        // The arrow bobs on a 0.7-second cycle: 1.5 pixels out for the last 0.25 s of each cycle
        // and 0.5 otherwise. At 1.2 s the phase is 0.5, above 0.45, so the offset is 1.5.
        final float arrowOffset = (now - ANIMATION_START) / 1_000_000_000F % 0.7F > 0.45F ? 1.5F : 0.5F;
        final ArrayList<Icon> icons = new ArrayList<>();
        for (final Map.Entry<UUID, LocatorBarWaypoint> entry : snapshot.waypoints().entrySet()) {
            final Vec3 target = position(entry.getValue(), delta);
            // A null from the motion state leaves the waypoint out of this frame; the sort key is
            // the distance to the raw target, not the smoothed position.
            final Vec3 position = MOTION.advance(entry.getKey(), target, observer, elapsed);
            if (position != null) {
                icons.add(new Icon(entry.getValue(), position, target.distanceToSqr(observer)));
            }
        }
        // Draw far icons underneath nearer ones.
        icons.sort(Comparator.comparingDouble(Icon::distanceSquared).reversed());
        for (final Icon icon : icons) {
            final LocatorBarWaypoint waypoint = icon.waypoint();
            // Hidden, untextured or non-finite-sized waypoints are skipped only after their motion
            // was advanced above, so their smoothing keeps running.
            if (!waypoint.visible() || waypoint.texture().isEmpty()
                    || !Float.isFinite(waypoint.size().width()) || !Float.isFinite(waypoint.size().height())) {
                continue;
            }
            final Vec3 target = icon.position();
            final float width = LocatorBarProjection.iconExtent(waypoint.size().width());
            final float height = LocatorBarProjection.iconExtent(waypoint.size().height());
            if (!Float.isFinite(width) || !Float.isFinite(height)) {
                continue;
            }
            final Vector3fc forward = camera.forwardVector();
            // The smoothed position is passed relative to the eye, together with only the
            // horizontal parts of the camera's forward vector and its pitch.
            final LocatorBarProjection.Placement projection = LocatorBarProjection.project(
                    target.x - observer.x, target.y - observer.y, target.z - observer.z,
                    forward.x(), forward.z(), camera.xRot(), WIDTH, HEIGHT, width, camera.getFov());
            if (projection == null) {
                continue;
            }
            // Icons are centred 27.5 pixels above the bottom of the screen.
            final float x = graphics.guiWidth() / 2.0F + projection.offset();
            final float y = graphics.guiHeight() - 27.5F;
            LocatorBarImages.Image image = IMAGES.image(waypoint.texture());
            if (image == null) {
                continue;
            }
            image.draw(graphics, x - width / 2.0F, y - height / 2.0F, width, height, waypoint.color());
            if (projection.arrow() != 0) {
                image = IMAGES.image(projection.arrow() > 0
                        ? "textures/ui/locator_arrow_up"
                        : "textures/ui/locator_arrow_down");
                if (image != null) {
                    // The 7x4 arrow sits above or below the icon centre; with y = 452.5 and an
                    // offset of 0.5, an up arrow's top is 452.5 - 5 - 0.5 - 2 = 445.
                    final float top = y + (projection.arrow() > 0 ? -5.0F - arrowOffset : 5.0F + arrowOffset) - 2.0F;
                    image.draw(graphics, x - 3.5F, top, 7.0F, 4.0F, -1);
                }
            }
        }
    }

    /**
     * Prefers the live entity's interpolated position when the waypoint gives the client position
     * authority and the actor resolves to a loaded entity. Otherwise it uses the position sent in
     * the snapshot, or returns null when there is none.
     */
    private static Vec3 position(final LocatorBarWaypoint waypoint, final DeltaTracker delta) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (waypoint.clientPositionAuthority() && waypoint.actorUniqueId() != null) {
            final UUID uuid = BedrockActorState.uuidByUniqueId(waypoint.actorUniqueId());
            final Entity entity = uuid == null ? null : minecraft.level.getEntity(uuid);
            if (entity != null) {
                return entity.getPosition(delta.getGameTimeDeltaPartialTick(!entity.isRemoved()));
            }
        }
        if (waypoint.position() == null) {
            return null;
        }
        final Position3f position = waypoint.position().position();
        return new Vec3(position.x(), position.y(), position.z());
    }

    /**
     * Resets all shared state; with previousFrame at zero, the next frame starts with no elapsed
     * time.
     */
    public static void clear() {
        SESSION.clear();
        IMAGES.clear();
        MOTION.clear();
        previousFrame = 0L;
    }

    /**
     * One drawable waypoint with its smoothed position and its squared eye distance, used for
     * sorting.
     */
    private record Icon(LocatorBarWaypoint waypoint, Vec3 position, double distanceSquared) {
    }
}
