/*
 * Checks how BedrockItemUse behaves while the use key is held. Later trapdoor placements copy the
 * first trapdoor's facing and half, and other blocks may go only on the first support. The
 * block-use prediction carries the first trapdoor's click within its block. begin and placed
 * record the first placement, and placement and allows are then queried against it.
 * beginPrediction, predicted and sendPrediction emit a BlockUsePrediction, which is read back from
 * ClientNetworking.SENT. release followed by begin(false) drops the remembered trapdoor.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockTrapdoorPlacementTest {

    @Test
    void heldUseKeepsTheFirstTrapdoorsOrientationAndClick() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        if (PayloadTypeRegistry.serverboundPlay().get(BlockUsePayload.TYPE.id()) == null) BedrockItemUse.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        // Both block-use channel ids are given to client networking before anything is sent on
        // them.
        ClientNetworking.channels(List.of(BlockUsePayload.TYPE.id(), BlockUsePredictionPayload.TYPE.id()), true);
        final TrapDoorBlock trapdoor = new TrapDoorBlock();
        minecraft.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new BlockItem(Identifier.parse("oak_trapdoor"), trapdoor)));
        final BlockState stone = new Block(Shapes.block(), null, Map.of()).defaultBlockState();
        final BlockPos support = new BlockPos(10, 64, 3);

        BedrockItemUse.begin(true);
        // The click at (10.5, 64.75, 3.25) lies at 0.5, 0.75, 0.25 inside the support block (10,
        // 64, 3); the first two values are what the prediction carries later.
        BedrockItemUse.placed(trapdoor.defaultBlockState().setValue(TrapDoorBlock.FACING, Direction.EAST).setValue(TrapDoorBlock.HALF, Half.TOP),
            support, new Vec3(10.5D, 64.75D, 3.25D));
        // Later trapdoors take the first one's orientation; other blocks go only on the first support.
        final BlockState next = BedrockItemUse.placement(trapdoor.defaultBlockState());
        assertEquals(Direction.EAST, next.getValue(TrapDoorBlock.FACING));
        assertEquals(Half.TOP, next.getValue(TrapDoorBlock.HALF));
        // (11, 64, 3) is a different block from the first support, so stone is refused there while
        // the key is held; the same stone is allowed on the support itself.
        assertFalse(BedrockItemUse.allows(new BlockPos(11, 64, 3), stone));
        assertTrue(BedrockItemUse.allows(support, stone));
        // Clearing the queue makes the poll below return the prediction and nothing sent earlier.
        ClientNetworking.SENT.clear();
        // Taken by itself, this hit would give 0.9 and 0.1 within block (11, 64, 3); the
        // assertions below expect 0.5 and 0.75 instead.
        BedrockItemUse.beginPrediction(new BlockHitResult(new Vec3(11.9D, 64.1D, 3.9D), Direction.UP, new BlockPos(11, 64, 3)));
        BedrockItemUse.predicted(false);
        BedrockItemUse.sendPrediction(4);
        // poll takes the oldest packet sent, and its body is decoded with the same Type the sender
        // wrote it with.
        final BlockUsePrediction prediction = BlockUsePrediction.TYPE.read(Unpooled.wrappedBuffer(ClientNetworking.SENT.poll().body()));
        // The click of the first trapdoor within its block, not this low hit, is sent.
        assertEquals(0.5F, prediction.cursor().x(), 1.0E-6F);
        assertEquals(0.75F, prediction.cursor().y(), 1.0E-6F);

        // Releasing the key forgets the first trapdoor.
        BedrockItemUse.release();
        BedrockItemUse.begin(false);
        // NORTH is what the default state yields once nothing is remembered, unlike the EAST
        // carried over while the key was held.
        assertEquals(Direction.NORTH, BedrockItemUse.placement(trapdoor.defaultBlockState()).getValue(TrapDoorBlock.FACING));
        ClientNetworking.disconnect();
    }
}
