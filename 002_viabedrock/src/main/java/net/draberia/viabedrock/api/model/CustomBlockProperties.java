/*
 * Holds one custom block state's data (Bedrock state string, Java state id, collision and
 * selection boxes, occlusion, light values and random offset) and moves it to and from a versioned
 * JSON document. encode sorts visuals by Java state and writes them under a header of format,
 * Bedrock protocol and Java protocol numbers. decode demands that same header, checks each entry's
 * field types by hand, lets Gson bind the record, and keys the result by Java state. The compact
 * constructor validates every instance however it is built, and the *At methods place the stored
 * block-local boxes at a world position shifted by that position's random offset.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

public record CustomBlockProperties(
    String bedrockState,
    int javaState,
    List<CustomBlockVisual.Box> collisionBoxes,
    List<CustomBlockVisual.Box> selectionBoxes,
    boolean occluding,
    int lightEmission,
    int lightDampening,
    CustomBlockOffset randomOffset
) {
    public static final String RESOURCE_PATH = "assets/viabedrock/custom_blocks.json";
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * These cap the states that encode and decode accept and the boxes in each list, which bounds
     * the work done on a large metadata document.
     */
    private static final int MAX_STATES = 4096;
    private static final int MAX_BOXES = 512;
    private static final Gson GSON = new Gson();

    public CustomBlockProperties {
        if (bedrockState == null || bedrockState.isBlank() || bedrockState.length() > 4096 || javaState < 0 || lightEmission < 0 || lightEmission > 15 || lightDampening < 0 || lightDampening > 15) {
            throw new IllegalArgumentException("Invalid custom block properties");
        }
        Objects.requireNonNull(randomOffset, "randomOffset");

        // Reassigning the parameters stores validated, unmodifiable copies, so later changes to
        // the caller's lists never reach the record.
        collisionBoxes = validatedBoxes(collisionBoxes);
        selectionBoxes = validatedBoxes(selectionBoxes);
    }

    public static CustomBlockProperties of(final CustomBlockVisual visual) {
        return new CustomBlockProperties(
            visual.bedrockState(),
            visual.javaState(),
            visual.collisionBoxes(),
            visual.selectionBoxes(),
            visual.occluding(),
            visual.lightEmission(),
            visual.lightDampening(),
            visual.randomOffset()
        );
    }

    public List<CustomBlockVisual.Box> collisionBoxesAt(final int x, final int y, final int z) {
        return this.translated(this.collisionBoxes, x, y, z, true);
    }

    public List<CustomBlockVisual.Box> selectionBoxesAt(final int x, final int y, final int z) {
        return this.translated(this.selectionBoxes, x, y, z, false);
    }

    public List<CustomBlockVisual.Box> cameraBoxesAt(final int x, final int y, final int z) {
        return NativeBlockGeometry.cameraBoxesAt(this.collisionBoxes, this.randomOffset, x, y, z);
    }

    /**
     * Shifts block-local boxes to world space at (x, y, z) plus the random offset for that
     * position. Collision boxes take only the floored offset and selection boxes take the exact
     * one. With x = 10 and offset x = -0.3, collision dx = 10 + floor(-0.3) = 9 while selection dx
     * = 9.7, so a box spanning 0..1 becomes 9..10 or 9.7..10.7.
     */
    private List<CustomBlockVisual.Box> translated(final List<CustomBlockVisual.Box> boxes, final int x, final int y, final int z, final boolean collision) {
        final CustomBlockOffset.Offset offset = this.randomOffset.at(x, y, z);
        // Collision boxes only follow the whole-block part of the random offset
        final float dx = collision ? x + (int) Math.floor(offset.x()) : x + offset.x();
        final float dy = collision ? y + (int) Math.floor(offset.y()) : y + offset.y();
        final float dz = collision ? z + (int) Math.floor(offset.z()) : z + offset.z();
        final List<CustomBlockVisual.Box> result = new ArrayList<>(boxes.size());
        for (final CustomBlockVisual.Box box : boxes) {
            final float minX = (float) box.minX() + dx;
            final float minY = (float) box.minY() + dy;
            final float minZ = (float) box.minZ() + dz;
            final float maxX = (float) box.maxX() + dx;
            final float maxY = (float) box.maxY() + dy;
            final float maxZ = (float) box.maxZ() + dz;
            // Boxes that are flat on an axis are dropped rather than returned, as are boxes that
            // collapse after float rounding; validatedBoxes lets flat boxes through because it
            // only rejects a min greater than its max.
            if (!(minX < maxX) || !(minY < maxY) || !(minZ < maxZ)) {
                continue;
            }
            result.add(new CustomBlockVisual.Box(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return List.copyOf(result);
    }

    /**
     * Sorting by Java state makes the same input produce the same JSON. The states array uses the
     * record's component names, which decode reads back.
     */
    public static JsonObject encode(final Collection<CustomBlockVisual> visuals) {
        if (visuals.size() > MAX_STATES) {
            throw new IllegalArgumentException("Too many custom block states");
        }
        final JsonObject result = new JsonObject();
        result.addProperty("format", 2);
        result.addProperty("bedrock_protocol", 2225);
        result.addProperty("java_protocol", ProtocolConstants.JAVA_VERSION.getVersion());
        result.add("states", GSON.toJsonTree(visuals.stream().sorted(Comparator.comparingInt(CustomBlockVisual::javaState)).map(CustomBlockProperties::of).toList()));
        return result;
    }

    /**
     * The first bad entry rejects the whole document, so callers get either every state or an
     * exception.
     */
    public static Map<Integer, CustomBlockProperties> decode(final JsonElement metadata) {
        final JsonObject root = metadata.getAsJsonObject();
        if (integer(root.get("format")) != 2 || integer(root.get("bedrock_protocol")) != 2225 || integer(root.get("java_protocol")) != ProtocolConstants.JAVA_VERSION.getVersion()) {
            throw new IllegalArgumentException("Unsupported custom block metadata version");
        }
        final JsonArray states = root.getAsJsonArray("states");
        if (states.size() > MAX_STATES) {
            throw new IllegalArgumentException("Too many custom block states");
        }
        final Map<Integer, CustomBlockProperties> result = new LinkedHashMap<>();
        for (final JsonElement state : states) {
            final JsonObject object = state.getAsJsonObject();
            // Strictly check the field types before letting Gson bind the record
            integer(object.get("javaState"));
            integer(object.get("lightEmission"));
            integer(object.get("lightDampening"));
            // occluding must be a JSON boolean literal, so a string such as "true" or a number is
            // refused before binding.
            if (!object.get("occluding").isJsonPrimitive() || !object.get("occluding").getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("Invalid custom block occlusion flag");
            }
            final JsonObject offset = object.getAsJsonObject("randomOffset");
            for (final String axis : List.of("x", "y", "z")) {
                // Each axis's steps value must be an integral number that fits a long;
                // longValueExact throws ArithmeticException for a fraction or an overflow, and the
                // value itself is discarded.
                offset.getAsJsonObject(axis).get("steps").getAsBigDecimal().longValueExact();
            }
            final CustomBlockProperties properties = GSON.fromJson(state, CustomBlockProperties.class);
            // putIfAbsent returns the earlier entry when a Java state repeats, so a duplicate
            // throws instead of silently replacing the first one.
            if (result.putIfAbsent(properties.javaState(), properties) != null) {
                throw new IllegalArgumentException("Duplicate custom block state");
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Accepts only JSON numbers with an exact int value. 3 and 3.0 pass, while 3.5 or 2147483648
     * make intValueExact throw ArithmeticException. A missing field, a string or a boolean throws
     * IllegalArgumentException.
     */
    private static int integer(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Expected an integer in custom block metadata");
        }
        return value.getAsBigDecimal().intValueExact();
    }

    /**
     * Refuses a null list, more than 512 boxes, null boxes, non-finite coordinates and boxes whose
     * min exceeds their max; equal min and max are allowed.
     */
    private static List<CustomBlockVisual.Box> validatedBoxes(final List<CustomBlockVisual.Box> boxes) {
        if (boxes == null || boxes.size() > MAX_BOXES) {
            throw new IllegalArgumentException("Too many custom block boxes");
        }
        for (final CustomBlockVisual.Box box : boxes) {
            if (box == null || !Double.isFinite(box.minX()) || !Double.isFinite(box.minY()) || !Double.isFinite(box.minZ()) || !Double.isFinite(box.maxX()) || !Double.isFinite(box.maxY()) || !Double.isFinite(box.maxZ()) || box.minX() > box.maxX() || box.minY() > box.maxY() || box.minZ() > box.maxZ()) {
                throw new IllegalArgumentException("Invalid custom block box");
            }
        }
        return List.copyOf(boxes);
    }
}
