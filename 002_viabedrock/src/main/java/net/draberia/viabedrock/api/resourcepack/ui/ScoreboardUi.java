/*
 * Renders a scoreboard sidebar from a title and a list of name and score rows. The constructor
 * passes the title and row count to HudFactoryUi as globals and turns each row into a binding map.
 * resolve works only when the program customizes ui/scoreboards.json, and resolves
 * scoreboard.scoreboard_sidebar with this object as the controller. It returns null for an
 * incomplete result, an oversized scene or any RuntimeException. The overrides serve the
 * scoreboard_players collection and its per-row bindings.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreboardUi extends HudFactoryUi {
    private static final String PLAYERS = "scoreboard_players";
    private final List<Map<String, JsonElement>> rows;

    public ScoreboardUi(final String title, final List<Row> rows) {
        super("", "", Map.of("#objective_sidebar_name", new JsonPrimitive(title), "#scoreboard_sidebar_size", new JsonPrimitive(rows.size())));
        // The limit is checked after super has already received rows.size().
        if (rows.size() > 1024) {
            throw new IllegalArgumentException("Too many sidebar rows");
        }
        this.rows = rows.stream().map(row -> Map.<String, JsonElement>of("#player_name_sidebar", new JsonPrimitive(row.name()), "#player_score_sidebar", new JsonPrimitive(row.score()))).toList();
    }

    @Override
    public JsonObject resolve(final JsonUiProgram program) {
        // Any RuntimeException raised while resolving is turned into null instead of reaching the
        // caller.
        try {
            if (!program.customizes("ui/scoreboards.json")) {
                return null;
            }
            final JsonUiProgram.Resolution resolution = program.resolve("scoreboard.scoreboard_sidebar", this);
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) {
                return null;
            }
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolution.root());
            // Scenes larger than 1 MiB of UTF-8 are dropped
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= 1 << 20 ? scene : null;
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }

    @Override
    public boolean ownsCollection(final String name) {
        return PLAYERS.equals(name);
    }

    @Override
    public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
        // The players collection carries the row maps together with the global values.
        return PLAYERS.equals(name) ? new UiBindings.Collection(this.rows, this.globals()) : super.collection(name, parent);
    }

    @Override
    public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
        // For a row in range, the globals are overlaid with that row's name and score. With 3
        // rows, index 2 gives the third row. Out-of-range or other scopes fall back to super.
        if (scope != null && PLAYERS.equals(scope.collection()) && scope.index() >= 0 && scope.index() < this.rows.size()) {
            final Map<String, JsonElement> values = new HashMap<>(this.globals());
            values.putAll(this.rows.get(scope.index()));
            return values;
        }
        return super.bindings(scope);
    }

    public record Row(String name, int score) {
    }
}
