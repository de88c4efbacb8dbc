/*
 * Builds an in-memory server pack holding a plain bow attachable and a second attachable tied to
 * the bow by the variable.pulling condition. It then checks which attachable
 * BedrockAttachableSelection picks for a given item and animation frame.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BedrockAttachableSelectionTest {

    @Test
    void conditionalAttachableWinsWhileItsConditionHolds() throws Exception {
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        pack.putString("attachables/bow.json", """
            {"format_version": "1.10.0", "minecraft:attachable": {"description": {"identifier": "minecraft:bow"}}}""");
        pack.putString("attachables/bow_pulling.json", """
            {"format_version": "1.10.0", "minecraft:attachable": {"description": {"identifier": "custom:bow_pulling",
             "item": {"bow": "variable.pulling"}}}}""");
        // The definitions are read from a ResourcePackStorage holding only this pack.
        final AttachableDefinitions attachables = new AttachableDefinitions(new ResourcePackStorage(List.of(new ResourcePack(pack))));
        final BedrockAttachableSelection selection = new BedrockAttachableSelection();

        // With pulling at 1.0 the conditional attachable wins over the one whose identifier
        // matches the item.
        assertEquals("custom:bow_pulling", selection.select(attachables, "minecraft:bow", Map.of(),
            new BedrockActorAnimation.Frame(Map.of(), Map.of("pulling", 1.0F))).identifier());
        // With pulling at 0.0 the condition fails and selection falls back to minecraft:bow; the
        // item is given as plain bow here, so a name without a namespace must still resolve.
        assertEquals("minecraft:bow", selection.select(attachables, "bow", Map.of(),
            new BedrockActorAnimation.Frame(Map.of(), Map.of("pulling", 0.0F))).identifier());
        // An item with no attachable in the pack yields null rather than a fallback.
        assertNull(selection.select(attachables, "minecraft:stick", Map.of(), new BedrockActorAnimation.Frame(Map.of(), Map.of())));
    }
}
