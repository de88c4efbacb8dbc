/*
 * Finds where an entry sits inside an NBT compound used as a registry.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.nbt.tag.CompoundTag;

public final class RegistryUtil {

    private RegistryUtil() {
    }

    /**
     * Returns the network index of an entry, which is its position in the registry's key order,
     * or -1 when the registry does not hold that entry.
     */
    public static int getRegistryIndex(final CompoundTag registry, final CompoundTag entry) {
        int index = 0;
        for (final String key : registry.keySet()) {
            // Comparison is by identity, so an equal but separate copy of the entry gives -1; the
            // index follows the compound's key iteration order.
            if (registry.get(key) == entry) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
