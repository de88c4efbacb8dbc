// Stand-in for the host mod's core (com.viaversion.viafabricplus.ViaFabricPlus): the program that loads the add-on.
package com.viaversion.viafabricplus;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the version the player chose to connect with (the game's own until one is chosen), the
 * connection currently open through the protocol library, and the setting groups add-ons register.
 */
public final class ViaFabricPlus {
    private static final ViaFabricPlus API = new ViaFabricPlus();

    private final List<SettingGroup> settingGroups = new ArrayList<>();
    private ProtocolVersion targetVersion = new ProtocolVersion(-1, "Native");
    private UserConnection userConnection;

    private ViaFabricPlus() {
    }

    public static ViaFabricPlus api() {
        return API;
    }

    public ProtocolVersion targetVersion() {
        return this.targetVersion;
    }

    public void setTargetVersion(final ProtocolVersion targetVersion) {
        this.targetVersion = targetVersion;
    }

    /**
     * The open connection, or null while not connected.
     */
    public UserConnection userConnection() {
        return this.userConnection;
    }

    public void setUserConnection(final UserConnection userConnection) {
        this.userConnection = userConnection;
    }

    public void registerSettingGroup(final SettingGroup group) {
        this.settingGroups.add(group);
    }

    public List<SettingGroup> settingGroups() {
        return Collections.unmodifiableList(this.settingGroups);
    }

    /**
     * The settings file's content: every registered setting writes its own entries.
     */
    public JsonObject saveSettings() {
        final JsonObject settings = new JsonObject();
        this.settingGroups.forEach(group -> group.settings().forEach(setting -> setting.write(settings)));
        return settings;
    }

    public void loadSettings(final JsonObject settings) {
        for (final SettingGroup group : this.settingGroups) {
            for (final Setting setting : group.settings()) setting.read(settings);
        }
    }
}
