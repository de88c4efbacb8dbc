/*
 * Two caption positions whose label keys come from the lowercased constant name, so BOTTOM_RIGHT
 * gives "caption_position.bottom_right", independent of the default locale.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum CaptionPosition implements EnumSetting.EnumValue {

    TOP_RIGHT,
    BOTTOM_RIGHT;

    @Override
    public Component component() {
        return Component.translatable("bedrock_settings.viafabricplus.caption_position." + name().toLowerCase(Locale.ROOT));
    }

}
