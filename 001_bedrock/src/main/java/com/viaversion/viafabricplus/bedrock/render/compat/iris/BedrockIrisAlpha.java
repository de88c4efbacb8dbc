/*
 * Rewrites Iris vanilla-style GLSL to add the Bedrock alpha test, the texture mask and the player
 * fade discards. The vertex stage declares position and model-view if they are absent and outputs
 * the source UV and the view depth. The fragment stage runs BedrockIrisMaskedTexture, declares
 * matching inputs and uniforms, inlines the fade library, and prepends two discard tests.
 * transform uses the iris_ names inside the Iris pipeline, while fallback runs a standalone
 * transformer with plain names. BedrockIrisAlphaUniforms uploads values to the public uniform
 * names.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.abstract_node.ASTNode;
import io.github.douira.glsl_transformer.ast.node.external_declaration.ExternalDeclaration;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.Parameters;
import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;

public final class BedrockIrisAlpha {
    public static final String ENABLED = "iris_bedrock_AlphaEnabled";
    public static final String REFERENCE = "iris_bedrock_AlphaReference";
    public static final String SAMPLER = "iris_bedrock_SourceTexture";
    public static final String PLAYER_FADE = "iris_bedrock_PlayerFade";
    private static final String UV = "iris_bedrock_SourceUv";
    private static final String DEPTH = "iris_bedrock_PlayerDepth";
    /**
     * Loaded during class initialization, so a missing resource throws an IllegalStateException
     * there and the class fails to initialize.
     */
    private static final String FADE_LIBRARY = fadeLibrary();

    private BedrockIrisAlpha() {
    }

    /**
     * Geometry or tessellation stages would sit between the vertex outputs and the fragment
     * inputs, so only direct vertex-to-fragment programs with a texture input, excluding clouds,
     * are patched.
     */
    public static boolean supports(final Parameters parameters) {
        return parameters instanceof VanillaParameters vanilla
            && vanilla.inputs.hasTex()
            && !vanilla.isClouds()
            && !vanilla.hasGeometry
            && !vanilla.hasTesselation;
    }

    /**
     * Makes the shader's own alpha test run only when the Bedrock test is off. For example
     * "discard;" becomes "if (iris_bedrock_AlphaEnabled == 0) {\ndiscard;\n}\n".
     */
    public static String javaAlphaTest(final String statement) {
        return "if (" + ENABLED + " == 0) {\n" + statement + "\n}\n";
    }

    public static void transform(final ASTParser parser, final TranslationUnit tree, final Parameters parameters) {
        // Unsupported parameters and shader types other than vertex or fragment are returned
        // untouched.
        if (!supports(parameters)) return;
        if (parameters.type == PatchShaderType.VERTEX) {
            vertex(parser, tree, "iris_UV0", "iris_Position", "iris_transforms.ModelViewMat");
        } else if (parameters.type == PatchShaderType.FRAGMENT) {
            fragment(parser, tree);
        }
    }

    /**
     * A new transformer is built on each call, and its vertex path uses the unprefixed UV0,
     * Position and ModelViewMat inputs.
     */
    public static String fallback(final String source, final boolean vertex) {
        final SingleASTTransformer<JobParameters> transformer = new SingleASTTransformer<>();
        transformer.setTransformation(tree -> {
            if (vertex) vertex(transformer, tree, "UV0", "Position", "ModelViewMat");
            else fragment(transformer, tree);
        });
        return transformer.transform(source);
    }

    private static void vertex(final ASTParser parser, final TranslationUnit tree, final String uv, final String position, final String modelView) {
        // The identifier index shows whether the shader already names the input, which avoids a
        // duplicate declaration.
        if (!tree.getRoot().identifierIndex.has(position)) {
            tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, "in vec3 " + position + ";");
        }
        // Only the Iris path reads the model-view matrix from the iris_transforms block, so the
        // block is declared when that name is missing. Any other modelView string gets no
        // declaration.
        if (modelView.startsWith("iris_transforms.") && !tree.getRoot().identifierIndex.has("iris_transforms")) {
            tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, """
                layout(std140) uniform iris_DynamicTransforms {
                    mat4 ModelViewMat; mat4 TextureMat; vec4 ColorModulator; vec3 ModelOffset;
                } iris_transforms;
                """);
        } else if (modelView.equals("ModelViewMat") && !tree.getRoot().identifierIndex.has(modelView)) {
            tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, "uniform mat4 ModelViewMat;");
        }
        tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
            "out vec2 " + UV + ";", "out float " + DEPTH + ";"
        );
        // The result is the view-space distance in front of the camera. For example, a vertex at
        // view z = -4 gives a depth of 4.
        tree.prependMainFunctionBody(parser, DEPTH + " = -(" + modelView + " * vec4(" + position + ", 1.0)).z;");
        tree.prependMainFunctionBody(parser, UV + " = " + uv + ";");
    }

    private static void fragment(final ASTParser parser, final TranslationUnit tree) {
        BedrockIrisMaskedTexture.transform(parser, tree);
        // These names and types must match the vertex outputs declared above, or the stages will
        // not link.
        tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
            "in vec2 " + UV + ";",
            "in float " + DEPTH + ";",
            "uniform int " + PLAYER_FADE + ";",
            "uniform int " + ENABLED + ";",
            "uniform float " + REFERENCE + ";",
            "uniform sampler2D " + SAMPLER + ";"
        );
        // A version line is added so the library parses as a standalone unit in the context of the
        // current root.
        final TranslationUnit library = parser.parseTranslationUnit(tree.getRoot(), "#version 330 core\n" + FADE_LIBRARY);
        // The children are copied first because detaching them changes the library's child list.
        // They must be detached before injection so each node has one parent.
        final ArrayList<ExternalDeclaration> declarations = new ArrayList<>(library.getChildren());
        declarations.forEach(ASTNode::detach);
        tree.injectNodes(ASTInjectionPoint.BEFORE_DECLARATIONS, declarations);
        tree.prependMainFunctionBody(parser,
            "if (" + PLAYER_FADE + " != 0 && !bedrock_player_visible(" + DEPTH + ", gl_FragCoord.xy)) discard;"
        );
        // This is prepended after the fade test, so it runs first. It discards unless the composed
        // alpha is strictly greater than the reference: with reference 0.5, alpha 0.5 discards,
        // and with reference -1 any alpha passes.
        tree.prependMainFunctionBody(parser,
            "if (" + ENABLED + " != 0 && !(iris_bedrock_Compose(texture(" + SAMPLER + ", " + UV + "), "
                + "texture(BedrockMaskTexture, " + UV + ")).a > " + REFERENCE + ")) { discard; }"
        );
    }

    /**
     * Reads the classpath resource as UTF-8. A null stream and I/O failures both surface as
     * IllegalStateException.
     */
    private static String fadeLibrary() {
        try (InputStream input = BedrockIrisAlpha.class.getResourceAsStream(
            "/assets/viafabricplus-bedrock/shaders/include/bedrock_player_fade.glsl"
        )) {
            if (input == null) throw new IllegalStateException("Missing native player fade shader");
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
