/*
 * Hooks JOrbis codebook setup at its start. The static codebook it receives is adjusted before any
 * decoding tables are built from it. @Coerce lets the parameter be typed as Object, because the
 * real codebook type cannot be named here.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives a codebook without entries and without a value mapping one unused entry before it is decoded.
 */
@Mixin(targets = "com.jcraft.jorbis.CodeBook", remap = false)
public abstract class MixinJOrbisCodeBook {

    @Inject(method = "init_decode", at = @At("HEAD"))
    private void bedrock$admitEmptyCodebook(@Coerce final Object book, final CallbackInfoReturnable<Integer> cir) {
        final var codebook = (JOrbisStaticCodeBookAccess) book;
        // Only books with zero entries and map type 0 are touched; books with entries, or with a
        // value mapping, pass through unchanged.
        if (codebook.bedrock$entries() == 0 && codebook.bedrock$mapType() == 0) {
            codebook.bedrock$setEntries(1);
            // A single zero in the length list gives that one entry length zero, matching the
            // entry count of 1 set just above.
            codebook.bedrock$setLengthList(new int[1]);
        }
    }
}
