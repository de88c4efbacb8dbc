/*
 * Checks respawn timing and the choice of death screen against a clock the test controls; the
 * clock is read through the supplier given to the constructor. The player must be dead (health 0)
 * for respawns to be sent. The first test counts respawn requests across ticks, and the second
 * checks which death screen automaticScreen hands back. Screen gives a real DeathScreen the
 * accessor methods the updates code reads.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class BedrockDeathScreenUpdatesTest {

    @Test
    void respawnIsRetriedUntilTheScreenGoes() {
        // A one-element array lets the lambda read a time the test changes between ticks.
        final long[] now = {0L};
        final BedrockDeathScreenUpdates updates = new BedrockDeathScreenUpdates(() -> now[0]);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        final LocalPlayer player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        player.setHealth(0.0F);

        updates.respawn(listener, listener, player, null);
        // A second respawn call at the same moment is absorbed, so the request count stays at 1.
        updates.respawn(listener, listener, player, null);
        assertEquals(1, player.respawnRequests());
        // The first tick past 500 ms only shows loading; retries follow once a second.
        now[0] = 600L;
        updates.tick(listener, player, null);
        // At 1,700 ms, 1,100 ms have passed since the loading-only tick at 600 ms, enough for one
        // retry, so the count reaches 2.
        now[0] = 1_700L;
        updates.tick(listener, player, null);
        assertEquals(2, player.respawnRequests());
        // With health above zero the player is alive again, so the tick at 3,000 ms sends no
        // further request.
        player.setHealth(20.0F);
        now[0] = 3_000L;
        updates.tick(listener, player, null);
        assertEquals(2, player.respawnRequests());
    }

    @Test
    void pendingDeathScreenComesBackOnlyWhileItsRespawnIsPending() {
        final BedrockDeathScreenUpdates updates = new BedrockDeathScreenUpdates(() -> 0L);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        final LocalPlayer player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        player.setHealth(0.0F);
        final Screen pending = new Screen(player);
        final Screen incoming = new Screen(player);

        // With no respawn pending, the incoming screen passes through unchanged.
        assertSame(incoming, updates.automaticScreen(listener, player, incoming));
        updates.respawn(listener, listener, player, pending);
        // Once respawn records a pending screen, automaticScreen returns that screen instead of
        // the incoming one.
        assertSame(pending, updates.automaticScreen(listener, player, incoming));
        // Another screen in front ends the pending respawn, so a new death screen stays new.
        updates.tick(listener, player, null);
        assertSame(incoming, updates.automaticScreen(listener, player, incoming));
    }

    /** A death screen with the accessor the add-on's mixin gives the game's. */
    private static final class Screen extends DeathScreen implements DeathScreenAccess {

        /**
         * Held so bedrockDeathPlayer can return it.
         */
        private final LocalPlayer player;

        private Screen(final LocalPlayer player) {
            // Passes a null reason and hardcore false, which matches the constant answers of the
            // accessors below.
            super(null, false, player);
            this.player = player;
        }

        @Override
        public LocalPlayer bedrockDeathPlayer() {
            return this.player;
        }

        @Override
        public boolean bedrockDeathHardcore() {
            return false;
        }

        @Override
        public Component bedrockDeathReason() {
            return null;
        }

        /**
         * The setter ignores its argument, so the reason stays null.
         */
        @Override
        public void bedrockDeathReason(final Component reason) {
        }

        @Override
        public List<Button> bedrockDeathButtons() {
            return List.of();
        }
    }
}
