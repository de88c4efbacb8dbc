/*
 * Collects every render pipeline the Bedrock renderer defines, including two held in font-class
 * fields that are read by reflection. It checks that each vertex and fragment shader in the mod's
 * own namespace exists as a resource. Each of those shaders is also scanned for #moj_import
 * includes of the same namespace, and every included file has to be present in the include folder.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockEndSkyPipeline;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class BedrockShadersTest {

    /**
     * Captures the path after the namespace colon up to the closing angle bracket.
     */
    private static final Pattern IMPORT = Pattern.compile("#moj_import <viafabricplus-bedrock:([^>]+)>");

    @Test
    void everyPipelineFindsItsShadersByName() throws ReflectiveOperationException, IOException {
        final List<RenderPipeline> pipelines = new ArrayList<>(BedrockActorRenderTypes.PIPELINES);
        pipelines.add(BedrockEndSkyPipeline.PIPELINE);
        pipelines.add(OreUiPipeline.get(true, false));
        // The dollar form is the binary name of a nested class, which Class.forName needs.
        pipelines.add(pipeline("font.BedrockBitmapPipeline", "GUI"));
        pipelines.add(pipeline("font.BedrockTrueTypeFont$Pipeline", "GUI"));
        for (final RenderPipeline pipeline : pipelines) {
            // The game reads a shader from shaders/<path>.vsh and .fsh in its namespace.
            source(pipeline.getShaders().vertexShader(), ".vsh");
            source(pipeline.getShaders().fragmentShader(), ".fsh");
        }
    }

    private static RenderPipeline pipeline(final String holder, final String field) throws ReflectiveOperationException {
        // The holder is resolved relative to this test's package, and access is forced so a
        // non-public field can still be read.
        final var declared = Class.forName(BedrockShadersTest.class.getPackageName() + "." + holder).getDeclaredField(field);
        declared.setAccessible(true);
        return (RenderPipeline) declared.get(null);
    }

    private static void source(final Identifier shader, final String extension) throws IOException {
        // Shaders of other namespaces are not resources of this mod, so they are not looked up.
        if (!shader.getNamespace().equals("viafabricplus-bedrock")) return;
        try (InputStream input = BedrockShadersTest.class.getResourceAsStream("/assets/viafabricplus-bedrock/shaders/" + shader.getPath() + extension)) {
            // The failure message names the shader and the extension that could not be found.
            assertNotNull(input, shader + extension);
            // Its own includes are shipped beside it.
            final Matcher include = IMPORT.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            while (include.find()) {
                // Each include is looked up under shaders/include, and the whole directive is used
                // as the failure message.
                assertNotNull(BedrockShadersTest.class.getResource("/assets/viafabricplus-bedrock/shaders/include/" + include.group(1)), include.group());
            }
        }
    }
}
