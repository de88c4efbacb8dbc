/*
 * Builds one SettingGroup and adds each setting to it from a field initialiser, giving each a
 * string key and a label whose translation key is the shared prefix followed by that key. Fields
 * initialise in declaration order, so the settings reach the group in the order listed. The
 * getters return the objects held in the fields, which are what group.add returned, so code
 * reading a value through them and the host reading the group use the same settings.
 */
package com.viaversion.viafabricplus.bedrock.settings.impl;

import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionDuration;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionPosition;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeUiScale;
import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;

import net.minecraft.network.chat.Component;

/**
 * The add-on's settings, kept in one group of the host's settings (and its settings file).
 */
public final class BedrockSettings {

    /**
     * Must stay the first field: a setting declared above it would call add on a null group and
     * fail with a NullPointerException.
     */
    private final SettingGroup group = new SettingGroup(Component.translatable("bedrock_settings.viafabricplus.title"));
    private final BooleanSetting captions = this.group.add(bool("captions", false));
    private final BooleanSetting hideAmbientCaptions = this.group.add(bool("hide_ambient_captions", false));
    private final BooleanSetting hideOwnCaptions = this.group.add(bool("hide_own_captions", false));
    private final EnumSetting<CaptionDuration> captionDuration = this.group.add(choice("caption_duration", CaptionDuration.THREE_SECONDS));
    private final EnumSetting<CaptionPosition> captionPosition = this.group.add(choice("caption_position", CaptionPosition.BOTTOM_RIGHT));
    /**
     * Built by its own class without a key here, unlike the bool and choice settings.
     */
    private final ParticleViewDistanceSetting particleViewDistance = this.group.add(new ParticleViewDistanceSetting());
    private final BooleanSetting muteEmoteChat = this.group.add(bool("mute_emote_chat", false));
    private final BooleanSetting alwaysUseJavaHand = this.group.add(bool("always_use_java_hand", false));
    private final BooleanSetting nativeInventoryScreens = this.group.add(bool("native_inventory_screens", true));
    private final EnumSetting<NativeUiScale> nativeUiScale = this.group.add(choice("native_ui_scale", NativeUiScale.DEFAULT));
    private final EnumSetting<NativeCookingControlStyle> nativeCookingControls = this.group.add(choice("native_cooking_controls", NativeCookingControlStyle.MOUSE_AND_KEYBOARD));

    /**
     * bool("captions", false) gives key "captions" and label key
     * "bedrock_settings.viafabricplus.captions", so each new key needs a matching translation
     * entry.
     */
    private static BooleanSetting bool(final String key, final boolean defaultValue) {
        return new BooleanSetting(key, Component.translatable("bedrock_settings.viafabricplus." + key), defaultValue);
    }

    /**
     * The enum must also implement EnumSetting.EnumValue, as the bound requires.
     */
    private static <T extends Enum<T> & EnumSetting.EnumValue> EnumSetting<T> choice(final String key, final T defaultValue) {
        return new EnumSetting<>(key, Component.translatable("bedrock_settings.viafabricplus." + key), defaultValue);
    }

    /**
     * The group to register with the host.
     */
    public SettingGroup group() {
        return this.group;
    }

    public BooleanSetting captions() {
        return this.captions;
    }

    public BooleanSetting hideAmbientCaptions() {
        return this.hideAmbientCaptions;
    }

    public BooleanSetting hideOwnCaptions() {
        return this.hideOwnCaptions;
    }

    public EnumSetting<CaptionDuration> captionDuration() {
        return this.captionDuration;
    }

    public EnumSetting<CaptionPosition> captionPosition() {
        return this.captionPosition;
    }

    public ParticleViewDistanceSetting particleViewDistance() {
        return this.particleViewDistance;
    }

    public BooleanSetting muteEmoteChat() {
        return this.muteEmoteChat;
    }

    public BooleanSetting alwaysUseJavaHand() {
        return this.alwaysUseJavaHand;
    }

    public BooleanSetting nativeInventoryScreens() {
        return this.nativeInventoryScreens;
    }

    public EnumSetting<NativeUiScale> nativeUiScale() {
        return this.nativeUiScale;
    }

    public EnumSetting<NativeCookingControlStyle> nativeCookingControls() {
        return this.nativeCookingControls;
    }

}
