// Stand-in for the host mod's choice setting (com.viaversion.viafabricplus.api.settings.base.EnumSetting).
package com.viaversion.viafabricplus.api.settings.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;

/**
 * A setting holding one constant of an enum, stored by constant name.
 */
public final class EnumSetting<T extends Enum<T> & EnumSetting.EnumValue> implements Setting {
    private final String key;
    private final Component name;
    private T value;

    public EnumSetting(final String key, final Component name, final T defaultValue) {
        this.key = key;
        this.name = name;
        this.value = defaultValue;
    }

    public T value() {
        return this.value;
    }

    public void setValue(final T value) {
        this.value = value;
    }

    /**
     * Steps to the next constant, wrapping after the last.
     */
    public void cycle() {
        final T[] values = this.value.getDeclaringClass().getEnumConstants();
        this.value = values[(this.value.ordinal() + 1) % values.length];
    }

    @Override
    public Component name() {
        return this.name;
    }

    @Override
    public void write(final JsonObject object) {
        object.addProperty(this.key, this.value.name());
    }

    /**
     * A missing or unknown name keeps the current value.
     */
    @Override
    public void read(final JsonObject object) {
        final JsonElement stored = object.get(this.key);
        if (stored == null || !stored.isJsonPrimitive()) return;
        for (final T constant : this.value.getDeclaringClass().getEnumConstants()) {
            if (constant.name().equals(stored.getAsString())) this.value = constant;
        }
    }

    /**
     * A choice as shown on the settings screen.
     */
    public interface EnumValue {
        Component component();
    }
}
