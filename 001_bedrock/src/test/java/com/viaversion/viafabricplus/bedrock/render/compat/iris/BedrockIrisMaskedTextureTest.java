/*
 * Runs BedrockIrisMaskedTexture over a fragment shader where the actor sampler gtexture reaches
 * texture() directly, through texture2D, and through a helper taking a sampler parameter. The
 * expected output threads a bool through the helper so each call site tells it whether the sampler
 * is the actor texture. Samples of other samplers, such as noise, stay untouched.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockIrisMaskedTextureTest {

    @Test
    void actorTextureSamplesAreRoutedThroughTheMaskEvenInsideHelpers() {
        final SingleASTTransformer<JobParameters> transformer = new SingleASTTransformer<>();
        transformer.setTransformation(tree -> BedrockIrisMaskedTexture.transform(transformer, tree));
        final String patched = transformer.transform("""
            #version 330 core
            uniform sampler2D gtexture;
            uniform sampler2D noise;
            in vec2 uv;
            out vec4 color;
            vec4 albedo(sampler2D source, vec2 at) { return texture(source, at); }
            void main() { color = albedo(gtexture, uv) + texture(noise, uv) + texture2D(gtexture, uv); }
            """).replaceAll("\\s+", " ");

        // The helper learns from its caller whether it samples the actor texture.
        assertTrue(patched.contains("albedo(sampler2D source, vec2 at, bool iris_bedrock_arg0)"), patched);
        // Inside the helper the sample goes through the wrapper with the flag passed down by the
        // caller.
        assertTrue(patched.contains("iris_bedrock_texture2(source, at, iris_bedrock_arg0)"), patched);
        // The caller passing gtexture supplies true for the new parameter.
        assertTrue(patched.contains("albedo(gtexture, uv, true)"), patched);
        assertTrue(patched.contains("texture(noise, uv)"), patched);
        // The direct texture2D sample of gtexture is routed through the same wrapper with a
        // literal true.
        assertTrue(patched.contains("iris_bedrock_texture2(gtexture, uv, true)"), patched);
        // texture and texture2D of equal arity share one wrapper.
        assertEquals(1, patched.split("vec4 iris_bedrock_texture2\\(sampler2D", -1).length - 1, patched);
    }
}
