/*
 * Caches the uniform locations of the Bedrock alpha patch for one linked GL program, then bind
 * uploads the current state of the shader alpha, fade, mask, pattern and tint. Any uniform the
 * program lacks has location -1, and GL ignores uploads to that location. Because glUniform*
 * writes to the program in use, bind has to be called while that program is current.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import com.viaversion.viafabricplus.bedrock.render.BedrockShaderAlpha;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderTint;

import static org.lwjgl.opengl.GL46C.glGetUniformLocation;
import static org.lwjgl.opengl.GL46C.glUniform1f;
import static org.lwjgl.opengl.GL46C.glUniform1i;
import static org.lwjgl.opengl.GL46C.glUniform4f;
import static org.lwjgl.opengl.GL46C.glUniform4fv;

public final class BedrockIrisAlphaUniforms {
    private final int enabled;
    private final int playerFade;
    private final int reference;
    private final int sampler;
    private final int opaque;
    private final int masked;
    private final int maskSampler;
    private final int tintEnabled;
    private final int tint;
    private final int patternCount;
    private final int patternColors;
    private final int patternUv;
    private final int patternSampler;

    public BedrockIrisAlphaUniforms(final int program) {
        enabled = glGetUniformLocation(program, BedrockIrisAlpha.ENABLED);
        playerFade = glGetUniformLocation(program, BedrockIrisAlpha.PLAYER_FADE);
        reference = glGetUniformLocation(program, BedrockIrisAlpha.REFERENCE);
        sampler = glGetUniformLocation(program, BedrockIrisAlpha.SAMPLER);
        opaque = glGetUniformLocation(program, "iris_bedrock_OpaqueInput");
        masked = glGetUniformLocation(program, "iris_bedrock_Masked");
        maskSampler = glGetUniformLocation(program, "BedrockMaskTexture");
        tintEnabled = glGetUniformLocation(program, "iris_bedrock_TintEnabled");
        tint = glGetUniformLocation(program, "iris_bedrock_Tint");
        patternCount = glGetUniformLocation(program, "iris_bedrock_PatternCount");
        // Arrays are looked up through element [0], and a vec4 array upload from that location
        // fills consecutive elements.
        patternColors = glGetUniformLocation(program, "iris_bedrock_PatternColors[0]");
        patternUv = glGetUniformLocation(program, "iris_bedrock_PatternUv[0]");
        patternSampler = glGetUniformLocation(program, "BedrockPatternTexture");
    }

    public void bind() {
        // NaN marks "no native alpha test", so it turns the test off and uploads a reference of 0.
        final float nativeReference = BedrockShaderAlpha.reference(Float.NaN);
        glUniform1i(enabled, Float.isNaN(nativeReference) ? 0 : 1);
        glUniform1i(playerFade, BedrockShaderAlpha.playerFade() ? 1 : 0);
        glUniform1f(reference, Float.isNaN(nativeReference) ? 0.0f : nativeReference);
        // A reference of exactly -1 flags opaque input. It also leaves the test enabled with a
        // threshold that any alpha passes.
        glUniform1i(opaque, nativeReference == -1.0F ? 1 : 0);
        // The samplers read texture units 0, 3 and 5 respectively, so the textures have to be
        // bound on those units.
        glUniform1i(sampler, 0);
        glUniform1i(masked, BedrockShaderAlpha.masked() ? 1 : 0);
        glUniform1i(maskSampler, 3);
        glUniform1i(patternSampler, 5);
        final var pattern = BedrockShaderPattern.current();
        // With no pattern the count is 0 and the arrays are not uploaded. The shader's previous
        // array values stay in place but count as zero layers.
        glUniform1i(patternCount, pattern == null ? 0 : pattern.layers().size());
        if (pattern != null) {
            // Each layer takes four floats: RGBA in colors, and offsetU, offsetV, scaleU, scaleV
            // in uv. Two layers give 8 floats each, with layer 1 at indices 4 to 7, which uploads
            // as two vec4 elements.
            final var colors = new float[pattern.layers().size() * 4];
            final var uv = new float[colors.length];
            for (int i = 0; i < pattern.layers().size(); i++) {
                final var layer = pattern.layers().get(i);
                colors[i * 4] = layer.red();
                colors[i * 4 + 1] = layer.green();
                colors[i * 4 + 2] = layer.blue();
                colors[i * 4 + 3] = layer.alpha();
                uv[i * 4] = layer.offsetU();
                uv[i * 4 + 1] = layer.offsetV();
                uv[i * 4 + 2] = layer.scaleU();
                uv[i * 4 + 3] = layer.scaleV();
            }
            glUniform4fv(patternColors, colors);
            glUniform4fv(patternUv, uv);
        }
        final var tint = BedrockShaderTint.current();
        // When there is no tint, only the flag is cleared and the old vec4 value is left as it
        // was.
        glUniform1i(tintEnabled, tint == null ? 0 : 1);
        if (tint != null) {
            glUniform4f(this.tint, tint.red(), tint.green(), tint.blue(), tint.alpha());
        }
    }
}
