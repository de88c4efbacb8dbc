/*
 * Rewrites 2D texture sampling so that samples of the actor's main texture go through generated
 * wrappers, which can swap in a source texture, compose a mask, layer patterns, tint and force
 * opacity, all controlled by uniforms. transform makes three passes over one parse. It finds
 * helper functions with sampler2D parameters. It rewrites calls: helper calls get a bool per
 * forwarded sampler, and recognized sampling calls are renamed to a wrapper that takes a bool
 * actor argument. Finally it appends the matching bool parameters to helper prototypes and injects
 * the uniforms, the compose function and each wrapper that was used.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import io.github.douira.glsl_transformer.ast.node.Identifier;
import io.github.douira.glsl_transformer.ast.node.TranslationUnit;
import io.github.douira.glsl_transformer.ast.node.declaration.FunctionParameter;
import io.github.douira.glsl_transformer.ast.node.expression.Expression;
import io.github.douira.glsl_transformer.ast.node.expression.ReferenceExpression;
import io.github.douira.glsl_transformer.ast.node.expression.unary.FunctionCallExpression;
import io.github.douira.glsl_transformer.ast.node.external_declaration.FunctionDefinition;
import io.github.douira.glsl_transformer.ast.node.type.FullySpecifiedType;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinFixedTypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.BuiltinNumericTypeSpecifier;
import io.github.douira.glsl_transformer.ast.node.type.specifier.FunctionPrototype;
import io.github.douira.glsl_transformer.ast.query.Root;
import io.github.douira.glsl_transformer.ast.transform.ASTInjectionPoint;
import io.github.douira.glsl_transformer.ast.transform.ASTParser;
import io.github.douira.glsl_transformer.util.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class BedrockIrisMaskedTexture {
    public static final String ENABLED = "iris_bedrock_Masked";
    public static final String TINT_ENABLED = "iris_bedrock_TintEnabled";
    public static final String TINT = "iris_bedrock_Tint";
    public static final String SAMPLER = "BedrockMaskTexture";
    public static final int UNIT = 3;
    public static final String OPAQUE = "iris_bedrock_OpaqueInput";
    // Ordered pattern slots are sampled from one shared atlas.
    public static final String PATTERN_COUNT = "iris_bedrock_PatternCount";
    public static final String PATTERN_COLORS = "iris_bedrock_PatternColors";
    public static final String PATTERN_UV = "iris_bedrock_PatternUv";
    public static final String PATTERN_SAMPLER = "BedrockPatternTexture";
    public static final int PATTERN_UNIT = 5;

    /**
     * Sampler names treated as the actor texture when they are passed directly and are not a
     * parameter of the enclosing function.
     */
    private static final Set<String> PRIMARY = Set.of("tex", "texture", "gtexture", "u_MainSampler", "Sampler0");

    private BedrockIrisMaskedTexture() {
    }

    public static void transform(final ASTParser parser, final TranslationUnit tree) {
        final Root root = tree.getRoot();
        final List<FunctionPrototype> prototypes = root.nodeIndex.getStream(FunctionPrototype.class).toList();

        // Forward any existing sampler parameter through helper functions, so samplers
        // used inside helpers learn from their callers whether they are the actor texture.
        final Map<Signature, Set<Integer>> arguments = new HashMap<>();
        for (final var prototype : prototypes) {
            // Signatures match by name and argument count only, and a forward declaration shares
            // its key with its definition. The TreeSet keeps indices unique and ascending; both
            // the call pass and the prototype pass iterate in that order, so appended arguments
            // line up with appended parameters.
            final var key = new Signature(prototype.getName().getName(), prototype.getParameters().size());
            for (int index = 0; index < key.count(); index++) {
                if (sampler(prototype.getParameters().get(index))) {
                    arguments.computeIfAbsent(key, signature -> new TreeSet<>()).add(index);
                }
            }
        }

        final Set<Sample> samples = new LinkedHashSet<>();
        for (final var call : root.nodeIndex.getStream(FunctionCallExpression.class).toList()) {
            if (call.getFunctionName() == null) continue;
            final String name = call.getFunctionName().getName();
            final int count = call.getParameters().size();
            final var forwarded = arguments.get(new Signature(name, count));
            if (forwarded != null) {
                // Arguments are appended after the originals, so the original indices stay valid.
                // For example, given foo(sampler2D a, vec2 uv), the call foo(gtexture, uv) becomes
                // foo(gtexture, uv, true).
                for (final int index : forwarded) {
                    call.getParameters().add(parser.parseExpression(root,
                            nativeArgument(call, call.getParameters().get(index))));
                }
                continue;
            }
            // A first argument already known not to be the actor texture leaves the call
            // unchanged.
            if (count < 2) continue;
            final String nativeArgument = nativeArgument(call, call.getParameters().getFirst());
            final var sample = Sample.of(name, count);
            if (sample == null || nativeArgument.equals("false")) continue;

            // Inside a helper the appended argument is the forwarded flag, so texture(a, uv) in
            // foo becomes iris_bedrock_texture2(a, uv, iris_bedrock_arg0). The LinkedHashSet emits
            // each wrapper once, in first-use order.
            samples.add(sample);
            call.getFunctionName().setName(sample.wrapper());
            call.getParameters().add(parser.parseExpression(root, nativeArgument));
        }

        for (final var prototype : prototypes) {
            final var forwarded = arguments.get(new Signature(prototype.getName().getName(),
                    prototype.getParameters().size()));
            if (forwarded == null) continue;
            for (final int index : forwarded) {
                // The name uses the sampler's original index, which matches what nativeArgument
                // produced for calls inside that function.
                final FunctionParameter parameter = root.indexNodes(() -> new FunctionParameter(
                        new FullySpecifiedType(new BuiltinNumericTypeSpecifier(Type.BOOL)),
                        new Identifier(flag(index))));
                prototype.getParameters().add(parameter);
            }
        }

        final var declarations = new ArrayList<String>();
        declarations.add("uniform int " + ENABLED + ";");
        declarations.add("uniform int " + OPAQUE + ";");
        declarations.add("uniform int " + TINT_ENABLED + ";");
        declarations.add("uniform vec4 " + TINT + ";");
        declarations.add("uniform sampler2D " + SAMPLER + ";");
        declarations.add("uniform int " + PATTERN_COUNT + ";");
        declarations.add("uniform vec4 " + PATTERN_COLORS + "[7];");
        declarations.add("uniform vec4 " + PATTERN_UV + "[7];");
        declarations.add("uniform sampler2D " + PATTERN_SAMPLER + ";");
        // Example: a mask of (0,0,0,0), or any mask with alpha 1, gives keepBase 0 and returns the
        // mask, while (1,0,0,0.5) gives ceil(0.5) = 1 and keeps the base.
        declarations.add("""
                vec4 iris_bedrock_Compose(vec4 base, vec4 mask) {
                    if (iris_bedrock_Masked == 0) return base;
                    float keepBase = clamp(ceil((mask.r + mask.g + mask.b) * (1.0 - mask.a)), 0.0, 1.0);
                    return mix(mask, base, keepBase);
                }
                """);
        // Wrappers come after the uniforms and the compose function they use.
        for (final var sample : samples) declarations.add(sample.source());
        tree.parseAndInjectNodes(parser, ASTInjectionPoint.BEFORE_DECLARATIONS, declarations.toArray(String[]::new));
    }

    private static boolean sampler(final FunctionParameter parameter) {
        return parameter.getType().getTypeSpecifier() instanceof BuiltinFixedTypeSpecifier builtin
                && builtin.type == BuiltinFixedTypeSpecifier.BuiltinType.SAMPLER2D;
    }

    private static String flag(final int index) {
        return "iris_bedrock_arg" + index;
    }

    /**
     * Returns the GLSL text of the actor flag. A parameter of the enclosing function yields its
     * forwarded flag if it is a sampler2D and false otherwise, and it shadows a global of the same
     * name. Other identifiers are true only when listed in PRIMARY, and non-identifier expressions
     * such as an array element are false.
     */
    private static String nativeArgument(final FunctionCallExpression call, final Expression expression) {
        if (expression instanceof ReferenceExpression reference) {
            final String name = reference.getIdentifier().getName();
            final FunctionDefinition definition = call.getAncestor(FunctionDefinition.class);
            if (definition != null) {
                final var parameters = definition.getFunctionPrototype().getParameters();
                for (int index = 0; index < parameters.size(); index++) {
                    final var parameter = parameters.get(index);
                    if (parameter.getName() != null && parameter.getName().getName().equals(name)) {
                        return sampler(parameter) ? flag(index) : "false";
                    }
                }
            }
            return PRIMARY.contains(name) ? "true" : "false";
        }
        return "false";
    }

    private record Signature(String name, int count) {
    }

    private record Sample(String function, int count, String parameters, String arguments) {
        /**
         * count includes the image and the coordinate, so texture with 3 arguments is the bias
         * form. Any other name or count yields null, and that call is left unwrapped.
         */
        private static Sample of(final String name, final int count) {
            return switch (name) {
                case "texture", "texture2D" -> count == 2
                        ? new Sample("texture", count, "", "")
                        : count == 3 ? new Sample("texture", count, ", float bias", ", bias") : null;
                case "textureLod", "texture2DLod" -> count == 3
                        ? new Sample("textureLod", count, ", float lod", ", lod") : null;
                case "textureGrad", "texture2DGradARB" -> count == 4
                        ? new Sample("textureGrad", count, ", vec2 dx, vec2 dy", ", dx, dy") : null;
                default -> null;
            };
        }

        private String patternArguments() {
            // Scale the gradients along with the pattern's UV transform.
            return function.equals("textureGrad")
                    ? ", dx * transform.zw, dy * transform.zw" : arguments;
        }

        private String wrapper() {
            return "iris_bedrock_" + function + count;
        }

        /**
         * When masking, tinting or patterns are active, actor samples read
         * iris_bedrock_SourceTexture instead of the passed image. Patterns then blend in order by
         * their alpha, tint scales rgb in proportion to alpha, and opacity forces alpha 1 only
         * when untinted. PATTERN_COUNT must stay within the seven array entries.
         */
        private String source() {
            return """
                    vec4 %1$s(sampler2D image, vec2 uv%2$s, bool actor) {
                    vec4 color;
                    if (actor && %3$s != 0) color = iris_bedrock_Compose(%4$s(iris_bedrock_SourceTexture, uv%6$s), %4$s(%7$s, uv%6$s));
                    else if (actor && (%8$s != 0 || %13$s != 0)) color = %4$s(iris_bedrock_SourceTexture, uv%6$s);
                    else color = %4$s(image, uv%6$s);
                    if (actor) for (int i = 0; i < %13$s; i++) {
                    vec4 transform = %10$s[i];
                    vec4 layer = %4$s(%12$s, uv * transform.zw + transform.xy%11$s) * %9$s[i];
                    color.rgb = mix(color.rgb, layer.rgb, layer.a);
                    }
                    if (actor && %8$s != 0) {
                    color.rgb = mix(color.rgb, color.rgb * %5$s.rgb, color.a);
                    color.a *= %5$s.a;
                    }
                    if (actor && %14$s != 0 && %8$s == 0) color.a = 1.0;
                    return color;
                    }""".formatted(wrapper(), parameters, ENABLED, function, TINT, arguments, SAMPLER,
                    TINT_ENABLED, PATTERN_COLORS, PATTERN_UV, patternArguments(),
                    PATTERN_SAMPLER, PATTERN_COUNT, OPAQUE);
        }
    }
}
