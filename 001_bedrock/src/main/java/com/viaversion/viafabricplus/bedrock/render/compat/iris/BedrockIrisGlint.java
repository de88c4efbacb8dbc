/*
 * Patches vanilla shaders that Iris transforms so glint is drawn from its own textures. A caller
 * picks a Lighting mode from the pipeline's defines, and specialize appends a marker const to the
 * source. transform rewrites only sources that carry that marker: it injects the glint library, a
 * vertex step that writes two animated glint UVs and a light factor into varyings, and a fragment
 * sampler that takes over the pack's glint hooks. After linking, bindUniform gives the glint
 * uniform block a binding that no other block of the program uses.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.external_declaration.ExternalDeclaration;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.statement.CompoundStatement;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.util.Type;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Set;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;
import net.irisshaders.iris.pipeline.transform.transformer.CommonTransformer;
import net.irisshaders.iris.pipeline.transform.transformer.VaryingTransformer;

import org.lwjgl.opengl.GL33C;

public final class BedrockIrisGlint {
    public static final String SAMPLER = "BedrockGlintTexture";
    public static final int UNIT = 4;
    public static final String UNIFORM = "BedrockGlintInfo";
    // Bindings 0-6 are treated as taken.
    public static final int FIRST_UNIFORM_BINDING = 7;
    public static final String LIGHTMAP = "BedrockGlintLightmap";
    public static final int LIGHTMAP_UNIT = 2;

    /**
     * Name of the const that specialize appends; its presence in a parsed tree gates transform,
     * and its value selects the lighting branch in both stages.
     */
    private static final String LIGHTING = "vfpb_GlintLighting";
    /**
     * Varyings shared by the two stages: UV holds two glint UV pairs in xy and zw, and LIGHT holds
     * the per-vertex light factor.
     */
    private static final String UV = "iris_bedrock_GlintUv";
    private static final String LIGHT = "iris_bedrock_GlintLight";
    /**
     * Read once at class initialization, so a missing or unreadable resource makes class loading
     * fail instead of failing later during patching.
     */
    private static final String LIBRARY = library();

    private BedrockIrisGlint() {
    }

    public enum Lighting {
        /**
         * shaderValue is the integer the GLSL compares against: 0 leaves the vertex light at 1, 2
         * uses only the color modulator, and 1 also multiplies in the lightmap.
         */
        EXPLICIT(0), LIGHTMAP(1), UNLIT(2);

        private final int shaderValue;

        Lighting(final int shaderValue) {
            this.shaderValue = shaderValue;
        }
    }

    /**
     * IGNORE_LIGHTING is checked only when GLINT_LIGHTMAP is present, so a pipeline with
     * IGNORE_LIGHTING alone still gets EXPLICIT.
     */
    public static Lighting lighting(final RenderPipeline pipeline) {
        final Set<String> flags = pipeline.getShaderDefines().flags();
        return !flags.contains("GLINT_LIGHTMAP") ? Lighting.EXPLICIT
                : flags.contains("IGNORE_LIGHTING") ? Lighting.UNLIT : Lighting.LIGHTMAP;
    }

    /**
     * Returns -1 when the program has no glint block, otherwise the binding it assigned. Every
     * other active block's binding is marked used, so if other blocks sit on 7 and 9 the result is
     * 8; running out of bindings throws instead of sharing one.
     */
    public static int bindUniform(final int program) {
        final int block = GL33C.glGetUniformBlockIndex(program, UNIFORM);
        if (block == -1) return -1;

        final BitSet used = new BitSet();
        used.set(0, FIRST_UNIFORM_BINDING);
        final int blocks = GL33C.glGetProgrami(program, GL33C.GL_ACTIVE_UNIFORM_BLOCKS);
        for (int index = 0; index < blocks; index++) {
            if (index != block) {
                used.set(GL33C.glGetActiveUniformBlocki(program, index, GL33C.GL_UNIFORM_BLOCK_BINDING));
            }
        }
        final int binding = used.nextClearBit(FIRST_UNIFORM_BINDING);
        if (binding >= GL33C.glGetInteger(GL33C.GL_MAX_UNIFORM_BUFFER_BINDINGS)) {
            throw new IllegalStateException("No free native glint uniform-buffer binding");
        }
        GL33C.glUniformBlockBinding(program, block, binding);
        return binding;
    }

    /**
     * Null sources stay null. For example, LIGHTMAP appends const int vfpb_GlintLighting = 1;.
     */
    public static String specialize(final String source, final Lighting lighting) {
        if (source == null) return null;
        return source + "\nconst int " + LIGHTING + " = " + lighting.shaderValue + ";\n";
    }

    public static void transform(final ASTParser parser, final TranslationUnit tree, final Parameters parameters) {
        if (!(parameters instanceof VanillaParameters vanilla) || !tree.getRoot().identifierIndex.has(LIGHTING)) return;

        if (parameters.type == PatchShaderType.VERTEX || parameters.type == PatchShaderType.FRAGMENT) {
            // The library is parsed as its own unit with a version line in front. Its top-level
            // nodes are copied into a list before detaching, because detaching removes them from
            // the children being iterated.
            final var library = parser.parseTranslationUnit(tree.getRoot(), "#version 330 core\n" + LIBRARY);
            final ArrayList<ExternalDeclaration> nodes = new ArrayList<>(library.getChildren());
            nodes.forEach(ASTNode::detach);
            tree.injectNodes(ASTInjectionPoint.BEFORE_DECLARATIONS, nodes);
        }

        if (parameters.type == PatchShaderType.VERTEX) {
            CommonTransformer.addIfNotExists(tree.getRoot(), parser, tree, "iris_UV2",
                    Type.I32VEC2, StorageQualifier.StorageType.IN);
            tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
                    "uniform sampler2D " + LIGHTMAP + ";");
            tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
                    "void iris_bedrock_CaptureGlint();");
            // Putting the capture call first in main writes the varyings before the pack's own
            // main code runs.
            tree.prependMainFunctionBody(parser, "iris_bedrock_CaptureGlint();");
            // Lightmap coordinate example: an iris_UV2 of 0 maps to 0.5/16 and 240 maps to
            // 15.5/16, the centers of the first and last texels; the clamp holds larger values at
            // the last center.
            tree.parseAndInjectNode(parser, ASTInjectionPoint.END, """
                    void iris_bedrock_CaptureGlint() {
                        %s = vec4(
                            bedrock_glint_uv(iris_UV0, BedrockGlintAnimation.x, BedrockGlintAnimation.z),
                            bedrock_glint_uv(iris_UV0, BedrockGlintAnimation.y, BedrockGlintAnimation.w));
                        %s = vec3(1.0);
                        if (%s != 0) {
                            %s = iris_transforms.ColorModulator.rgb;
                            if (%s == 1) {
                                %s *= texture(%s,
                                    clamp(vec2(iris_UV2) / 256.0 + 0.5 / 16.0,
                                          vec2(0.5 / 16.0), vec2(15.5 / 16.0))).rgb;
                            }
                        }
                    }
                    """.formatted(UV, LIGHT, LIGHTING, LIGHT, LIGHTING, LIGHT, LIGHTMAP));
        } else if (parameters.type == PatchShaderType.FRAGMENT) {
            tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
                    "uniform sampler2D " + SAMPLER + ";", "vec3 iris_bedrock_SampleGlint();");
            // Route the shader pack's glint hooks to the native glint sampler.
            for (final var function : tree.getRoot().nodeIndex.getStream(FunctionDefinition.class).toList()) {
                final String name = function.getFunctionPrototype().getName().getName();
                if (!name.equals("mc_sampleGlint") && !name.equals("mc_hasGlint")) continue;
                // Functions are matched by name only, so every overload of either hook is
                // replaced.
                function.setBody((CompoundStatement) (Object) parser.parseStatement(tree.getRoot(), name.equals("mc_hasGlint")
                        ? "{ return true; }" : "{ return iris_bedrock_SampleGlint(); }"));
            }
            // Both layers wrap with fract, are summed, and are tinted by BedrockGlintColor and the
            // light, and the result is squared per channel. In EXPLICIT mode only
            // BedrockGlintTileLight scales it, because LIGHTING is 0.
            tree.parseAndInjectNode(parser, ASTInjectionPoint.END, """
                    vec3 iris_bedrock_SampleGlint() {
                        vec3 first = texture(%s, fract(%s.xy)).rgb;
                        vec3 second = texture(%s, fract(%s.zw)).rgb;
                        vec3 light = %s.rgb;
                        if (%s != 0) light *= %s;
                        vec3 radiance = (first + second) * %s.rgb * light;
                        return radiance * radiance;
                    }
                    """.formatted(SAMPLER, UV, SAMPLER, UV, "BedrockGlintTileLight", LIGHTING, LIGHT,
                    "BedrockGlintColor"));
        }
        // Runs for every stage that passed the gate, not only vertex and fragment.
        VaryingTransformer.add(parser, tree, vanilla, Type.F32VEC4, UV);
        VaryingTransformer.add(parser, tree, vanilla, Type.F32VEC3, LIGHT);
    }

    private static String library() {
        try (InputStream stream = BedrockIrisGlint.class.getResourceAsStream(
                "/assets/viafabricplus-bedrock/shaders/include/bedrock_glint.glsl")) {
            if (stream == null) throw new IOException("Missing native glint shader library");
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
}
