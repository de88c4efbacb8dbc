/*
 * Collects render controllers from every file under render_controllers/, bottom pack first. One
 * file can define several, and putAll lets a higher pack's controller replace a lower one with the
 * same key while leaving the rest.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

/**
 * The render controllers of render_controllers/, keyed by identifier.
 */
public class RenderControllerDefinitions {

    private final Map<String, BedrockRenderController> renderControllers = new HashMap<>();

    public RenderControllerDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "render_controllers/", json -> this.renderControllers.putAll(BedrockRenderController.fromJson(json)));
    }

    public Map<String, BedrockRenderController> renderControllers() {
        return this.renderControllers;
    }

}
