package com.viaversion.viafabricplus.bedrock.screen.death;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;

/**
 * Tracks the death screen owned by the current connection and drives respawn requests for it.
 */
public final class BedrockDeathScreenUpdates {
    /** Provides the death screen state of a connection. */
    public interface Owner {
        BedrockDeathScreenUpdates bedrockDeathScreens();
    }

    /**
     * Injected so the respawn retry timing can be driven by a supplied millisecond clock.
     */
    private final LongSupplier clock;
    private ClientPacketListener owner;
    private LocalPlayer player;
    private DeathScreen screen;
    private boolean respawning;
    private boolean loading;
    private long deadline;

    public BedrockDeathScreenUpdates() {
        this(Util::getMillis);
    }

    /**
     * Package-private; the public constructor uses Util::getMillis.
     */
    BedrockDeathScreenUpdates(final LongSupplier clock) {
        this.clock = clock;
    }

    /** Returns true when the Bedrock connection handles the respawn request. */
    public static boolean requestRespawn(final LocalPlayer player, final DeathScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        if (!BedrockInputPermissions.isBedrockConnection() || !(client.getConnection() instanceof Owner owner)) {
            return false;
        }
        // A request for any other player is still reported as handled, so the caller does nothing
        // with it either.
        if (player == client.player) {
            // The current connection is passed as both source and current, so the source check in
            // respawn always passes here.
            owner.bedrockDeathScreens().respawn(client.getConnection(), client.getConnection(), player, screen);
        }
        return true;
    }

    /** Whether a respawn is pending for this screen on the current connection. */
    public static boolean respawning(final DeathScreen screen) {
        final Minecraft client = Minecraft.getInstance();
        return client.getConnection() instanceof Owner owner
            && owner.bedrockDeathScreens().pending(client.getConnection(), client.player, screen);
    }

    /**
     * Returns true when {@code incoming} should not be shown: either its source is no longer current,
     * or the tracked screen was updated with its death reason instead.
     */
    public boolean receive(final ClientPacketListener source, final ClientPacketListener current, final LocalPlayer player, final Screen foreground, final DeathScreen incoming) {
        // Stale state from an earlier connection or player is cleared before any comparison below.
        tick(current, player);
        // A screen from a replaced or disconnected connection is suppressed outright.
        if (source != current || source == null || !source.getConnection().isConnected()) {
            return true;
        }
        if (player == null || !player.isDeadOrDying() || !(incoming instanceof final DeathScreenAccess next)
            || next.bedrockDeathPlayer() != player) {
            return false;
        }
        // Adopt a matching death screen that is already in the foreground.
        if (foreground instanceof final DeathScreen existing && existing instanceof final DeathScreenAccess previous
            && previous.bedrockDeathPlayer() == player
            && previous.bedrockDeathHardcore() == next.bedrockDeathHardcore()) {
            this.owner = source;
            this.player = player;
            this.screen = existing;
        }
        // Only the death reason is copied into the tracked screen, so the screen already shown
        // stays and the incoming one is dropped.
        if (screen != null && owner == source && this.player == player && ((DeathScreenAccess) screen).bedrockDeathHardcore() == next.bedrockDeathHardcore()) {
            ((DeathScreenAccess) screen).bedrockDeathReason(next.bedrockDeathReason());
            return true;
        }
        owner = source;
        this.player = player;
        screen = incoming;
        return false;
    }

    public void tick(final ClientPacketListener current, final LocalPlayer player) {
        // State survives only for the same connection and the same still-dying player, while
        // connected.
        if (owner == null || (owner == current && this.player == player && player != null && player.isDeadOrDying()
            && owner.getConnection().isConnected())) {
            return;
        }
        // The tracked state no longer belongs to the current connection and dead player.
        owner = null;
        this.player = null;
        screen = null;
        respawning = false;
    }

    public void tick(final ClientPacketListener current, final LocalPlayer player, final Screen foreground) {
        tick(current, player);
        if (!respawning) {
            return;
        }
        // Once the player leaves the tracked screen, retrying stops.
        if (foreground != screen) {
            respawning = false;
            return;
        }
        final long now = clock.getAsLong();
        if (now < deadline) {
            return;
        }
        // After the first request at 0 ms, the first tick at or after 500 ms only sets loading and
        // moves the deadline to about 1500 ms. Requests are then re-sent at most once per 1000 ms.
        if (!loading) {
            loading = true;
        } else {
            // Non-null here: respawning is only set together with the tracked player, and tick
            // clears both.
            this.player.respawn();
        }
        deadline = now + 1_000L;
    }

    public void respawn(final ClientPacketListener source, final ClientPacketListener current, final LocalPlayer player, final DeathScreen screen) {
        tick(current, player);
        // While a respawn is pending, further requests are ignored so only the retry schedule
        // sends.
        if (source != current || source == null || !source.getConnection().isConnected()
            || player == null || !player.isDeadOrDying() || respawning) {
            return;
        }
        // A given screen must belong to this player.
        if (screen != null && (!(screen instanceof final DeathScreenAccess access)
            || access.bedrockDeathPlayer() != player)) {
            return;
        }
        owner = source;
        this.player = player;
        this.screen = screen;
        respawning = true;
        loading = false;
        deadline = clock.getAsLong() + 500L;
        player.respawn();
    }

    /** Keeps the pending screen while its respawn is in flight for the same player and hardcore state. */
    public DeathScreen automaticScreen(final ClientPacketListener current, final LocalPlayer player, final DeathScreen incoming) {
        tick(current, player);
        // While a respawn is pending, a new death screen for the same player and hardcore state is
        // replaced by the tracked one.
        if (pending(current, player, screen) && screen != null && incoming instanceof final DeathScreenAccess next
            && next.bedrockDeathPlayer() == player
            && next.bedrockDeathHardcore() == ((DeathScreenAccess) screen).bedrockDeathHardcore()) {
            return screen;
        }
        return incoming;
    }

    private boolean pending(final ClientPacketListener current, final LocalPlayer player, final DeathScreen screen) {
        // Connection, player and screen are all compared by identity.
        return respawning && owner == current && this.player == player && this.screen == screen;
    }
}
