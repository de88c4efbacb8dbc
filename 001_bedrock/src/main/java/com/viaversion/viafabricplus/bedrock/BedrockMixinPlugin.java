/*
 * Decides, while mixins load, which of this add-on's mixins are applied. shouldApplyMixin keeps a
 * mixin only when two things hold: the mod it depends on, if any, is loaded, and its target class
 * can be found as a resource on this class loader. Every other hook is left empty.
 */
package com.viaversion.viafabricplus.bedrock;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Leaves out the mixins whose target class is not on the class path (optional mods, libraries the
 * game may not ship) and those that inject into members another mod adds to a game class, unless
 * that mod is loaded.
 */
public final class BedrockMixinPlugin implements IMixinConfigPlugin {

    /**
     * Maps a mixin's full class name to the Fabric mod id it needs. A mixin missing from this map
     * needs no mod.
     */
    private static final Map<String, String> REQUIRED_MODS = Map.of(
        "com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris.MixinIrisNativeMaterialBinding", "iris"
    );

    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        final String mod = REQUIRED_MODS.get(mixinClassName);
        // The target is probed as a resource path, not loaded, so a.b.C is looked up as
        // a/b/C.class and no class is initialized by the check.
        return (mod == null || FabricLoader.getInstance().isModLoaded(mod))
            && BedrockMixinPlugin.class.getClassLoader().getResource(targetClassName.replace('.', '/') + ".class") != null;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the mixin config.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }

}
