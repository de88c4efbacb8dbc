/*
 * Returns a copy of a form whose rawtext captions are resolved to plain strings through a
 * translator, leaving the source unchanged. resolve handles the top-level captions, then each
 * object in the content, buttons or elements arrays and their options or steps entries. caption
 * converts a value only when it is an object with a rawtext key.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.function.UnaryOperator;

import net.draberia.viabedrock.api.util.TextUtil;

public final class FormText {
    private FormText() {
    }

    public static JsonObject resolve(final JsonObject source, final UnaryOperator<String> translator) {
        final JsonObject form = source.deepCopy();
        captions(form, translator, List.of("title", "content", "button1", "button2", "submit_button"));
        // A top-level content that was a rawtext object is already a string here, so only array
        // content, as in custom forms, is walked.
        for (final String collection : List.of("content", "buttons", "elements")) {
            if (!form.has(collection) || !form.get(collection).isJsonArray()) continue;
            for (final JsonElement value : form.getAsJsonArray(collection)) {
                if (!value.isJsonObject()) continue;
                final JsonObject element = value.getAsJsonObject();
                captions(element, translator, List.of("text", "label", "placeholder", "default"));
                for (final String options : List.of("options", "steps")) {
                    if (!element.has(options) || !element.get(options).isJsonArray()) continue;
                    final JsonArray entries = element.getAsJsonArray(options);
                    for (int index = 0; index < entries.size(); index++) {
                        entries.set(index, caption(entries.get(index), translator));
                    }
                }
            }
        }
        return form;
    }

    private static void captions(final JsonObject object, final UnaryOperator<String> translator, final List<String> names) {
        for (final String name : names) {
            if (object.has(name)) object.add(name, caption(object.get(name), translator));
        }
    }

    private static JsonElement caption(JsonElement value, final UnaryOperator<String> translator) {
        if (value.isJsonObject() && value.getAsJsonObject().has("rawtext")) {
            // The whole object is serialized back to JSON text before TextUtil resolves it.
            value = new JsonPrimitive(TextUtil.resolveRawText(value.toString(), translator));
        }
        return value;
    }
}
