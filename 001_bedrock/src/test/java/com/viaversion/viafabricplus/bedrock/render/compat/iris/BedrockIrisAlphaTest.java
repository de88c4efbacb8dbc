/*
 * Checks the two ways BedrockIrisAlpha patches shaders for alpha testing and player fade. fallback
 * rewrites plain GLSL text: the vertex form records view-space depth, and the fragment form puts
 * an alpha discard and a fade discard ahead of main's body. transform runs inside a
 * glsl-transformer job after the shader mod's glint transform and leaves cloud programs unpatched.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;
import net.irisshaders.iris.pipeline.transform.transformer.GlintTransformer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockIrisAlphaTest {

    @Test
    void patchedShadersDiscardBelowTheReferenceAndFadeNearThePlayer() {
        final String vertex = BedrockIrisAlpha.fallback("#version 330 core\nin vec3 Position;\nin vec2 UV0;\nuniform mat4 ModelViewMat;\n"
            + "void main() {\n gl_Position = ModelViewMat * vec4(Position, 1.0);\n}\n", true);
        // Depth is the negated view-space z, so a point in front of the camera gets a positive
        // distance.
        assertTrue(vertex.contains("iris_bedrock_PlayerDepth = -(ModelViewMat * vec4(Position, 1.0f)).z;"), vertex);

        final String fragment = BedrockIrisAlpha.fallback("#version 330 core\nuniform sampler2D Sampler0;\nin vec2 texCoord0;\nout vec4 fragColor;\n"
            + "void main() {\n fragColor = texture(Sampler0, texCoord0);\n}\n", false);
        // The fade library is injected and both tests run before the shader's own body.
        assertTrue(fragment.contains("bool bedrock_player_visible(float depth, vec2 fragCoord)"), fragment);
        // The alpha test composes the source texture with the mask texture at the same UV and
        // discards unless the result's alpha exceeds the reference.
        assertTrue(fragment.contains("void main() { if (iris_bedrock_AlphaEnabled != 0 && !(iris_bedrock_Compose(texture(iris_bedrock_SourceTexture, iris_bedrock_SourceUv), "
            + "texture(BedrockMaskTexture, iris_bedrock_SourceUv)).a > iris_bedrock_AlphaReference)) { discard; } "
            + "if (iris_bedrock_PlayerFade != 0 && !bedrock_player_visible(iris_bedrock_PlayerDepth, gl_FragCoord.xy)) discard;"), fragment);
    }

    /**
     * As MixinIrisGlintTransform joins it: after the shader mod's glint transform of each program.
     */
    @Test
    void shaderPackProgramsArePatchedAfterTheGlintTransformUnlessTheyAreClouds() {
        final String source = "#version 330 core\nuniform sampler2D gtexture;\nin vec2 uv;\nout vec4 color;\nvoid main() {\n color = texture(gtexture, uv);\n}\n";
        final String patched = irisTransform(source, parameters(false));
        // Whitespace is collapsed because the transformer prints the code with its own spacing.
        assertTrue(patched.replaceAll("\\s+", " ").contains("void main() { if (iris_bedrock_AlphaEnabled != 0 && !(iris_bedrock_Compose(texture(iris_bedrock_SourceTexture, iris_bedrock_SourceUv)"), patched);
        // The patched program is one the glsl-transformer parses again.
        assertEquals(patched, irisTransform(patched, parameters(true)));

        // With the clouds flag set, none of the injected iris_bedrock names appear.
        assertFalse(irisTransform(source, parameters(true)).contains("iris_bedrock"));
    }

    private static VanillaParameters parameters(final boolean clouds) {
        // The last argument is the clouds flag the tests switch; the fragment shader type is
        // fixed.
        return new VanillaParameters(PatchShaderType.FRAGMENT, new VanillaParameters.Inputs(true), false, false, clouds);
    }

    private static String irisTransform(final String source, final VanillaParameters parameters) {
        final SingleASTTransformer<JobParameters> transformer = new SingleASTTransformer<>();
        // Both steps act on one tree in one job, glint first, the order the patch is joined in.
        transformer.setTransformation(tree -> {
            GlintTransformer.transform(transformer, tree, tree.getRoot(), parameters);
            BedrockIrisAlpha.transform(transformer, tree, parameters);
        });
        return transformer.transform(source);
    }
}
