// Stand-in for the game's net.minecraft.world.item.context.BlockPlaceContext: where a held block is being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext {

    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockHitResult hit;
    private final boolean replaceClicked;

    /** A click on an air or liquid block places into it; otherwise the block goes in front of the clicked face. */
    public BlockPlaceContext(final Level level, final Player player, final InteractionHand hand, final ItemStack stack, final BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hit = hit;
        final BlockState clicked = level.getBlockState(hit.getBlockPos());
        // Only air and liquids count as replaceable in this stub; the game asks the clicked state
        // whether it can be replaced, so placing onto grass or a thin snow layer there also fills
        // the clicked block.
        this.replaceClicked = clicked.isAir() || clicked.liquid();
    }

    public Level getLevel() {
        return this.level;
    }

    public Player getPlayer() {
        return this.player;
    }

    public ItemStack getItemInHand() {
        return this.stack;
    }

    public boolean replacingClickedOnBlock() {
        return this.replaceClicked;
    }

    public BlockPos getClickedPos() {
        return this.replaceClicked ? this.hit.getBlockPos() : this.hit.getBlockPos().relative(this.hit.getDirection());
    }

    public Direction getClickedFace() {
        return this.hit.getDirection();
    }

    public Vec3 getClickLocation() {
        return this.hit.getLocation();
    }
}
