/*
 * Checks the serverbound payloads that BedrockItemUse and BedrockMiningInput send. Setup registers
 * the payload types once, then builds a player, level and MultiPlayerGameMode and connects. It
 * declares the item-use-prediction and mining-input channels as open and empties SENT so each test
 * sees only its own packet. Each test polls the captured packet and decodes its body with the
 * model's Type.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerMiningInput;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockItemUseTest {

    private Minecraft minecraft;

    @BeforeEach
    void connect() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // The registry outlives a single test, so registration runs only when the block-use
        // payload type is still missing.
        if (PayloadTypeRegistry.serverboundPlay().get(BlockUsePayload.TYPE.id()) == null) BedrockItemUse.register();
        this.minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(this.minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        this.minecraft.player = new LocalPlayer(this.minecraft, level, listener);
        this.minecraft.level = level;
        this.minecraft.gameMode = new MultiPlayerGameMode();
        ClientNetworking.connect(listener, this.minecraft);
        // Declares the two channels as accepted, so sends on them reach SENT.
        ClientNetworking.channels(List.of(ItemUsePredictionPayload.TYPE.id(), PlayerMiningInputPayload.TYPE.id()), true);
        ClientNetworking.SENT.clear();
    }

    @Test
    void useThatConsumedTheStackIsPredictedAsConsumed() {
        final ItemStack stack = new ItemStack(Items.BOW, 5);
        this.minecraft.player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        // beginItemPrediction sees 5 bows. Dropping the stack to 4 before sendItemPrediction is
        // what makes the prediction report the stack as consumed.
        BedrockItemUse.beginItemPrediction(InteractionHand.MAIN_HAND, stack);
        stack.setCount(4);
        BedrockItemUse.sendItemPrediction(3, InteractionHand.MAIN_HAND);

        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        assertEquals(ItemUsePredictionPayload.TYPE.id(), sent.channel());
        // The 3 passed to sendItemPrediction comes back as the first field, with consumed true.
        assertEquals(new ItemUsePrediction(3, true), ItemUsePrediction.TYPE.read(Unpooled.wrappedBuffer(sent.body())));
        ClientNetworking.disconnect();
    }

    @Test
    void continuedMiningIsReportedInSurvival() {
        // With the default MultiPlayerGameMode from setup, a continued mining report goes out at
        // once.
        BedrockMiningInput.send(true);

        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        assertEquals(PlayerMiningInputPayload.TYPE.id(), sent.channel());
        assertTrue(PlayerMiningInput.TYPE.read(Unpooled.wrappedBuffer(sent.body())).continuing());
        ClientNetworking.disconnect();
    }
}
