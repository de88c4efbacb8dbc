/*
 * Five UI scale steps with offsets from 0 down to -4, one less per step, exposed through offset()
 * and labelled for the settings list.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import net.minecraft.network.chat.Component;

public enum NativeUiScale implements EnumSetting.EnumValue {

    DEFAULT(0),
    SMALLER(-1),
    SMALLER_TWO(-2),
    SMALLER_THREE(-3),
    SMALLEST(-4);

    private final int offset;

    NativeUiScale(final int offset) {
        this.offset = offset;
    }

    public int offset() {
        return offset;
    }

    @Override
    public Component component() {
        // Only DEFAULT gets a translated label; every other step shows its raw offset as text, so
        // SMALLER_TWO displays "-2".
        return this == DEFAULT ? Component.translatable("bedrock_settings.viafabricplus.native_ui_scale.default") : Component.literal(Integer.toString(offset));
    }

}
