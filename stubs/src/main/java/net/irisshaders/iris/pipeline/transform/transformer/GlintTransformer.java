// Stand-in for the shader mod's glint program transform (net.irisshaders.iris.pipeline.transform.transformer.GlintTransformer), the target of MixinIrisGlintTransform.
package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;

import net.irisshaders.iris.pipeline.transform.parameter.Parameters;

public final class GlintTransformer {
    private GlintTransformer() {
    }

    /**
     * The shader mod's own glint changes; the stand-in makes none.
     */
    public static void transform(final ASTParser parser, final TranslationUnit tree, final Root root, final Parameters parameters) {
    }
}
