/*
 * Holds the aim-assist preset list as an immutable copy taken when Definitions is built, so later
 * changes to the caller's list do not show.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.List;

/**
 * The aim-assist presets of CameraAimAssistPresets.
 */
public final class CameraAimAssistData {

    private CameraAimAssistData() {
    }

    public record Definitions(List<Preset> presets) {

        public Definitions {
            presets = List.copyOf(presets);
        }

    }

    public record Preset(String name) {
    }

}
