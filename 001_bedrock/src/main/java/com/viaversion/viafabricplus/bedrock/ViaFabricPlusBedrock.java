/*
 * Sets up the Bedrock add-on when the Fabric client starts. The constructor publishes the single
 * instance through impl(). onInitializeClient then registers the settings group, initializes the
 * translator with a config file from the Fabric config directory, installs the skin, pack and
 * emote providers, and calls each feature's static register method. The instance also holds state
 * that other classes reach through its accessors: the logger, the settings, the selected account
 * and the appearance store.
 */
package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockNativeBlocks;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticlePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundPlayback;
import com.viaversion.viafabricplus.bedrock.appearance.ViaFabricPlusBuiltinResourcePackProvider;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPayloads;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;
import com.viaversion.viafabricplus.bedrock.input.BedrockRemotePlayerMovement;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.provider.viabedrock.ViaFabricPlusEmoteProvider;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.provider.viabedrock.ViaFabricPlusSkinProvider;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.viabedrock.ViaFabricPlusViaBedrockConfig;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorOcclusion;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockFurnacePreferences;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;
import com.viaversion.viafabricplus.bedrock.screen.form.BedrockNativeForms;
import com.viaversion.viafabricplus.bedrock.screen.npc.BedrockNativeNpcs;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockNativeUiHurt;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.platform.providers.ViaProviders;

import java.util.concurrent.atomic.AtomicReference;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The client entrypoint: registers the add-on's settings, payloads and receivers, and installs
 * its providers in the translator.
 */
public final class ViaFabricPlusBedrock implements ClientModInitializer {

    /**
     * Set by the constructor; impl() returns null until the entrypoint object has been created.
     */
    private static ViaFabricPlusBedrock instance;

    private final Logger logger = LogManager.getLogger(ViaFabricPlusBedrock.class);
    private final BedrockSettings settings = new BedrockSettings();
    /**
     * The selected Bedrock account; empty until one is signed in.
     */
    private final AtomicReference<BedrockAuthManager> account = new AtomicReference<>();
    /**
     * Appearances live under viafabricplus-bedrock/appearances inside the Fabric config directory;
     * the path is resolved when this instance is built.
     */
    private final BedrockAppearanceStore appearances = new BedrockAppearanceStore(FabricLoader.getInstance().getConfigDir().resolve("viafabricplus-bedrock/appearances"));

    public ViaFabricPlusBedrock() {
        // Publishing here makes impl() usable as soon as the entrypoint object exists, even before
        // onInitializeClient runs.
        instance = this;
    }

    public static ViaFabricPlusBedrock impl() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        ViaFabricPlus.api().registerSettingGroup(this.settings.group());
        // Initializes the translator with its existing platform and with a config read from
        // viabedrock.properties in the Fabric config directory. The providers below are installed
        // only after this call.
        ViaBedrock.init(ViaBedrock.getPlatform(), new ViaFabricPlusViaBedrockConfig(
            FabricLoader.getInstance().getConfigDir().resolve("viabedrock.properties").toFile(),
            ViaBedrock.getPlatform().getLogger()
        ));

        // The translator serves this client in the same process: it asks the client for the login
        // skin and the bundled packs, and hands it the emotes.
        final ViaProviders providers = Via.getManager().getProviders();
        // Each use call installs this add-on's implementation for that provider type in Via's
        // provider registry.
        providers.use(SkinProvider.class, new ViaFabricPlusSkinProvider());
        final ViaFabricPlusBuiltinResourcePackProvider builtinPacks = new ViaFabricPlusBuiltinResourcePackProvider();
        // prepare() finishes before the provider is installed, so the translator cannot reach the
        // packs before they are ready.
        builtinPacks.prepare();
        providers.use(BuiltinResourcePackProvider.class, builtinPacks);
        providers.use(EmoteProvider.class, new ViaFabricPlusEmoteProvider());

        // Emote playback needs three things: its own registration, a key binding, and a hook that
        // calls tick() at the end of every client tick.
        BedrockEmotePlayback.register();
        KeyBindingHelper.registerKeyBinding(BedrockEmotePlayback.KEY);
        ClientTickEvents.END_CLIENT_TICK.register(client -> BedrockEmotePlayback.tick());
        BedrockSkinChange.register();

        // Each remaining feature wires up its own handlers through a static register(); all of
        // them are called once, here, in this order.
        BedrockSoundPlayback.register();
        BedrockParticlePlayback.register();
        BedrockNativeBlocks.register();
        BedrockActorState.register();
        BedrockActorOcclusion.register();
        BedrockFog.register();
        BedrockCameraPayloads.register();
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
        BedrockNativeNpcs.register();
        BedrockNativeContainers.register();
        BedrockFurnacePreferences.register();
    }

    /**
     * Named after this class; other classes log through impl().logger().
     */
    public Logger logger() {
        return this.logger;
    }

    public BedrockSettings settings() {
        return this.settings;
    }

    /**
     * Callers get the reference itself rather than its value, so a set through it changes the
     * account that every other holder sees.
     */
    public AtomicReference<BedrockAuthManager> account() {
        return this.account;
    }

    /**
     * One store for the whole client, created together with this instance.
     */
    public BedrockAppearanceStore appearances() {
        return this.appearances;
    }

}
