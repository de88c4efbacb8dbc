/*
 * Binds a title and subtitle for the "hud_title_text_factory" control, passing the text, fixed
 * styling and fade timings as controller values to the base class, which resolves and prunes the
 * scene.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

public final class HudTitleUi extends HudFactoryUi {

    /**
     * Null when the five-argument constructor is used; returned by retainedBindings.
     */
    private final UiRetainedBindings retained;

    public HudTitleUi(final String title, final String subtitle, final int fadeInTicks, final int visibleTicks, final int fadeOutTicks) {
        this(title, subtitle, fadeInTicks, visibleTicks, fadeOutTicks, null);
    }

    public HudTitleUi(
            final String title,
            final String subtitle,
            final int fadeInTicks,
            final int visibleTicks,
            final int fadeOutTicks,
            final UiRetainedBindings retained
    ) {
        // Each string is bound under both a "#" and a "$" key, and an empty subtitle starts
        // hidden; times are divided by 20, so 10 ticks become 0.5 seconds and 70 become 3.5.
        super("hud_title_text_factory", "hud_title_text", Map.ofEntries(
                Map.entry("#hud_title_text_string", new JsonPrimitive(title)),
                Map.entry("#hud_subtitle_text_string", new JsonPrimitive(subtitle)),
                Map.entry("$title_text", new JsonPrimitive(title)),
                Map.entry("$subtitle_text", new JsonPrimitive(subtitle)),
                Map.entry("$subtitle_initially_visible", new JsonPrimitive(!subtitle.isEmpty())),
                Map.entry("$title_alpha", new JsonPrimitive(0.6D)),
                Map.entry("$title_shadow", new JsonPrimitive(false)),
                // Times are converted from ticks to seconds.
                Map.entry("$title_fade_in_time", new JsonPrimitive(fadeInTicks / 20D)),
                Map.entry("$title_stay_time", new JsonPrimitive(visibleTicks / 20D)),
                Map.entry("$title_fade_out_time", new JsonPrimitive(fadeOutTicks / 20D))
        ));
        this.retained = retained;
    }

    @Override
    public UiRetainedBindings retainedBindings() {
        return this.retained;
    }

}
