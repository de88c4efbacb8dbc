/*
 * A HUD factory UI whose actionbar control gets its text under both of the names it may read.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;

/**
 * Actionbar factory UI. The text is passed to the control as values.
 */
public final class HudActionbarUi extends HudFactoryUi {

    public HudActionbarUi(final String text) {
        super("hud_actionbar_text_factory", "hud_actionbar_text", Map.of(
                "#hud_actionbar_text_string", new JsonPrimitive(text),
                "$actionbar_text", new JsonPrimitive(text)
        ));
    }

}
