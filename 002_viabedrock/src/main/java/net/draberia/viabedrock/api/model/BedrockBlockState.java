/*
 * Extends the plain block state with the tag it came from while keeping BlockState's final
 * equality, so it equals a plain state with the same identifier and properties.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.Map;
import java.util.Objects;

/**
 * A palette state that keeps the tag it was read from (with "name", "states" and, for built-in
 * blocks, an int "block_id"). Equality ignores the tag.
 */
public final class BedrockBlockState extends BlockState {

    private final CompoundTag blockStateTag;

    public BedrockBlockState(final String namespacedIdentifier, final Map<String, String> properties, final CompoundTag blockStateTag) {
        super(namespacedIdentifier, properties);
        // A null tag is rejected; the tag is stored and handed out as is, so edits made through
        // blockStateTag show in this state.
        this.blockStateTag = Objects.requireNonNull(blockStateTag);
    }

    public CompoundTag blockStateTag() {
        return this.blockStateTag;
    }
}
