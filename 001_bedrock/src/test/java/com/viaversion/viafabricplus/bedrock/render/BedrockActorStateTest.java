/*
 * Checks that native actor payloads fill BedrockActorState for one actor lifetime, and that a
 * removal clears it only when its lifetime matches. After client start-up and connection, three
 * messages for ACTOR and LIFETIME arrive: a snapshot with unique id 42, a bounds message and an
 * animation. Lookups by UUID and by unique id then return their data. A removal naming another
 * lifetime changes nothing. A removal naming LIFETIME drops both the state and the mapping for 42.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockActorStateTest {
    /**
     * All messages in the test name this actor and lifetime, so they address the same store.
     */
    private static final UUID ACTOR = UUID.randomUUID();
    private static final UUID LIFETIME = UUID.randomUUID();

    @Test
    void payloadsFillTheStoreOfTheirLifetime() {
        ClientStart.client();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);

        // The snapshot goes out on the colour channel with Colors(1, 2); its unique id 42 and the
        // CHARGING flag are checked below.
        receive(NativeActorMessage.COLOR_CHANNEL, NativeActorMessage.COLOR_TYPE, new NativeActorMessage.Snapshot(ACTOR, LIFETIME, false, 7L,
            "minecraft:zombie", "", 1.0F, Set.of(ActorFlags.CHARGING), 0, 0, null, Map.of(), 42L, 0L, Map.of(), new NativeActorMessage.Colors(1, 2)));
        // 1.95 is read back as the height of the bounds.
        receive(NativeActorBoundsMessage.CHANNEL, NativeActorBoundsMessage.TYPE, new NativeActorBoundsMessage(ACTOR, LIFETIME, false, 0.6F, 1.95F));
        final ActorAnimationCommand command = new ActorAnimationCommand("animation.attack", "", "", 0, "", 0.0F);
        // The animation's one target names the same actor and lifetime.
        receive(NativeAnimationMessage.CHANNEL, NativeAnimationMessage.TYPE, new NativeAnimationMessage(command,
            List.of(new NativeAnimationMessage.Target(ACTOR, LIFETIME, false))));

        assertEquals("minecraft:zombie", BedrockActorState.state(ACTOR).identifier());
        // Unique id 42 leads back to the actor's UUID.
        assertEquals(ACTOR, BedrockActorState.uuidByUniqueId(42L));
        assertEquals(1.95F, BedrockActorState.bounds(ACTOR).height());
        assertEquals(List.of(command), BedrockActorState.animations(ACTOR).commands());
        // This comes from the CHARGING flag in the snapshot.
        assertTrue(BedrockActorState.isCharging(ACTOR));

        // A removal for another lifetime of the same UUID leaves the actor in place.
        receive(NativeActorMessage.COLOR_CHANNEL, NativeActorMessage.COLOR_TYPE, new NativeActorMessage.Remove(ACTOR, UUID.randomUUID(), false));
        // A removal naming a fresh random lifetime leaves LIFETIME in place.
        assertEquals(LIFETIME, BedrockActorState.lifetime(ACTOR));
        receive(NativeActorMessage.COLOR_CHANNEL, NativeActorMessage.COLOR_TYPE, new NativeActorMessage.Remove(ACTOR, LIFETIME, false));
        assertNull(BedrockActorState.state(ACTOR));
        // The removal also drops the mapping from unique id 42.
        assertNull(BedrockActorState.uuidByUniqueId(42L));
        ClientNetworking.disconnect();
    }

    private static <T> void receive(final String channel, final Type<T> type, final T message) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, message);
        assertTrue(ClientNetworking.receive(Identifier.parse(channel), ByteBufUtil.getBytes(buffer)));
    }
}
