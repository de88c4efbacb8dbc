/*
 * Plays server sounds on channels of the game's sound engine and hands their captions to
 * BedrockSoundCaptions with the current listener transform. Play payloads reach accept on the
 * client thread; play resolves and decodes the sound definition on one daemon thread, then, back
 * on the client thread, start opens a channel with the decoded buffer. Started channels live in a
 * shared list that a tick hook trims once they stop, and a generation counter lets stop cancel
 * sounds still decoding.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Plays Bedrock sounds from the server's and the built-in packs on channels of the game's sound
 * device, and hands their captions on. Decoding runs on one background thread.
 */
public final class BedrockSoundPlayback {
    /**
     * At 32 playing channels the oldest is destroyed before a new one starts.
     */
    private static final int MAX_CHANNELS = 32;
    /**
     * Kept in start order, so the first entry is the oldest channel.
     */
    private static final List<Playing> PLAYING = new ArrayList<>();
    /**
     * One worker with a 64-entry queue; further submissions are discarded without an error, so
     * those sounds never start and nothing is logged.
     */
    private static final ThreadPoolExecutor DECODE = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64),
            Thread.ofPlatform().daemon().name("Bedrock sound decoding").factory(),
            new ThreadPoolExecutor.DiscardPolicy()
    );
    /**
     * Bumped by stop; play captures it and drops decoded sounds if it has changed.
     */
    private static long generation;

    private BedrockSoundPlayback() {
    }

    /**
     * Registers the sound payload with its receiver and the channel cleanup.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeSoundPlaybackPayload.TYPE, NativeSoundPlaybackPayload.CODEC);
        // Bound per connection at INIT; payloads are handled on the client thread and ignored once
        // their connection is no longer the current one.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeSoundPlaybackPayload.TYPE,
                (payload, context) -> client.execute(() -> {
                    if (client.getConnection() == listener) accept(payload.message());
                })));
        // The server's packs leave with the connection.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            stop();
            BedrockSoundCaptions.clear();
            BedrockServerResources.clear();
        });
        // Channels that have finished are destroyed and dropped on each tick, which frees their
        // place under the channel cap.
        ClientTickEvents.END_CLIENT_TICK.register(client -> PLAYING.removeIf(playing -> {
            if (!playing.channel().stopped()) return false;
            playing.channel().destroy();
            return true;
        }));
    }

    static void accept(final SoundPlaybackMessage message) {
        switch (message) {
            case SoundPlaybackMessage.Play play -> {
                // Positions arrive in eighths of a block, so 80 becomes 10.0.
                final var eighths = play.sound().positionEighths();
                try {
                    play(BedrockServerResources.library(), play.sound().name(), new Vec3(eighths.x() / 8.0D, eighths.y() / 8.0D, eighths.z() / 8.0D),
                            play.sound().volume(), play.sound().pitch());
                } catch (final IOException unavailable) {
                    ViaFabricPlusBedrock.impl().logger().debug("Could not play Bedrock sound {}", play.sound().name(), unavailable);
                }
                // The caption is handed on even when the library could not be reached for
                // playback.
                BedrockSoundCaptions.accept(play, listener());
            }
            case SoundPlaybackMessage.Stop stop -> {
                if (stop.all()) stop();
                else stopNamed(stop.name());
            }
            // Updates address sounds by handle, which no played sound here carries.
            case SoundPlaybackMessage.Update ignored -> {
            }
        }
    }

    /**
     * Plays a level sound event of sounds.json at a position, with its caption.
     */
    static void playLevel(final BedrockResourceLibrary library, final String event, final Vec3 position) {
        // The variant is picked with a random source; an unknown event plays nothing and shows no
        // caption.
        final BedrockResourceLibrary.LevelSound sound = library.levelSound(event, ThreadLocalRandom.current());
        if (sound == null) return;
        play(library, sound.name(), position, sound.volume(), sound.pitch());
        BedrockSoundCaptions.accept(library, sound, new Position3f((float) position.x, (float) position.y, (float) position.z), listener());
    }

    /**
     * Plays a sound definition at a position.
     */
    static void play(final BedrockResourceLibrary library, final String definition, final Vec3 position, final float volume, final float pitch) {
        final Minecraft client = Minecraft.getInstance();
        // Captured before decoding, so a stop during decoding keeps the sound from starting.
        final long started = generation;
        CompletableFuture.supplyAsync(() -> {
            try {
                return library.soundEvent(definition, ThreadLocalRandom.current()::nextInt, volume, pitch, false);
            } catch (final IOException unavailable) {
                throw new CompletionException(unavailable);
            }
        }, DECODE).whenCompleteAsync((sound, error) -> {
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().debug("Could not decode Bedrock sound {}", definition, error);
                return;
            }
            // A null result, a stop in between, or no level leaves the sound unplayed.
            if (sound == null || started != generation || client.level == null) return;
            start(definition, sound, position);
        }, client);
    }

    private static void start(final String definition, final BedrockBuiltinAssets.Contents.ResolvedSound sound, final Vec3 position) {
        // Evicts before creating, so the list never holds more than 32 channels.
        if (PLAYING.size() >= MAX_CHANNELS) PLAYING.removeFirst().channel().destroy();
        final Channel channel = Channel.create();
        // A null channel means none could be created, and the sound is dropped.
        if (channel == null) return;
        final byte[] data = sound.audio().data();
        // The decoded bytes are copied into a direct buffer and flipped, so its readable range is
        // exactly the sample data.
        channel.attachStaticBuffer(new SoundBuffer(ByteBuffer.allocateDirect(data.length).put(data).flip(), sound.audio().format()));
        channel.setVolume(sound.selection().volume());
        channel.setPitch(sound.selection().pitch());
        // Positional sounds sit at the world position and fade linearly out to the event's maximum
        // distance; the others play at the listener without attenuation.
        if (sound.selection().positional()) {
            final BedrockSoundEvent.Attenuation attenuation = sound.event().attenuation(BedrockSoundEvent.Rolloff.LINEAR);
            channel.setRelative(false);
            channel.setSelfPosition(position);
            channel.linearAttenuation(attenuation.maximum());
        } else {
            channel.setRelative(true);
            channel.setSelfPosition(Vec3.ZERO);
            channel.disableAttenuation();
        }
        channel.play();
        PLAYING.add(new Playing(definition, channel));
    }

    private static void stopNamed(final String definition) {
        PLAYING.removeIf(playing -> {
            // Every channel of that definition stops, not only the latest one.
            if (!playing.definition().equals(definition)) return false;
            playing.channel().destroy();
            return true;
        });
    }

    /**
     * Stops every sound; sounds still decoding do not start.
     */
    public static void stop() {
        // The bump comes first, so decodes that finish later see a mismatch.
        generation++;
        PLAYING.forEach(playing -> playing.channel().destroy());
        PLAYING.clear();
    }

    /**
     * Where sounds are heard: at the player when the server camera asks for it, else at the view.
     */
    private static ListenerTransform listener() {
        // A player listener set by the server camera wins; otherwise the main camera's position
        // and rotation are used.
        final CameraAudioListener player = BedrockCameraPosition.playerListener();
        final CameraAudioListener listener = player != null ? player : view(Minecraft.getInstance().gameRenderer.mainCamera());
        return new ListenerTransform(vector(listener.position()), vector(listener.forward()), vector(listener.up()));
    }

    private static CameraAudioListener view(final Camera camera) {
        final Vec3 position = camera.position();
        // Builds the listener from the camera position and its pitch and yaw.
        return CameraAudioListener.player(new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z), camera.xRot(), camera.yRot());
    }

    private static Vec3 vector(final CameraPose.Vector vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private record Playing(String definition, Channel channel) {
    }
}
