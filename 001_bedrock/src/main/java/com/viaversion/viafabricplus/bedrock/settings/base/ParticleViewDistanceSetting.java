/*
 * A float setting saved in JSON under one key and starting at 0; user changes and loaded values
 * both pass through set.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.Setting;

import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.api.model.NativeParticleRange;

public final class ParticleViewDistanceSetting implements Setting {

    private static final String KEY = "particle_view_distance";
    private float value = 0F;

    public float value() {
        return value;
    }

    public void set(final float requested) {
        // The stored value is whatever NativeParticleRange returns for the current and requested
        // values, not the request itself.
        value = NativeParticleRange.updateViewDistance(value, requested);
    }

    // Percentage rounded to one decimal place
    public Component percentage() {
        // For example, 0.4567 times 1000 rounds to 457, and dividing by 10 gives 45.7%.
        return Component.literal((float) Math.round(value * 1000F) / 10F + "%");
    }

    @Override
    public Component name() {
        return Component.translatable("bedrock_settings.viafabricplus.particle_view_distance");
    }

    @Override
    public void write(final JsonObject object) {
        object.addProperty(KEY, value);
    }

    @Override
    public void read(final JsonObject object) {
        final JsonElement stored = object.get(KEY);
        // A missing key, a non-primitive or a non-number leaves the current value unchanged.
        if (stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isNumber()) {
            set(stored.getAsFloat());
        }
    }

}
