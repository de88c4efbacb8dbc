// Stand-in for the host mod's on/off setting (com.viaversion.viafabricplus.api.settings.base.BooleanSetting).
package com.viaversion.viafabricplus.api.settings.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;

public final class BooleanSetting implements Setting {
    private final String key;
    private final Component name;
    private boolean value;

    public BooleanSetting(final String key, final Component name, final boolean defaultValue) {
        this.key = key;
        this.name = name;
        this.value = defaultValue;
    }

    public boolean isActive() {
        return this.value;
    }

    public void setValue(final boolean value) {
        this.value = value;
    }

    @Override
    public Component name() {
        return this.name;
    }

    @Override
    public void write(final JsonObject object) {
        object.addProperty(this.key, this.value);
    }

    /**
     * A missing or non-boolean entry keeps the current value.
     */
    @Override
    public void read(final JsonObject object) {
        final JsonElement stored = object.get(this.key);
        if (stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isBoolean()) this.value = stored.getAsBoolean();
    }
}
