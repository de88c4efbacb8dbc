/*
 * Immutable set of hidden HUD element ids with a codec and an update step. TYPE expects a version
 * varint of 1, then the value 2225, then a count of at most 4096 and that many element ids. write
 * sorts the ids, so equal sets always encode to identical bytes. update applies a Hide or Reset
 * action to a copy and returns a new state, leaving the original untouched.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.HudElement;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.HudVisibility;

public record HudVisibilityState(Set<Integer> hiddenElements) {

    public static final String CHANNEL = "viabedrock:hud_visibility";
    public static final HudVisibilityState DEFAULT = new HudVisibilityState(Set.of());
    public static final Type<HudVisibilityState> TYPE = new Type<>(HudVisibilityState.class) {
        @Override
        public HudVisibilityState read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported HUD visibility snapshot");
            }
            final int size = Types.VAR_INT.readPrimitive(buffer);
            // The count is bounded before the loop, so a bad length cannot drive thousands of
            // reads.
            if (size < 0 || size > 4096) throw new IllegalArgumentException("Invalid HUD element count");
            final Set<Integer> hidden = new HashSet<>();
            // Repeated ids collapse in the set, so the decoded size can be smaller than the
            // declared count.
            for (int i = 0; i < size; i++) hidden.add(Types.VAR_INT.readPrimitive(buffer));
            return new HudVisibilityState(hidden);
        }

        @Override
        public void write(final ByteBuf buffer, final HudVisibilityState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.hiddenElements.size());
            value.hiddenElements.stream().sorted().forEach(element -> Types.VAR_INT.writePrimitive(buffer, element));
        }
    };

    public HudVisibilityState {
        // The size check runs on the copy, after duplicates have been dropped.
        hiddenElements = Set.copyOf(hiddenElements);
        if (hiddenElements.size() > 4096) throw new IllegalArgumentException("Invalid HUD element count");
    }

    public boolean hides(final HudElement element) {
        return this.hiddenElements.contains(element.getValue());
    }

    /**
     * Hide adds each listed id and Reset removes it; any other visibility leaves the set unchanged
     * but still returns a new state. For example, hidden {3} with update([3, 5], Hide) gives {3,
     * 5}.
     */
    public HudVisibilityState update(final int[] elements, final HudVisibility visibility) {
        final Set<Integer> hidden = new HashSet<>(this.hiddenElements);
        for (int element : elements) {
            switch (visibility) {
                case Hide -> hidden.add(element);
                case Reset -> hidden.remove(element);
                default -> {
                }
            }
        }
        return new HudVisibilityState(hidden);
    }

}
