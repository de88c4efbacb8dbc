/*
 * Serves as a local player that the physical replay can snapshot and restore. It implements the
 * base, living, player and local capture layers, but only the base layer records anything:
 * position, motion and ground flag, each paired with the setter that puts it back. The other
 * capture hooks and both replay hooks are empty. Replay tests use it in place of a LocalPlayer
 * extended by the movement mixins.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/**
 * A local player with the capture layers the movement mixins add, limited to position, motion
 * and ground state.
 */
final class CapturingPlayer extends LocalPlayer implements PhysicalStateAccess.Base, PhysicalStateAccess.Living,
    PhysicalStateAccess.Player, PhysicalStateAccess.Local {

    CapturingPlayer(final Minecraft minecraft, final ClientLevel level, final ClientPacketListener connection) {
        super(minecraft, level, connection);
    }

    @Override
    public void captureBasePhysics(final PhysicalState.Builder state) {
        // Each capture pairs a key with the current value and the setter that restores it, so a
        // rewind to a captured state calls setPos, setDeltaMovement and setOnGround with the saved
        // values.
        state.capture(Field.POSITION, this.position(), this::setPos);
        state.capture(Field.MOTION, this.getDeltaMovement(), this::setDeltaMovement);
        state.capture(Field.ON_GROUND, this.onGround(), this::setOnGround);
    }

    @Override
    public void captureRelationships(final PhysicalState.Builder state) {
    }

    @Override
    public void captureLivingPhysics(final PhysicalState.Builder state) {
    }

    @Override
    public void capturePlayerPhysics(final PhysicalState.Builder state) {
    }

    /**
     * The tick and AI step do nothing during replay, so they add no movement beyond the step
     * passed to motion.
     */
    @Override
    public void replayPlayerTick() {
    }

    @Override
    public void replayPlayerAiStep() {
    }

    @Override
    public void captureLocalPhysics(final PhysicalState.Builder state) {
    }

    /**
     * One constant per captured value, used as the key in the builder.
     */
    private enum Field {
        POSITION, MOTION, ON_GROUND
    }
}
