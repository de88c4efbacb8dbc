package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;
import com.viaversion.viafabricplus.bedrock.input.BedrockRemotePlayerMovement;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.viabedrock.ViaFabricPlusViaBedrockConfig;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockFurnacePreferences;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockNativeForms;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockNativeUiHurt;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;

import java.util.concurrent.atomic.AtomicReference;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.ViaBedrock;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The client entrypoint: registers the add-on's settings, payloads and receivers, and installs
 * its providers in the translator.
 */
public final class ViaFabricPlusBedrock implements ClientModInitializer {

    private static ViaFabricPlusBedrock instance;

    private final Logger logger = LogManager.getLogger(ViaFabricPlusBedrock.class);
    private final BedrockSettings settings = new BedrockSettings();
    /**
     * The selected Bedrock account; empty until one is signed in.
     */
    private final AtomicReference<BedrockAuthManager> account = new AtomicReference<>();

    public ViaFabricPlusBedrock() {
        instance = this;
    }

    public static ViaFabricPlusBedrock impl() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        ViaFabricPlus.api().registerSettingGroup(this.settings.group());
        ViaBedrock.init(ViaBedrock.getPlatform(), new ViaFabricPlusViaBedrockConfig(
            FabricLoader.getInstance().getConfigDir().resolve("viabedrock.properties").toFile(),
            ViaBedrock.getPlatform().getLogger()
        ));

        BedrockNativeBlocks.register();
        BedrockActorState.register();
        BedrockInputPermissions.register();
        BedrockMovementEffects.register();
        BedrockVehiclePredictions.register();
        BedrockPlayerCorrections.register();
        BedrockRemotePlayerMovement.register();
        BedrockItemUse.register();
        BedrockUiContext.register();
        BedrockHudOverlays.register();
        BedrockNativeUiHurt.register();
        BedrockNativeForms.register();
        BedrockFurnacePreferences.register();
    }

    public Logger logger() {
        return this.logger;
    }

    public BedrockSettings settings() {
        return this.settings;
    }

    public AtomicReference<BedrockAuthManager> account() {
        return this.account;
    }

}
