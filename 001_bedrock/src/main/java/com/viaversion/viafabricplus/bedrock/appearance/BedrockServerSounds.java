/*
 * Resolves a played server sound to its caption by finding the sound's definition in the current
 * server library and translating its subtitle key. A missing definition or an empty subtitle gives
 * null, and library errors propagate as IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;

import net.draberia.viabedrock.api.model.SoundPlaybackMessage;

/**
 * Looks up what the server's sounds show as captions.
 */
final class BedrockServerSounds {
    private BedrockServerSounds() {
    }

    /**
     * @return the caption of the played sound's definition in the language, or null when it has
     * none
     */
    static Caption caption(final SoundPlaybackMessage.Play sound, final String language) throws IOException {
        final BedrockResourceLibrary library = BedrockServerResources.library();
        final BedrockSoundEvent event = library.soundDefinition(sound.sound().name());
        if (event == null || event.subtitle().isEmpty()) return null;
        return new Caption(event.subtitle(), library.translate(event.subtitle(), language));
    }

    record Caption(String key, String text) {
    }
}
