/*
 * Immutable fog configuration with a binary codec: a stack of layers, per-biome layers and default
 * distances, each mapping a medium name to a Distance. TYPE reads a version varint that must be 2,
 * then counted layers, counted biome entries and a defaults map, and rejects over-limit counts,
 * duplicate keys and trailing bytes. The canonical constructor copies and validates every
 * collection, so decoded and hand-built states alike are read-only. resolve picks a distance by
 * priority: the topmost layer that defines the medium, then the biome's layer, then the default.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record FogState(List<Layer> layers, Map<String, Layer> biomes, Map<String, Distance> defaults) {

    public static final String CHANNEL = "viabedrock:fog";
    /**
     * These limits apply both when counts are decoded and in the constructors; MAX_SETTINGS caps
     * the medium entries of any single distances map.
     */
    public static final int MAX_LAYERS = 16;
    public static final int MAX_BIOMES = 1024;
    private static final int MAX_SETTINGS = 16;
    /**
     * Shared state with nothing configured; resolve on it returns null for every medium.
     */
    public static final FogState EMPTY = new FogState(List.of(), Map.of(), Map.of());
    public static final Type<FogState> TYPE = new Type<>(FogState.class) {
        @Override
        public FogState read(final ByteBuf buffer) {
            // Only payload version 2 is accepted, and write always emits 2, so the two must change
            // together.
            if (Types.VAR_INT.readPrimitive(buffer) != 2) throw new IllegalArgumentException("Unsupported fog payload version");
            final int layerCount = boundedCount(buffer, MAX_LAYERS);
            final List<Layer> layers = new ArrayList<>(layerCount);
            for (int i = 0; i < layerCount; i++) layers.add(readLayer(buffer));
            final int biomeCount = boundedCount(buffer, MAX_BIOMES);
            final Map<String, Layer> biomes = new LinkedHashMap<>();
            for (int i = 0; i < biomeCount; i++) {
                final String identifier = Types.STRING.read(buffer);
                // Duplicates are detected here on the raw identifier; the constructor namespaces
                // the keys and checks for duplicates again.
                if (biomes.put(identifier, readLayer(buffer)) != null) throw new IllegalArgumentException("Duplicate fog biome");
            }
            final Map<String, Distance> defaults = readDistances(buffer);
            // Any bytes left after the defaults map are an error, so a payload must be consumed
            // exactly.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected fog payload fields");
            return new FogState(layers, biomes, defaults);
        }

        @Override
        public void write(final ByteBuf buffer, final FogState value) {
            Types.VAR_INT.writePrimitive(buffer, 2);
            Types.VAR_INT.writePrimitive(buffer, value.layers.size());
            // Sections are written in the order read consumes them, and entry order follows the
            // stored maps' iteration order.
            for (final Layer layer : value.layers) writeLayer(buffer, layer);
            Types.VAR_INT.writePrimitive(buffer, value.biomes.size());
            for (Map.Entry<String, Layer> entry : value.biomes.entrySet()) {
                Types.STRING.write(buffer, entry.getKey());
                writeLayer(buffer, entry.getValue());
            }
            writeDistances(buffer, value.defaults);
        }

        private static Layer readLayer(final ByteBuf buffer) {
            return new Layer(Types.STRING.read(buffer), readDistances(buffer));
        }

        private static void writeLayer(final ByteBuf buffer, final Layer layer) {
            Types.STRING.write(buffer, layer.identifier);
            writeDistances(buffer, layer.distances);
        }

        private static Map<String, Distance> readDistances(final ByteBuf buffer) {
            final int count = boundedCount(buffer, MAX_SETTINGS);
            final Map<String, Distance> distances = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                final String medium = Types.STRING.read(buffer);
                // Each distance is two floats, an int colour and a boolean read in that order, and
                // the Distance constructor validates them, so malformed values throw during
                // decoding.
                final Distance distance = new Distance(buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readBoolean());
                if (distances.put(medium, distance) != null) throw new IllegalArgumentException("Duplicate fog medium");
            }
            return distances;
        }

        private static void writeDistances(final ByteBuf buffer, final Map<String, Distance> distances) {
            Types.VAR_INT.writePrimitive(buffer, distances.size());
            for (Map.Entry<String, Distance> entry : distances.entrySet()) {
                Types.STRING.write(buffer, entry.getKey());
                final Distance distance = entry.getValue();
                buffer.writeFloat(distance.start).writeFloat(distance.end).writeInt(distance.color).writeBoolean(distance.renderRelative);
            }
        }

        // Rejects negative counts and anything above the maximum before a loop or collection uses
        // it; for example, a layer count of 17 fails against MAX_LAYERS of 16.
        private static int boundedCount(final ByteBuf buffer, final int maximum) {
            final int count = Types.VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > maximum) throw new IllegalArgumentException("Invalid fog payload count");
            return count;
        }
    };

    /**
     * Checks the layer and biome counts first, rejects biome keys that are empty or longer than
     * 256 characters, and stores biomes under Key.namespaced keys, so two keys that namespace to
     * the same value count as duplicates.
     */
    public FogState(final List<Layer> layers, Map<String, Layer> biomes, Map<String, Distance> defaults) {
        final List<Layer> immutableLayers = List.copyOf(layers);
        if (immutableLayers.size() > MAX_LAYERS || biomes.size() > MAX_BIOMES) {
            throw new IllegalArgumentException("Too many fog layers or biomes");
        }
        final Map<String, Layer> immutableBiomes = new LinkedHashMap<>();
        for (Map.Entry<String, Layer> entry : biomes.entrySet()) {
            if (entry.getKey().isEmpty() || entry.getKey().length() > 256) {
                throw new IllegalArgumentException("Invalid fog biome");
            }
            if (immutableBiomes.put(Key.namespaced(entry.getKey()), entry.getValue()) != null) {
                throw new IllegalArgumentException("Duplicate fog biome");
            }
        }
        // The LinkedHashMap serves only for duplicate detection; Map.copyOf makes the stored map
        // unmodifiable and does not keep insertion order.
        biomes = Map.copyOf(immutableBiomes);
        defaults = immutableDistances(defaults);
        this.layers = immutableLayers;
        this.biomes = biomes;
        this.defaults = defaults;
    }

    /**
     * Layers are scanned from the last index down, so with layers [A, B] where only A sets
     * "water", A's distance wins even if the biome also sets water. A null biome skips the biome
     * lookup, and null is returned when nothing defines the medium.
     */
    public Distance resolve(final String medium, final String biome) {
        for (int i = this.layers.size() - 1; i >= 0; i--) {
            final Distance distance = this.layers.get(i).distances.get(medium);
            if (distance != null) return distance;
        }
        final Layer biomeLayer = biome == null ? null : this.biomes.get(Key.namespaced(biome));
        final Distance biomeDistance = biomeLayer == null ? null : biomeLayer.distances.get(medium);
        return biomeDistance == null ? this.defaults.get(medium) : biomeDistance;
    }

    /**
     * Used by both Layer and the outer constructor: it caps entries at MAX_SETTINGS, requires
     * medium names of 1 to 64 characters and returns an unmodifiable copy.
     */
    private static Map<String, Distance> immutableDistances(final Map<String, Distance> distances) {
        if (distances.size() > MAX_SETTINGS) throw new IllegalArgumentException("Too many fog settings");
        for (String medium : distances.keySet()) {
            if (medium.isEmpty() || medium.length() > 64) throw new IllegalArgumentException("Invalid fog medium");
        }
        return Map.copyOf(distances);
    }

    /**
     * The identifier must be non-null and 1 to 256 characters long.
     */
    public record Layer(String identifier, Map<String, Distance> distances) {
        public Layer {
            if (identifier == null || identifier.isEmpty() || identifier.length() > 256) {
                throw new IllegalArgumentException("Invalid fog layer");
            }
            distances = immutableDistances(distances);
        }
    }

    public record Distance(float start, float end, int color, boolean renderRelative) {
        public Distance {
            // Both bounds must be finite with end at least 0 and start no greater than end, and
            // the colour's top 8 bits must be clear. Relative distances must lie within [-1, 1],
            // while absolute starts must not be negative; for example, start 0.2 and end 0.8 is a
            // valid relative distance.
            if (!Float.isFinite(start) || !Float.isFinite(end) || end < 0F || start > end || (color & 0xFF000000) != 0
                    || (renderRelative ? start < -1F || end > 1F : start < 0F)) {
                throw new IllegalArgumentException("Invalid fog distance");
            }
        }

        /**
         * Relative values are scaled by the render distance, so an end of 0.8 at render distance
         * 160 gives 128; absolute values are returned unchanged.
         */
        public float start(final float renderDistance) {
            return this.renderRelative ? this.start * renderDistance : this.start;
        }

        public float end(final float renderDistance) {
            return this.renderRelative ? this.end * renderDistance : this.end;
        }
    }

}
