/*
 * Keeps Bedrock world clock state so clock times can be reported and advanced between packets.
 * readUpdates parses clock packets into samples keyed by clock id, each stamped with the client
 * tick at arrival. project later adds the ticks elapsed since then unless the clock is paused. A
 * legacy overworld clock set through setLegacyTime stands in until a clock packet updates the
 * overworld, which clears it. daylightCycle makes overworld clocks report as paused while the
 * cycle is off, and updateDayCycle rebases times when it toggles.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.exception.InformativeException;
import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class WorldClockTracker implements StorableObject {

    private static final int SYNC_STATE = 0;
    private static final int INITIALIZE_REGISTRY = 1;
    /**
     * Upper bound on both the clock count and the per-clock time marker count read from a packet.
     */
    private static final int MAX_CLOCKS = 256;

    private final Map<Long, String> clockNames = new HashMap<>();
    /**
     * Insertion ordered, so currentClocks lists clocks in registry order.
     */
    private final Map<Long, ClockSample> clocks = new LinkedHashMap<>();
    private LegacyClock legacyOverworld;
    private boolean daylightCycle = true;

    public void setLegacyTime(final long gameTime, final long time, final boolean running) {
        // Registry overworld samples are dropped so the legacy clock is the sole overworld source;
        // names are normalised with Key.namespaced before comparison.
        clocks.values().removeIf(clock -> Key.namespaced(clock.wireUpdate().name()).equals("minecraft:overworld"));
        this.legacyOverworld = new LegacyClock(gameTime, time, running);
        this.daylightCycle = running;
    }

    public Optional<ClockUpdate> updateDayCycle(final long gameTime, final int clientTick, final boolean running) {
        if (this.legacyOverworld != null) {
            this.daylightCycle = running;
            if (this.legacyOverworld.running() == running) return Optional.empty();
            // Example: a clock at gameTime 1000 with time 6000, running, stopped at gameTime 1200,
            // gives time 6200 and paused=true. Resuming from a stop adds nothing, and negative
            // gaps clamp to 0.
            final long time = this.legacyOverworld.time() + (this.legacyOverworld.running() ? Math.max(0L, gameTime - this.legacyOverworld.gameTime()) : 0L);
            this.setLegacyTime(gameTime, time, running);
            return Optional.of(new ClockUpdate("minecraft:overworld", time, !running));
        }

        if (daylightCycle == running) return Optional.empty();
        ClockUpdate changed = null;
        for (final Map.Entry<Long, ClockSample> entry : clocks.entrySet()) {
            final ClockSample sample = entry.getValue();
            if (!Key.namespaced(sample.wireUpdate().name()).equals("minecraft:overworld")) continue;
            // Projected under the old daylightCycle value, since the field is assigned after the
            // loop, so time accrued while running is kept; the sample is rebased to clientTick.
            final ClockUpdate current = this.project(sample, clientTick);
            changed = new ClockUpdate(sample.wireUpdate().name(), current.time(), sample.wireUpdate().paused());
            entry.setValue(new ClockSample(changed, clientTick));
        }
        this.daylightCycle = running;
        // Example: time 100 sampled at tick 10, stopped at tick 30, gives 120 paused. With several
        // overworld entries, the last one is returned.
        return changed != null ? Optional.of(this.resolve(changed, 0L)) : Optional.empty();
    }

    public List<ClockUpdate> readUpdates(final PacketWrapper wrapper) throws InformativeException {
        // Samples read through this overload are stamped at client tick 0.
        return this.readUpdates(wrapper, 0);
    }

    public List<ClockUpdate> readUpdates(final PacketWrapper wrapper, final int clientTick) throws InformativeException {
        final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        final List<ClockUpdate> updates = new ArrayList<>();
        // A registry packet replaces all known clocks and names; any other type than the two
        // handled reads nothing further and yields an empty list.
        if (type == INITIALIZE_REGISTRY) {
            clockNames.clear();
            clocks.clear();
            final int count = readCount(wrapper);
            for (int i = 0; i < count; i++) {
                final long id = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
                final String name = wrapper.read(BedrockTypes.STRING);
                final int time = wrapper.read(BedrockTypes.VAR_INT);
                final boolean paused = wrapper.read(Types.BOOLEAN);
                final ClockUpdate update = new ClockUpdate(name, time, paused);
                clockNames.put(id, name);
                clocks.put(id, new ClockSample(update, clientTick));
                updates.add(resolve(update, 0L));
                // Time markers are skipped
                final int markerCount = readCount(wrapper);
                for (int j = 0; j < markerCount; j++) {
                    wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
                    wrapper.read(BedrockTypes.STRING);
                    wrapper.read(BedrockTypes.VAR_INT);
                    // The marker's trailing int is present when its boolean is true and must be
                    // read to keep later fields aligned.
                    if (wrapper.read(Types.BOOLEAN)) wrapper.read(BedrockTypes.INT_LE);
                }
            }
        } else if (type == SYNC_STATE) {
            final int count = readCount(wrapper);
            for (int i = 0; i < count; i++) {
                final long id = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
                final int time = wrapper.read(BedrockTypes.VAR_INT);
                final boolean paused = wrapper.read(Types.BOOLEAN);
                final String name = clockNames.get(id);
                // Unknown ids are skipped after their fields were consumed, so later entries still
                // parse.
                if (name == null) continue;
                final ClockUpdate update = new ClockUpdate(name, time, paused);
                clocks.put(id, new ClockSample(update, clientTick));
                updates.add(resolve(update, 0L));
            }
        }
        // An overworld update from a clock packet replaces the legacy clock until setLegacyTime is
        // called again.
        if (updates.stream().anyMatch(clockUpdate -> Key.namespaced(clockUpdate.name()).equals("minecraft:overworld"))) {
            this.legacyOverworld = null;
        }
        return updates;
    }

    public List<ClockUpdate> currentClocks(final int clientTick) {
        return clocks.values().stream().map(sample -> project(sample, clientTick)).toList();
    }

    private ClockUpdate project(final ClockSample sample, final int clientTick) {
        // Elapsed ticks are computed as a long and clamped at 0, so a client tick older than the
        // sample does not move time backwards.
        return this.resolve(sample.wireUpdate(), Math.max(0L, (long) clientTick - sample.clientTick()));
    }

    private ClockUpdate resolve(final ClockUpdate update, final long elapsed) {
        // An overworld clock counts as paused while the day cycle is off, even if its wire flag
        // says running.
        final boolean paused = update.paused() || (!daylightCycle && Key.namespaced(update.name()).equals("minecraft:overworld"));
        return new ClockUpdate(update.name(), update.time() + (paused ? 0L : elapsed), paused);
    }

    private static int readCount(final PacketWrapper wrapper) throws InformativeException {
        final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
        // Counts above 256 throw before any entries of that list are read.
        if (count > MAX_CLOCKS) throw new IllegalArgumentException("Too many world clocks or time markers: " + count);
        return count;
    }

    public record ClockUpdate(String name, long time, boolean paused) {
    }

    private record ClockSample(ClockUpdate wireUpdate, int clientTick) {
    }

    private record LegacyClock(long gameTime, long time, boolean running) {
    }
}
