// Stand-in for the game's net.minecraft.client.player.RemotePlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.InterpolationHandler;

/** Another player seen by the client. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }

    /** Called when a handler starts moving this player toward a new target; the stand-in keeps nothing from it. */
    public void onInterpolationStart(final InterpolationHandler handler) {
    }
}
