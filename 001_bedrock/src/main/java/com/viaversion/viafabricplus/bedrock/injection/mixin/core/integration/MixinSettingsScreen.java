/*
 * Lets the settings screen build custom rows for two Bedrock setting types. ActionSetting becomes
 * an ActionListEntry and ParticleViewDistanceSetting becomes a ParticleViewDistanceEntry.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.bedrock.screen.impl.settings.ActionListEntry;
import com.viaversion.viafabricplus.bedrock.screen.impl.settings.ParticleViewDistanceEntry;
import com.viaversion.viafabricplus.bedrock.settings.base.ActionSetting;
import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.impl.SettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SettingsScreen.class, remap = false)
public abstract class MixinSettingsScreen {

    /**
     * Runs before the original factory, and setting a return value cancels it. Any other setting
     * type falls through unchanged to the default entry.
     */
    @Inject(method = "entry", at = @At("HEAD"), cancellable = true)
    private static void createActionEntry(final Setting setting, final CallbackInfoReturnable<VFPListEntry> cir) {
        if (setting instanceof ActionSetting actionSetting) {
            cir.setReturnValue(new ActionListEntry(actionSetting));
        } else if (setting instanceof ParticleViewDistanceSetting particleSetting) {
            cir.setReturnValue(new ParticleViewDistanceEntry(particleSetting));
        }
    }

}
