/*
 * Works out which geometry alias goes with which texture alias for a Bedrock entity by reading its
 * render controllers. collect turns each controller's geometry expression and each texture
 * expression into alias lists through select. select accepts either a direct "geometry.x" or
 * "texture.x" reference, or an array lookup whose elements must all be such references. When the
 * geometry and texture arrays share a recognised index query and have the same length, aliases are
 * paired by position; otherwise every combination is kept. Anything unresolved falls back to all,
 * the full cross product of the entity's geometries and textures.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;

final class EntityModelBindings {

    /**
     * Group 1 is the array name and group 2 the index expression; for example
     * "Array.skins[query.variant]" gives "Array.skins" and "query.variant".
     */
    private static final Pattern ARRAY = Pattern.compile("(?i)(array\\.[a-z0-9_.]+)\\[(.+)]");
    private static final Pattern QUERY = Pattern.compile("(?i)(?:query|q)\\.(variant|skin_id|mark_variant)");
    private static final Pattern PROPERTY = Pattern.compile("(?i)(?:query|q)\\.property\\((['\"])([a-z0-9_:.-]+)\\1\\)");

    static Set<Binding> collect(final BedrockEntityData entity, final Function<String, BedrockRenderController> controllers) {
        final Set<Binding> result = new LinkedHashSet<>();
        // An entity with no controllers gives no hint of pairing, so every geometry is bound to
        // every texture.
        if (entity.getControllers().isEmpty()) return all(entity);
        for (final BedrockEntityData.RenderController reference : entity.getControllers()) {
            final BedrockRenderController controller = controllers.apply(reference.identifier());
            // Returning all here throws away bindings already gathered from earlier controllers,
            // so one unresolvable controller widens the whole result.
            if (controller == null || controller.textureExpressions().isEmpty()) return all(entity);
            final Selection geometry = select(controller.geometryExpression(), "geometry.", controller.geometries(), entity.getGeometries());
            if (geometry == null) return all(entity);
            for (final String expression : controller.textureExpressions()) {
                final Selection texture = select(expression, "texture.", controller.textures(), entity.getTextures());
                if (texture == null) return all(entity);
                // Pairing by index needs both sides indexed by the same stable query. For example,
                // geometries [a, b] and textures [x, y], both indexed by q.variant, give (a,x) and
                // (b,y) instead of four pairs. A direct reference has a null query and always
                // takes the cross-product branch.
                if (geometry.query != null && geometry.query.equals(texture.query) && geometry.aliases.size() == texture.aliases.size()) {
                    for (int index = 0; index < geometry.aliases.size(); index++) {
                        result.add(new Binding(geometry.aliases.get(index), texture.aliases.get(index)));
                    }
                } else {
                    addAll(result, geometry.aliases, texture.aliases);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the expression is neither a known alias nor an array lookup. It also
     * returns null when no non-empty array of that name exists, or when any array element is not a
     * known alias. Array names match without regard to case.
     */
    private static Selection select(final String expression, final String prefix, final List<BedrockRenderController.Array> arrays, final Map<String, String> aliases) {
        final String value = expression.trim();
        final String direct = alias(value, prefix, aliases);
        if (direct != null) return new Selection(List.of(direct), null);
        final Matcher match = ARRAY.matcher(value);
        if (!match.matches()) return null;
        for (final BedrockRenderController.Array array : arrays) {
            if (array.name().equalsIgnoreCase(match.group(1)) && !array.values().isEmpty()) {
                final List<String> selected = new ArrayList<>();
                for (final String element : array.values()) {
                    final String name = alias(element.trim(), prefix, aliases);
                    if (name == null) return null;
                    selected.add(name);
                }
                // The query may be null when the index is not recognised, which later forces the
                // cross product.
                return new Selection(selected, stableQuery(match.group(2)));
            }
        }
        return null;
    }

    /**
     * Matches the prefix without regard to case, then looks for exactly one alias key equal to the
     * rest, ignoring case. If keys "Default" and "default" both exist, "default" is ambiguous and
     * gives null.
     */
    private static String alias(final String value, final String prefix, final Map<String, String> aliases) {
        if (!value.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        final String name = value.substring(prefix.length());
        String selected = null;
        for (final String key : aliases.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                if (selected != null) return null;
                selected = key;
            }
        }
        return selected;
    }

    /**
     * Whitespace is removed first, so "query.property( 'ns:x' )" becomes "property:ns:x" and
     * "q.Variant" becomes "variant". Both quotes must be the same character, and any other
     * expression gives null.
     */
    private static String stableQuery(final String expression) {
        final String value = expression.replaceAll("\\s+", "");
        final Matcher query = QUERY.matcher(value);
        if (query.matches()) return query.group(1).toLowerCase(Locale.ROOT);
        final Matcher property = PROPERTY.matcher(value);
        return property.matches() ? "property:" + property.group(2) : null;
    }

    private static Set<Binding> all(final BedrockEntityData entity) {
        final Set<Binding> result = new LinkedHashSet<>();
        addAll(result, entity.getGeometries().keySet(), entity.getTextures().keySet());
        return result;
    }

    private static void addAll(final Set<Binding> result, final Iterable<String> geometries, final Iterable<String> textures) {
        // The set drops pairs produced more than once by several controllers or texture
        // expressions.
        for (final String geometry : geometries) for (final String texture : textures) result.add(new Binding(geometry, texture));
    }

    private EntityModelBindings() {
    }

    record Binding(String geometry, String texture) {
    }

    private record Selection(List<String> aliases, String query) {
    }
}
