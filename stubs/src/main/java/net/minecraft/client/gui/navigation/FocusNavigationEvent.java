// Stand-in for the game's net.minecraft.client.gui.navigation.FocusNavigationEvent.
package net.minecraft.client.gui.navigation;

/** Why focus moves: by tab order or by an arrow direction. */
public interface FocusNavigationEvent {
    /**
     * The game's interface also has an InitialFocus case.
     */
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }

    record ArrowNavigation(ScreenDirection direction) implements FocusNavigationEvent {
    }
}
