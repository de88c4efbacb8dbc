/*
 * Declares a hook that returns a GlProgram for a body and handoff shader key pair, plus a Key
 * record pairing a body and an emission key.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import com.mojang.renderpearl.backend.opengl.GlProgram;

import net.irisshaders.iris.pipeline.programs.ShaderKey;

public interface BedrockIrisEmission {
    GlProgram bedrock$emissionProgram(ShaderKey body, ShaderKey handoff);

    record Key(ShaderKey body, ShaderKey emission) {
    }
}
