/*
 * Checks that the input router gives a press to the front control only and then keeps the matching
 * release with that control. Two controls share one button mapping. The press goes out while both
 * are hovered, and the release goes out after the hovered flag has been cleared. Events are logged
 * as the control key followed by phase/previous, so the expected strings show both which control
 * received the event and the values it carried.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeUiInputRouterTest {

    /**
     * The mapping turns button.menu_select into button.container_take_all_place_all when it is
     * pressed; both controls use this same mapping.
     */
    private static final NativeUiInput SLOT = NativeUiInput.parse(JsonParser.parseString("""
        {"button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.container_take_all_place_all", "mapping_type": "pressed"}]}""").getAsJsonObject());

    @Test
    void frontControlTakesThePressAndKeepsItsRelease() {
        final NativeUiInputRouter<String> router = new NativeUiInputRouter<>();
        final NativeUiInput.State front = new NativeUiInput.State(SLOT);
        final NativeUiInput.State back = new NativeUiInput.State(SLOT);
        final List<String> events = new ArrayList<>();
        // The router is driven by the symbol for the raw button name, not by the mapped name.
        final int select = NativeUiInput.symbol("button.menu_select");
        // Both controls are shown, enabled and hovered for the press.
        router.dispatch(select, 1, List.of(control("front", front, 126, events), control("back", back, 126, events)));
        // Only the front control logs an event, so the back control never sees the press even
        // though it is also hovered.
        assertEquals(List.of("front 1/2"), events);
        // After the press, the router reports that it is holding the button.
        assertTrue(router.captures(select));
        // The pointer has left (no hovered flag), yet the release still reaches the holder.
        events.clear();
        // The flags drop from 126 to 124, which clears the bit worth 2; according to the comment
        // above, that bit is the hovered flag.
        final NativeUiInputRouter.Result<String> release = router.dispatch(select, 0, List.of(control("front", front, 124, events), control("back", back, 124, events)));
        assertEquals(List.of("front 0/1"), events);
        assertEquals("front", release.owner());
    }

    /**
     * Builds a control whose context always returns the given flags with fixed other values, and
     * whose handler logs each event as key phase/previous.
     */
    private static NativeUiInputRouter.Control<String> control(final String key, final NativeUiInput.State state, final int flags, final List<String> events) {
        return new NativeUiInputRouter.Control<>(key, state, () -> new NativeUiInput.Context(flags, 1, 0.0F, 0.0F, true, true, false, false, 7L, 3),
            event -> events.add(key + ' ' + event.phase() + '/' + event.previous()), true);
    }
}
