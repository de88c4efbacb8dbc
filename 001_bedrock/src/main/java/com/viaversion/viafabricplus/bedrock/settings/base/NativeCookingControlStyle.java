/*
 * Two control styles, each pairing an integer input mode, read through inputMode(), with a key
 * suffix used only to build its translated label.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.viaversion.viafabricplus.api.settings.base.EnumSetting;

import net.minecraft.network.chat.Component;

public enum NativeCookingControlStyle implements EnumSetting.EnumValue {

    MOUSE_AND_KEYBOARD(1, "mouse"),
    TOUCH(2, "touch");

    private final int inputMode;
    private final String key;

    NativeCookingControlStyle(final int inputMode, final String key) {
        this.inputMode = inputMode;
        this.key = key;
    }

    public int inputMode() {
        return inputMode;
    }

    @Override
    public Component component() {
        // The suffix comes from the key field, not the constant name, so MOUSE_AND_KEYBOARD uses
        // "native_cooking_controls.mouse".
        return Component.translatable("bedrock_settings.viafabricplus.native_cooking_controls." + key);
    }

}
