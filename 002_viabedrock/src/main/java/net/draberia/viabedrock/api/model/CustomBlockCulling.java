/*
 * Converts per-state block culling metadata between JSON and validated records, and tests whether
 * face areas are hidden. encode gathers the culling object stored under KEY in each visual's model
 * JSON into a versioned document keyed by state id. decode checks those version numbers and size
 * limits before turning each entry into a Definition. A Definition holds, per Direction,
 * rectangles in face-local U/V coordinates, and covers decides whether one such list is fully
 * hidden by another. Rule pairs a Direction with a Condition and a flag, and rules parses a JSON
 * array of them.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

public final class CustomBlockCulling {

    /**
     * Member name that encode looks up in each visual's model JSON; its value is copied as is into
     * the states object.
     */
    public static final String KEY = "viabedrock_culling";
    public static final String RESOURCE_PATH = "assets/viabedrock/block_culling.json";
    /**
     * FORMAT, BEDROCK_PROTOCOL and the Java protocol version are written by encode and must match
     * exactly in decode, so a document from another pairing is rejected rather than misread.
     */
    private static final int FORMAT = 1;
    private static final int BEDROCK_PROTOCOL = 2225;
    /**
     * Upper bounds checked in Definition and decode, capping how much one metadata document can
     * allocate.
     */
    private static final int MAX_FACE_RECTANGLES = 16_384;
    private static final int MAX_CULLING_STATES = 4_096;
    private static final Gson GSON = new Gson();

    private CustomBlockCulling() {
    }

    /**
     * Serialises any object to a Gson tree with the shared GSON instance and Gson's default field
     * naming.
     */
    public static JsonElement json(final Object value) {
        return GSON.toJsonTree(value);
    }

    /**
     * More than 512 entries are rejected before any element is read; a non-array input fails in
     * getAsJsonArray. The result is immutable.
     */
    public static List<Rule> rules(final JsonElement json) {
        if (json.getAsJsonArray().size() > 512) {
            throw new IllegalArgumentException("Too many face culling rules");
        }
        final List<Rule> rules = new ArrayList<>();
        for (final JsonElement value : json.getAsJsonArray()) {
            rules.add(GSON.fromJson(value, Rule.class));
        }
        return List.copyOf(rules);
    }

    public static JsonObject encode(final Map<Integer, CustomBlockVisual> visuals) {
        final JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("bedrock_protocol", BEDROCK_PROTOCOL);
        root.addProperty("java_protocol", ProtocolConstants.JAVA_VERSION.getVersion());
        final JsonObject states = new JsonObject();
        // Entries are sorted by state id, so the same map always yields the same output order.
        // Each modelJson is parsed, and a state whose model has no KEY member is left out of
        // states entirely.
        visuals.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            final JsonObject model = JsonParser.parseString(entry.getValue().modelJson()).getAsJsonObject();
            if (model.has(KEY)) {
                states.add(String.valueOf(entry.getKey()), model.get(KEY));
            }
        });
        root.add("states", states);
        return root;
    }

    /**
     * Inverse of encode; returns an immutable map from state id to Definition.
     */
    public static Map<Integer, Definition> decode(final JsonElement json) {
        final JsonObject root = json.getAsJsonObject();
        // intValueExact throws if a version field is fractional or outside int range, so only an
        // exact integer match gets through.
        if (root.get("format").getAsBigDecimal().intValueExact() != FORMAT
                || root.get("bedrock_protocol").getAsBigDecimal().intValueExact() != BEDROCK_PROTOCOL
                || root.get("java_protocol").getAsBigDecimal().intValueExact() != ProtocolConstants.JAVA_VERSION.getVersion()) {
            throw new IllegalArgumentException("Unsupported block culling metadata version");
        }
        final JsonObject states = root.getAsJsonObject("states");
        if (states.size() > MAX_CULLING_STATES) {
            throw new IllegalArgumentException("Too many custom culling states");
        }
        final Map<Integer, Definition> definitions = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonElement> entry : states.entrySet()) {
            // Keys must parse as integers. "5" and "05" both become 5, so the second one gets a
            // non-null result from putIfAbsent and is rejected as a duplicate; any negative id is
            // rejected too.
            final int state = Integer.parseInt(entry.getKey());
            if (state < 0 || definitions.putIfAbsent(state, GSON.fromJson(entry.getValue(), Definition.class)) != null) {
                throw new IllegalArgumentException("Invalid custom culling state");
            }
        }
        return Map.copyOf(definitions);
    }

    /**
     * Returns true only when every target rectangle lies inside the union of covering; an empty
     * list on either side gives false. Each target rectangle is cut into U columns at every cover
     * edge strictly inside it, and each column must be covered along V by the covers that span its
     * whole width.
     */
    public static boolean covers(final List<Rectangle> target, final List<Rectangle> covering) {
        if (target.isEmpty() || covering.isEmpty()) {
            return false;
        }
        for (final Rectangle rectangle : target) {
            // The TreeSet sorts and dedupes the boundaries. Example: target [0,1]x[0,1] with
            // covers [0,0.5]x[0,1] and [0.5,1]x[0,1] gives {0, 0.5, 1}, so two columns, each fully
            // covered by one cover, and the result is true.
            final var boundaries = new TreeSet<Double>(List.of(rectangle.minU(), rectangle.maxU()));
            for (final Rectangle cover : covering) {
                if (cover.minU() > rectangle.minU() && cover.minU() < rectangle.maxU()) {
                    boundaries.add(cover.minU());
                }
                if (cover.maxU() > rectangle.minU() && cover.maxU() < rectangle.maxU()) {
                    boundaries.add(cover.maxU());
                }
            }
            final List<Double> columns = new ArrayList<>(boundaries);
            for (int column = 1; column < columns.size(); column++) {
                final double min = columns.get(column - 1);
                final double max = columns.get(column);
                // Only covers spanning the full column width count. No cover can end inside a
                // column, because each of its inner edges was added as a boundary.
                final List<Rectangle> intervals = covering.stream()
                        .filter(cover -> cover.minU() <= min && cover.maxU() >= max)
                        .sorted(Comparator.comparingDouble(Rectangle::minV))
                        .toList();
                // Sweep along V in minV order, stopping at a gap. Example: covers [0,0.4] and
                // [0.5,1] leave reached at 0.4, which is below maxV 1, so the method returns
                // false.
                double reached = rectangle.minV();
                for (final Rectangle interval : intervals) {
                    if (interval.minV() > reached) {
                        break;
                    }
                    reached = Math.max(reached, interval.maxV());
                    if (reached >= rectangle.maxV()) {
                        break;
                    }
                }
                if (reached < rectangle.maxV()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * axis is 0 for x, 1 for y and 2 for z; positive marks the face pointing toward increasing
     * coordinates. The constant order pairs opposites at ordinals 2k and 2k+1.
     */
    public enum Direction {
        DOWN(1, false),
        UP(1, true),
        NORTH(2, false),
        SOUTH(2, true),
        WEST(0, false),
        EAST(0, true);

        private final int axis;
        private final boolean positive;

        Direction(final int axis, final boolean positive) {
            this.axis = axis;
            this.positive = positive;
        }

        public int axis() {
            return this.axis;
        }

        public boolean positive() {
            return this.positive;
        }

        /**
         * Flips the lowest ordinal bit: NORTH (2) becomes SOUTH (3) and EAST (5) becomes WEST (4).
         * Reordering the constants breaks this.
         */
        public Direction opposite() {
            return values()[this.ordinal() ^ 1];
        }
    }

    public enum Condition {
        DEFAULT,
        SAME_BLOCK,
        SAME_BLOCK_PERMUTATION,
        SAME_CULLING_LAYER;

        /**
         * A null condition maps to DEFAULT, and any string other than the three lower-case names
         * throws.
         */
        public static Condition fromAuthored(final String condition) {
            return condition == null ? DEFAULT : switch (condition) {
                case "same_block" -> SAME_BLOCK;
                case "same_block_permutation" -> SAME_BLOCK_PERMUTATION;
                case "same_culling_layer" -> SAME_CULLING_LAYER;
                default -> throw new IllegalArgumentException("Unsupported authored culling condition: " + condition);
            };
        }
    }

    public record Rule(Direction direction, Condition condition, boolean cullAgainstFullAndOpaque) {
        public Rule {
            if (direction == null || condition == null) {
                throw new IllegalArgumentException("Missing culling rule direction or condition");
            }
        }
    }

    /**
     * Non-finite, empty or inverted extents are rejected, so covers can rely on minU < maxU and
     * minV < maxV.
     */
    public record Rectangle(double minU, double minV, double maxU, double maxV) {
        public Rectangle {
            if (!Double.isFinite(minU) || !Double.isFinite(minV) || !Double.isFinite(maxU) || !Double.isFinite(maxV) || minU >= maxU || minV >= maxV) {
                throw new IllegalArgumentException("Invalid culling face rectangle");
            }
        }
    }

    public record Definition(String identifier, String permutation, String layer, Map<Direction, List<Rectangle>> slices, Set<Direction> directions) {
        /**
         * Rejects nulls, strings over 4,096 characters, more than six slices and any slice over
         * MAX_FACE_RECTANGLES, then replaces both collections with unmodifiable copies.
         */
        public Definition {
            if (identifier == null || permutation == null || layer == null || slices == null || directions == null
                    || identifier.length() > 4_096 || permutation.length() > 4_096 || layer.length() > 4_096
                    || slices.size() > 6) {
                throw new IllegalArgumentException("Invalid custom culling definition");
            }
            final Map<Direction, List<Rectangle>> copy = new LinkedHashMap<>();
            slices.forEach((direction, rectangles) -> {
                if (direction == null || rectangles.size() > MAX_FACE_RECTANGLES) {
                    throw new IllegalArgumentException("Invalid culling face slice");
                }
                copy.put(direction, List.copyOf(rectangles));
            });
            slices = Map.copyOf(copy);
            // Copying through an EnumSet drops duplicates and makes iteration follow enum
            // declaration order, whatever order the input set had.
            final Set<Direction> orderedDirections = EnumSet.noneOf(Direction.class);
            orderedDirections.addAll(directions);
            directions = Collections.unmodifiableSet(orderedDirections);
        }

        /**
         * A direction without a slice yields an empty list, which covers treats as neither
         * covering nor covered.
         */
        public List<Rectangle> slice(final Direction direction) {
            return this.slices.getOrDefault(direction, List.of());
        }
    }
}
