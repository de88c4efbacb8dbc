/*
 * Checks how JsonUiProgram merges pack layers and resolves template inheritance. The first layer
 * defines a base label and a root panel whose children inherit from it in different ways; the
 * second layer overlays only the base's variable, and resolve gives back both the resolved tree
 * and the set of templates it could not find.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JsonUiProgramTest {

    @Test
    void higherLayerOverlaysAndControlsInheritTheirTemplates() {
        // The second map is the higher layer: it changes only $greeting on demo.base, so a control
        // that inherits base without overriding the variable gets "Hey" and not "Hi".
        final JsonUiProgram program = new JsonUiProgram(List.of(Map.of("ui/demo.json", """
                {"namespace": "demo",
                 "base": {"type": "label", "text": "$greeting", "$greeting": "Hi"},
                 "root": {"type": "panel", "controls": [{"hello@demo.base": {"$greeting": "Hello"}}, {"plain@base": {}}, {"lost@other.missing": {}}]}}
                """.getBytes(StandardCharsets.UTF_8)), Map.of("ui/demo.json", "{\"base\": {\"$greeting\": \"Hey\"}}".getBytes(StandardCharsets.UTF_8))));
        // An empty HudRootUi is passed only as the context the resolution needs; the scene tested
        // is demo.root.
        final JsonUiProgram.Resolution resolution = program.resolve("demo.root", new HudRootUi());

        final JsonArray children = resolution.root().getAsJsonArray("children");
        // Two children, not three: the control that inherits the unknown other.missing is dropped,
        // and its name goes into missingTemplates.
        assertEquals(2, children.size());
        assertEquals("Hello", children.get(0).getAsJsonObject().get("text").getAsString());
        // plain@base has no namespace, so it is looked up in demo, the file's own namespace, and
        // inherits the label type.
        assertEquals("label", children.get(1).getAsJsonObject().get("type").getAsString());
        assertEquals("Hey", children.get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(Set.of("other.missing"), resolution.missingTemplates());
    }

}
