/*
 * Feeds particle and fishing messages to the client as raw payload bytes and checks where the
 * resulting dust particles land in a test ClientLevel. Before each test, connect() builds a fresh
 * level and player, opens the networking, loads a manifest-only server pack and ticks once.
 * spawnedAt() then ticks until any particle exists and reduces what was spawned to its distinct
 * positions.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viafabricplus.bedrock.ServerPacks;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeFishingEvent;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SpawnParticleEffect;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockServerParticlesTest {

    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Replaced before every test, so particles and entities from one test do not carry into the
     * next.
     */
    private ClientLevel level;

    @BeforeEach
    void connect() throws Exception {
        ClientStart.client();
        this.level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        this.minecraft.level = this.level;
        this.minecraft.player = new LocalPlayer(this.minecraft, this.level, new ClientPacketListener(this.minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player")));
        ClientNetworking.connect(this.minecraft.getConnection(), this.minecraft);
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        ServerPacks.load(pack);
        // The first tick after joining settles the connection's playback state.
        this.minecraft.tick();
    }

    @Test
    void serverParticleRunsItsEffectAtTheOrigin() throws Exception {
        final ByteBuf buffer = Unpooled.buffer();
        // The effect's position and the message's origin are both 1, 65, 2, and an empty byte
        // array follows.
        NativeParticlePlaybackMessage.TYPE.write(buffer, new NativeParticlePlaybackMessage(new SpawnParticleEffect(0, -1L, new Position3f(1.0F, 65.0F, 2.0F),
            "minecraft:water_splash_particle", null), new Position3f(1.0F, 65.0F, 2.0F), null, new byte[0]));
        // The encoded bytes go through the same receive path as a real server payload.
        ClientNetworking.receive(NativeParticlePlaybackPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));

        // The built-in splash bursts four particles at once.
        assertEquals(List.of(new Vec3(1.0D, 65.0D, 2.0D)), spawnedAt());
    }

    @Test
    void fishingTeaseSplashesTheWaterUnderTheHook() throws Exception {
        // The hook sits at 0.5, 62.2, 0.5, inside the block at 0, 62, 0 that is filled with water
        // below.
        final FishingHook hook = new FishingHook(new EntityType<>("minecraft:fishing_bobber", 0.25F, 0.25F), this.level);
        hook.setPos(0.5D, 62.2D, 0.5D);
        this.level.addEntity(hook);
        this.level.setBlock(new BlockPos(0, 62, 0), Blocks.WATER.defaultBlockState());
        final ByteBuf buffer = Unpooled.buffer();
        // A TEASE event with zero values for the three floats; the hook is named by both its
        // entity id and its UUID.
        NativeFishingEvent.TYPE.write(buffer, new NativeFishingEvent(hook.getId(), hook.getUUID(), NativeFishingEvent.Kind.TEASE, 0.0F, 0.0F, 0.0F));
        ClientNetworking.receive(NativeFishingEventPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));

        // The splash lands at the block corner 0, 62, 0 under the hook, not at the hook's own
        // position 0.5, 62.2, 0.5.
        assertEquals(List.of(new Vec3(0.0D, 62.0D, 0.0D)), spawnedAt());
    }

    /** The distinct places the effect's dust particles appeared at, not Java's fallback particles. */
    private List<Vec3> spawnedAt() throws InterruptedException {
        // Up to 300 ticks at 10 ms, stopping once the level holds any particle.
        for (int wait = 0; wait < 300 && this.level.particles().isEmpty(); wait++) {
            Thread.sleep(10);
            this.minecraft.tick();
        }
        // Non-dust particles map to null, so any of them adds one null entry after distinct() and
        // makes the equality in the tests fail.
        return this.level.particles().stream().map(particle -> particle.type() instanceof DustParticleOptions ? particle.position() : null).distinct().toList();
    }
}
