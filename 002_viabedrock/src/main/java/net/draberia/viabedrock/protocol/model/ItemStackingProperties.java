/*
 * Shared contract for the two ways an item's stacking data is stored, closed to the component and
 * legacy forms. Each form reads component data over itself and returns the result. The shared
 * number helper accepts a component stored either as a bare number or as a field of a compound.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

/**
 * How an item stacks: its maximum count and whether it takes damage.
 */
public sealed interface ItemStackingProperties permits ComponentItemStackingProperties, LegacyItemStackingProperties {

    /**
     * Largest count one stack of the item can hold.
     */
    int maxStackSize();

    /**
     * Returns the properties with the given component data read over them.
     */
    ItemStackingProperties withComponentData(CompoundTag components);

    /**
     * A number stored directly or as the "value" of a compound, or null.
     */
    static Integer number(final CompoundTag components, final String component, final String field) {
        // A bare number tag wins; otherwise the compound's field is read, so both 16 and {value:
        // 16} give 16. Any other shape gives null.
        if (components.get(component) instanceof final NumberTag number) return number.asInt();
        return components.get(component) instanceof final CompoundTag value && value.get(field) instanceof final NumberTag number ? number.asInt() : null;
    }

}
