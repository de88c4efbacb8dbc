/*
 * Implements the translator's emote provider by forwarding each played emote and each list of
 * available emotes to client-side playback. play and setAvailable are handed to the client's
 * executor, which runs them on the client thread; isEmoting answers at once on the caller's
 * thread.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.provider.viabedrock;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.UUID;

import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.minecraft.client.Minecraft;

/**
 * Hands the translator's emotes straight to the client's playback in the same process instead of
 * writing them as payloads. Playback state belongs to the client thread, so calls are passed there;
 * the local emote flag may be read from any thread.
 */
public final class ViaFabricPlusEmoteProvider extends EmoteProvider {
    @Override
    public void play(final UserConnection user, final UUID player, final UUID emote, final long ticks, final int flags) {
        Minecraft.getInstance().execute(() -> BedrockEmotePlayback.receive(user, player, emote, ticks, flags));
    }

    @Override
    public void setAvailable(final UserConnection user, final UUID player, final UUID[] emotes) {
        Minecraft.getInstance().execute(() -> BedrockEmotePlayback.available(user, player, emotes));
    }

    @Override
    public boolean isEmoting(final UserConnection user) {
        return BedrockEmotePlayback.isLocalEmoting(user);
    }
}
