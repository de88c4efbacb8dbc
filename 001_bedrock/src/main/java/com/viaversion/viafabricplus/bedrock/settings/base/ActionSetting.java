/*
 * Wraps a display name and a Runnable as a Setting: run calls the Runnable on every invocation,
 * letting any exception it throws pass to the caller, and empty write and read mean the row adds
 * nothing to, and takes nothing from, the saved JSON.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.Setting;

import net.minecraft.network.chat.Component;

/**
 * A settings row that runs an action when chosen. It holds no value, so nothing is stored.
 */
public final class ActionSetting implements Setting {

    private final Component name;
    private final Runnable action;

    public ActionSetting(final Component name, final Runnable action) {
        this.name = name;
        this.action = action;
    }

    public void run() {
        this.action.run();
    }

    @Override
    public Component name() {
        return this.name;
    }

    @Override
    public void write(final JsonObject object) {
    }

    @Override
    public void read(final JsonObject object) {
    }

}
