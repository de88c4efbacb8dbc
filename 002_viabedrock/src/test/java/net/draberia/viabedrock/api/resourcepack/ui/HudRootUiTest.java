/*
 * Checks HudRootUi with a pack that supplies its own boss bar grid: resolving the HUD makes one
 * bar panel per given name, and bossBarVisibility reports that none of the Java bars should stay
 * visible. The pack's root panel pulls in the grid by reference, and each grid entry takes its
 * name label from the boss_bars collection.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HudRootUiTest {

    @Test
    void packBossGridShowsEachBarAndHidesTheJavaBars() {
        // The grid's #boss_grid_dimension binding is overridden to #grid_dimensions, so the number
        // of bars decides how many cells the grid makes.
        final JsonUiProgram program = new JsonUiProgram(List.of(Map.of("ui/hud_screen.json", """
                {"namespace": "hud",
                 "root_panel": {"type": "panel", "controls": [{"boss_health_grid@hud.boss_health_grid": {}}]},
                 "boss_health_grid": {"type": "grid", "grid_item_template": "hud.boss_bar", "collection_name": "boss_bars",
                   "bindings": [{"binding_name": "#boss_grid_dimension", "binding_name_override": "#grid_dimensions"}]},
                 "boss_bar": {"type": "panel", "controls": [{"name_label": {"type": "label", "text": "#bossName",
                   "bindings": [{"binding_name": "#bossName", "binding_type": "collection", "binding_collection_name": "boss_bars"}]}}]}}
                """.getBytes(StandardCharsets.UTF_8))));
        final List<String> bars = List.of("Wither", "Dragon");

        // The bar names are handed to HudRootUi directly and then resolved against the program,
        // giving a scene in format 1.
        final JsonObject scene = new HudRootUi(bars).resolve(program);
        assertEquals(1, scene.get("format").getAsInt());
        // The labels equal the names in their given order, which shows one cell per bar, each
        // bound to its own entry.
        assertEquals(bars, labels(scene.getAsJsonObject("root"), new ArrayList<>()));
        // Both flags are false because the pack draws the bars itself; one flag is returned per
        // bar.
        assertEquals(List.of(false, false), HudRootUi.bossBarVisibility(program, bars));
    }

    private static List<String> labels(final JsonObject node, final List<String> texts) {
        if ("label".equals(node.get("type").getAsString())) texts.add(node.get("text").getAsString());
        for (final JsonElement child : node.getAsJsonArray("children")) labels(child.getAsJsonObject(), texts);
        return texts;
    }

}
