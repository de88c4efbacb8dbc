// Stand-in for the game's net.minecraft.client.KeyMapping.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A named binding to a key (scancode) or mouse button (negative button number). Presses of the
 * bound input count clicks, taken by {@link #consumeClick}; {@link #isDown} follows the input.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final Category category;
    private int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(final String name, final int key, final Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Counts a press of the input for every mapping bound to it. */
    public static void click(final int key) {
        // Scans every registered mapping, so a key changed with setKey counts at once; the game
        // keeps a key-to-mapping table that has to be rebuilt after rebinding.
        for (final KeyMapping mapping : all()) if (mapping.key == key) mapping.clickCount++;
    }

    public static void set(final int key, final boolean down) {
        for (final KeyMapping mapping : all()) if (mapping.key == key) mapping.setDown(down);
    }

    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    public String getName() {
        return this.name;
    }

    public Category getCategory() {
        return this.category;
    }

    public void setKey(final int key) {
        this.key = key;
    }

    public boolean isDown() {
        return this.down;
    }

    public void setDown(final boolean down) {
        this.down = down;
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) return false;
        this.clickCount--;
        return true;
    }

    public boolean matches(final KeyEvent event) {
        return this.key >= 0 && event.key() == this.key;
    }

    /** The bound input's name: a letter, digit or key name, or the mouse button. */
    public Component getTranslatedKeyMessage() {
        // Names come from a fixed English table of scan codes here, unlike the game, which asks
        // the keyboard layout and translates the name.
        final String text;
        if (this.key == -1) text = "Left Button";
        else if (this.key == -2) text = "Middle Button";
        else if (this.key == -3) text = "Right Button";
        else if (this.key < 0) text = "Button " + -this.key;
        else if (this.key >= 4 && this.key <= 29) text = String.valueOf((char) ('A' + this.key - 4));
        else if (this.key >= 30 && this.key <= 38) text = String.valueOf((char) ('1' + this.key - 30));
        else text = switch (this.key) {
            case 39 -> "0";
            case 40 -> "Enter";
            case 41 -> "Escape";
            case 42 -> "Backspace";
            case 43 -> "Tab";
            case 44 -> "Space";
            case 224 -> "Left Control";
            case 225 -> "Left Shift";
            case 226 -> "Left Alt";
            default -> "Key " + this.key;
        };
        return Component.literal(text);
    }

    /** The group a binding is listed under in the controls screen. */
    public record Category(String id) {
        public static final Category MOVEMENT = new Category("movement");
        public static final Category GAMEPLAY = new Category("gameplay");
        public static final Category INVENTORY = new Category("inventory");
        public static final Category MULTIPLAYER = new Category("multiplayer");
    }
}
