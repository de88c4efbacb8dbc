// Stand-in for the mod loader API's net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper: adds a mod's key mappings to the game's controls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {

    private static final List<KeyMapping> MODDED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    /** Adds the mapping to the controls; a mapping is added once. */
    public static KeyMapping registerKeyBinding(final KeyMapping mapping) {
        // Only the same mapping twice is refused here; Fabric also refuses two mappings that share
        // a name.
        if (MODDED.contains(mapping)) {
            throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        MODDED.add(mapping);
        return mapping;
    }
}
