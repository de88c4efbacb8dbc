/*
 * Describes the whole HUD, with its boss bars, title and subtitle, as bindings for a
 * JsonUiProgram's HUD decorations. The constructors validate the progress list, build one binding
 * row per boss bar up to 64, and put the grid size and title strings among the globals. resolve
 * turns the decorations into a scene with "format" 1. The static bossBarVisibility resolves the
 * boss grid alone and compares each cell with the full HUD to decide which bars still need
 * drawing. The "boss_bars" collection and its per-index bindings are how the program reaches each
 * row.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HudRootUi extends HudFactoryUi {

    public static final String BOSS_BARS = "boss_bars";
    /**
     * Caps both the rows built and the grid dimension; bossBarVisibility leaves longer lists all
     * visible.
     */
    private static final int MAX_BOSS_BARS = 64;

    /**
     * One immutable map per bar holding its name, visibility and missing fraction.
     */
    private final List<Map<String, JsonElement>> bossBars;
    /**
     * Null unless passed to the five-argument constructor.
     */
    private final UiRetainedBindings retained;

    public HudRootUi() {
        this(List.of());
    }

    public HudRootUi(final List<String> bossNames) {
        // Every bar starts full, so each "#progress_percentage" is 0.
        this(bossNames, Collections.nCopies(bossNames.size(), 1F));
    }

    public HudRootUi(final List<String> bossNames, final List<Float> progress) {
        this(bossNames, progress, "", "", null);
    }

    public HudRootUi(final List<String> bossNames, final List<Float> progress, final String title, final String subtitle, final UiRetainedBindings retained) {
        // Factory name and control key are empty because this class resolves decorations rather
        // than a single factory.
        super("", "", controller(bossNames, title, subtitle));
        this.retained = retained;
        // Checked after super, since the constructor call must come first, so the controller map
        // is built even for input that is then rejected.
        if (progress.size() != bossNames.size()) {
            throw new IllegalArgumentException("Boss bar progress must match its names");
        }
        final List<Map<String, JsonElement>> rows = new java.util.ArrayList<>();
        // Names past the 64th are dropped, and their progress values are not checked.
        for (int i = 0; i < Math.min(bossNames.size(), MAX_BOSS_BARS); i++) {
            // E.g. progress 0.25 binds 0.75, 1.5 is clamped to 1 and binds 0, and NaN or infinity
            // throws.
            final float value = progress.get(i);
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Invalid boss bar progress");
            }
            // The binding holds the missing fraction of the bar, clamped to 0..1.
            rows.add(Map.of(
                    "#bossName", new JsonPrimitive(bossNames.get(i)),
                    "#bar_visible", new JsonPrimitive(true),
                    "#progress_percentage", new JsonPrimitive(1 - Math.clamp(value, 0F, 1F))
            ));
        }
        this.bossBars = List.copyOf(rows);
    }

    /**
     * With three names the grid dimension is [1, 3]; with 100 names it is [1, 64].
     */
    private static Map<String, JsonElement> controller(final List<String> bossNames, final String title, final String subtitle) {
        final JsonArray dimensions = new JsonArray();
        dimensions.add(1);
        dimensions.add(Math.min(bossNames.size(), MAX_BOSS_BARS));
        final Map<String, JsonElement> values = new HashMap<>();
        values.put("#boss_grid_dimension", dimensions);
        values.put("#on_new_death_screen", new JsonPrimitive(false));
        values.put("#interact_visible", new JsonPrimitive(false));
        values.put("#exp_bar_and_text_offset_y", new JsonPrimitive(0));
        values.put("#hud_title_text_string", new JsonPrimitive(title));
        values.put("#hud_subtitle_text_string", new JsonPrimitive(subtitle));
        return values;
    }

    @Override
    public JsonObject resolve(final JsonUiProgram program) {
        try {
            // Decorations are resolved as a whole, so the base class's pruning to one factory is
            // skipped.
            final JsonUiProgram.Resolution resolution = program.resolveHudDecorations(this);
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) {
                return null;
            }
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolution.root());
            // Scenes larger than 1 MiB are rejected.
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= 1<<20 ? scene : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns for each boss bar whether its grid cell draws content that the
     * resolved HUD decorations do not already draw.
     */
    public static List<Boolean> bossBarVisibility(final JsonUiProgram program, final List<String> bossNames) {
        // Starts with every bar visible, which is also the answer whenever the check cannot be
        // completed.
        final List<Boolean> visible = new java.util.ArrayList<>(Collections.nCopies(bossNames.size(), true));
        // Empty lists and lists past the 64-bar cap are returned all visible without resolving
        // anything.
        if (bossNames.isEmpty() || bossNames.size() > MAX_BOSS_BARS) {
            return visible;
        }
        try {
            // Resolves the grid definition alone, with full bars, to see what each cell draws by
            // itself.
            final JsonUiProgram.Resolution resolution = program.resolve("hud.boss_health_grid", new HudRootUi(bossNames));
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) {
                return visible;
            }
            final JsonArray cells = resolution.root().getAsJsonArray("children");
            // The cells must pair one-to-one with the names, or nothing can be compared.
            if (cells == null || cells.size() != bossNames.size()) {
                return visible;
            }
            final JsonObject decorations = new HudRootUi(bossNames).resolve(program);
            // The full HUD is searched for the boss grid so that each cell can be matched with the
            // one the decorations already draw.
            final JsonObject presented = decorations == null ? null : bossGrid(decorations.getAsJsonObject("root"));
            final JsonArray presentedCells = presented == null ? null : presented.getAsJsonArray("children");
            for (int i = 0; i < cells.size(); i++) {
                final boolean authored = presentedCells != null && presentedCells.size() == cells.size()
                        && drawsContent(presentedCells.get(i).getAsJsonObject());
                // E.g. with two bars, where the decorations' first cell draws a label and both
                // grid cells draw, the result is [false, true].
                visible.set(i, !authored && drawsContent(cells.get(i).getAsJsonObject()));
            }
        } catch (final RuntimeException e) {
            // Any runtime failure resets every entry to visible, including those already computed.
            Collections.fill(visible, true);
        }
        return visible;
    }

    /**
     * Pre-order depth-first search that returns the first node named "boss_health_grid" or
     * "hud.boss_health_grid", or null.
     */
    private static JsonObject bossGrid(final JsonObject node) {
        final String name = node.has("name") ? node.get("name").getAsString() : "";
        if (name.equals("boss_health_grid") || name.equals("hud.boss_health_grid")) {
            return node;
        }
        final JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            for (final JsonElement child : children) {
                final JsonObject found = bossGrid(child.getAsJsonObject());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A subtree is hidden here only by a "visible" that reads false with getAsBoolean; "ignored"
     * is not consulted, and an image needs a texture whose text is nonempty.
     */
    private static boolean drawsContent(final JsonObject node) {
        if (node.has("visible") && !node.get("visible").getAsBoolean()) {
            return false;
        }
        final String type = node.has("type") ? node.get("type").getAsString() : "";
        if (type.equals("label") && node.has("text") && !UiExpression.text(node.get("text")).isEmpty()
                || type.equals("image") && node.has("texture") && !UiExpression.text(node.get("texture")).isEmpty()) {
            return true;
        }
        final JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            for (final JsonElement child : children) {
                if (drawsContent(child.getAsJsonObject())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public UiRetainedBindings retainedBindings() {
        return this.retained;
    }

    @Override
    public boolean ownsCollection(final String name) {
        return BOSS_BARS.equals(name);
    }

    @Override
    public Collection collection(final String name, final Scope parent) {
        return BOSS_BARS.equals(name) ? new Collection(this.bossBars, this.globals()) : super.collection(name, parent);
    }

    @Override
    public Map<String, JsonElement> bindings(final Scope scope) {
        // Inside a boss bar scope with an in-range index, the row's keys override the globals; any
        // other scope gets the globals alone.
        if (scope != null && BOSS_BARS.equals(scope.collection()) && scope.index() >= 0 && scope.index() < this.bossBars.size()) {
            final Map<String, JsonElement> values = new HashMap<>(this.globals());
            values.putAll(this.bossBars.get(scope.index()));
            return values;
        }
        return super.bindings(scope);
    }

}
