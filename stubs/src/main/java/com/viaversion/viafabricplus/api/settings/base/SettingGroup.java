// Stand-in for the host mod's settings section (com.viaversion.viafabricplus.api.settings.base.SettingGroup).
package com.viaversion.viafabricplus.api.settings.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A titled section of the settings screen; an add-on fills one and registers it with the host.
 */
public final class SettingGroup {
    private final Component name;
    private final List<Setting> settings = new ArrayList<>();

    public SettingGroup(final Component name) {
        this.name = name;
    }

    public <S extends Setting> S add(final S setting) {
        this.settings.add(setting);
        return setting;
    }

    public Component name() {
        return this.name;
    }

    public List<Setting> settings() {
        return Collections.unmodifiableList(this.settings);
    }
}
