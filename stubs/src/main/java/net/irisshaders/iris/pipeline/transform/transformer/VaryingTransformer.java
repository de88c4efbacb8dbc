// Stand-in for the shader mod's stage-linking transform (net.irisshaders.iris.pipeline.transform.transformer.VaryingTransformer).
package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.util.Type;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;

public final class VaryingTransformer {
    private VaryingTransformer() {
    }

    /**
     * Declares a value passed from the vertex to the fragment stage: "out" in the vertex stage,
     * "in" in the fragment stage.
     */
    public static void add(final ASTParser parser, final TranslationUnit tree, final VanillaParameters parameters, final Type type, final String name) {
        if (tree.getRoot().identifierIndex.has(name)) return;
        final String storage = parameters.type == PatchShaderType.VERTEX ? "out " : "in ";
        tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, storage + type.getMostCompactName() + " " + name + ";");
    }
}
