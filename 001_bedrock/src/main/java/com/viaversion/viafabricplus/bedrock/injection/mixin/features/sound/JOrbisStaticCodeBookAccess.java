/*
 * Reaches into JOrbis's package-private static codebook so the entry count, map type and length
 * list can be read and rewritten; remap is off because this is a library class, not a game class.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.jcraft.jorbis.StaticCodeBook", remap = false)
public interface JOrbisStaticCodeBookAccess {

    @Accessor("entries")
    int bedrock$entries();

    @Accessor("entries")
    void bedrock$setEntries(final int entries);

    @Accessor("maptype")
    int bedrock$mapType();

    @Accessor("lengthlist")
    void bedrock$setLengthList(final int[] lengths);
}
