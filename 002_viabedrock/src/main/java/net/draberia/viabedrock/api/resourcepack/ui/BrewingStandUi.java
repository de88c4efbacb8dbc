/*
 * Maps the stand's three data values to the clip ratios that its screen binds.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * Progress bindings of the brewing stand screen.
 */
public final class BrewingStandUi {

    /**
     * Brewing takes 400 ticks; the remaining time counts down from there.
     */
    private static final int BREW_TICKS = 400;

    private BrewingStandUi() {
    }

    /**
     * data holds the remaining brew time, the fuel left and the fuel total. Like the furnace
     * ratios, each value is the clipped (not yet filled) share: an idle stand shows an empty
     * arrow and no bubbles, and fuel 5 of 20 clips 0.75 of the bar.
     */
    public static Map<String, JsonElement> bindings(final List<Integer> data) {
        // Clamping keeps out-of-range times from pushing the ratios outside 0 to 1.
        final int brewTime = Math.clamp(data.get(0), 0, BREW_TICKS);
        final int fuel = data.get(1);
        final int fuelTotal = data.get(2);
        // Remaining time 100 clips 100/400 = 0.25 of the arrow; 0 clips all of it.
        final float arrow = brewTime == 0 ? 1F : brewTime / (float) BREW_TICKS;
        // The bubbles cycle through seven heights while brewing, two ticks each.
        final float bubbles = brewTime == 0 ? 1F : 1F - ((BREW_TICKS - brewTime) / 2 % 7 + 1) / 7F;
        // A total of 0 or less clips the whole bar, and the fuel is clamped into 0 to total first.
        final float fuelRatio = fuelTotal <= 0 ? 1F : 1F - Math.clamp(fuel, 0, fuelTotal) / (float) fuelTotal;
        return Map.of(
                "#brewing_arrow_ratio", new JsonPrimitive(arrow),
                "#brewing_bubbles_ratio", new JsonPrimitive(bubbles),
                "#brewing_fuel_ratio", new JsonPrimitive(fuelRatio)
        );
    }

}
