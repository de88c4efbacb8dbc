/*
 * Looks up a glint program by Iris shader key and lighting mode; Key pairs those two with
 * component-based equality.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import com.mojang.renderpearl.backend.opengl.GlProgram;

import net.irisshaders.iris.pipeline.programs.ShaderKey;

public interface BedrockIrisGlintPrograms {
    GlProgram bedrock$glintProgram(final ShaderKey key, final BedrockIrisGlint.Lighting lighting);

    record Key(ShaderKey body, BedrockIrisGlint.Lighting lighting) {
    }
}
