// Stand-in for the game's net.minecraft.client.multiplayer.MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.HashedStack;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

/**
 * The local player's game mode, block breaking, item use and container clicks on a server. The
 * stand-in knows no block hardness, so a block being broken stays in progress until stopped.
 */
public class MultiPlayerGameMode {
    private GameType playerMode = GameType.SURVIVAL;
    private boolean isDestroying;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);

    public GameType getPlayerMode() {
        return this.playerMode;
    }

    public void setLocalMode(final GameType mode) {
        this.playerMode = mode;
    }

    public boolean isDestroying() {
        return this.isDestroying;
    }

    private boolean sameDestroyTarget(final BlockPos pos) {
        return pos.equals(this.destroyBlockPos);
    }

    /**
     * Sends nothing and always succeeds; the game also sends the server a start-destroy action.
     */
    public boolean startDestroyBlock(final BlockPos pos, final Direction direction) {
        this.isDestroying = true;
        this.destroyBlockPos = pos.immutable();
        return true;
    }

    /** Keeps breaking the same block, or starts on a new one. */
    public boolean continueDestroyBlock(final BlockPos pos, final Direction direction) {
        return this.isDestroying && this.sameDestroyTarget(pos) || this.startDestroyBlock(pos, direction);
    }

    public void stopDestroyBlock() {
        this.isDestroying = false;
    }

    public void tick() {
    }

    public void releaseUsingItem(final Player player) {
        // Stops the use only on the client; the game also sends the server a release-use action.
        player.stopUsingItem();
    }

    /** Attacks the entity: the server is told; the stand-in has no local effects of an attack. */
    public void attack(final Player player, final Entity target) {
        Minecraft.getInstance().getConnection().send(ServerboundInteractPacket.createAttackPacket(target, player.isShiftKeyDown()));
    }

    /** Sends a click on the open menu to the server; the menu changes when the server answers. */
    public void handleContainerInput(final int containerId, final int slot, final int button, final ContainerInput input, final Player player) {
        final AbstractContainerMenu menu = player.containerMenu;
        final ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (menu.containerId != containerId || connection == null) return;
        // The changed-slot map is always empty; the game applies the click locally first and sends
        // the slots it changed.
        connection.send(new ServerboundContainerClickPacket(containerId, menu.getStateId(), (short) slot, (byte) button, input,
            it.unimi.dsi.fastutil.ints.Int2ObjectMaps.emptyMap(), HashedStack.create(menu.getCarried(), connection.decoratedHashOpsGenenerator())));
    }
}
