// Stand-in for the host mod's setting type (com.viaversion.viafabricplus.api.settings.base.Setting).
package com.viaversion.viafabricplus.api.settings.base;

import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;

/**
 * One entry of the host's settings screen, stored in the host's settings file.
 */
public interface Setting {
    Component name();

    void write(JsonObject object);

    void read(JsonObject object);
}
