/*
 * Checks that a native hurt event closes a screen that asked to be closed on hurt, but only when
 * the damage cause is an attack. An actor snapshot is received first so that the local player is
 * linked to a lifetime UUID, which is the id the hurt events refer to. Each event is then received
 * and followed by one client tick before the open screen is checked.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.NativeActorColorPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeUiHurtEvent;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ActorEvent;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SharedTypes_Legacy_ActorDamageCause;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class BedrockNativeUiHurtTest {

    @Test
    void attackClosesScreenThatAsksForIt() {
        // Both payload types are registered only when missing, because other tests in the same JVM
        // may already have registered them.
        if (PayloadTypeRegistry.clientboundPlay().get(NativeUiHurtPayload.TYPE.id()) == null) BedrockNativeUiHurt.register();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeActorColorPayload.TYPE.id()) == null) BedrockActorState.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        // A level is assigned here because this test sets its own, and it is set back to null at
        // the end so the shared client does not carry it into later tests.
        minecraft.level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, listener);
        ClientNetworking.connect(listener, minecraft);
        // The hurt events name the actor by this lifetime UUID and not by the player's UUID, so
        // the snapshot below must link the two.
        final UUID lifetime = UUID.randomUUID();
        final ByteBuf actor = Unpooled.buffer();
        // The snapshot ties the local player's UUID to the lifetime id, which lets a later hurt
        // event be resolved to this player.
        NativeActorMessage.COLOR_TYPE.write(actor, new NativeActorMessage.Snapshot(minecraft.player.getUUID(), lifetime, false, 1L,
            "minecraft:player", "", 1.0F, Set.of(), 0, 0, null, Map.of(), 1L, 0L, Map.of(), new NativeActorMessage.Colors(0, 0)));
        ClientNetworking.receive(NativeActorColorPayload.TYPE.id(), ByteBufUtil.getBytes(actor));
        // HurtScreen opts into closing on player hurt, so any screen that stays open after a hurt
        // event is there because of the damage cause.
        final Screen screen = new HurtScreen();
        minecraft.setScreenAndShow(screen);

        // Cause 1 (contact) is not an attack, so it closes nothing.
        final ByteBuf hurt = Unpooled.buffer();
        NativeUiHurtEvent.TYPE.write(hurt, new NativeUiHurtEvent(lifetime, ActorEvent.HURT.getValue(), 1));
        ClientNetworking.receive(NativeUiHurtPayload.TYPE.id(), ByteBufUtil.getBytes(hurt));
        // The test ticks once before checking, giving the received event a chance to be handled
        // before the screen is inspected.
        minecraft.tick();
        assertSame(screen, minecraft.gui.screen());

        // The buffer is emptied so that the second event is written from index zero and does not
        // trail the first.
        hurt.clear();
        // EntityAttack is the attack cause, in contrast to cause 1 sent above.
        NativeUiHurtEvent.TYPE.write(hurt, new NativeUiHurtEvent(lifetime, ActorEvent.HURT.getValue(), SharedTypes_Legacy_ActorDamageCause.EntityAttack.getValue()));
        ClientNetworking.receive(NativeUiHurtPayload.TYPE.id(), ByteBufUtil.getBytes(hurt));
        minecraft.tick();
        assertNull(minecraft.gui.screen());
        ClientNetworking.disconnect();
        minecraft.level = null;
    }

    /**
     * A minimal screen that only declares closeOnPlayerHurt as true, giving the hurt handling a
     * NativeUiScreen to act on.
     */
    private static final class HurtScreen extends Screen implements NativeUiScreen {
        private HurtScreen() {
            super(Component.empty());
        }

        @Override
        public boolean closeOnPlayerHurt() {
            return true;
        }
    }
}
