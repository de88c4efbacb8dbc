// Stand-in for the shader mod's shared source transforms (net.irisshaders.iris.pipeline.transform.transformer.CommonTransformer).
package net.irisshaders.iris.pipeline.transform.transformer;

import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.type.qualifier.StorageQualifier;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.util.Type;

import java.util.Locale;

public final class CommonTransformer {
    private CommonTransformer() {
    }

    /**
     * Declares a global, e.g. "in ivec2 iris_UV2;", unless the source already names it.
     */
    public static void addIfNotExists(final Root root, final ASTParser parser, final TranslationUnit tree, final String name,
                                      final Type type, final StorageQualifier.StorageType storage) {
        if (root.identifierIndex.has(name)) return;
        tree.parseAndInjectNode(parser, ASTInjectionPoint.BEFORE_DECLARATIONS,
                storage.name().toLowerCase(Locale.ROOT) + " " + type.getMostCompactName() + " " + name + ";");
    }
}
