/*
 * Connects Bedrock actor occlusion to the EntityCulling mod by whitelisting entities that ignore
 * occlusion and clearing the culled flag on demand.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.entityculling;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorOcclusion;

import dev.tr7zw.entityculling.EntityCullingModBase;
import dev.tr7zw.entityculling.access.Cullable;

import net.minecraft.world.entity.Entity;

public final class BedrockEntityCulling {
    private BedrockEntityCulling() {
    }

    public static void register() {
        // The whitelist is a predicate, so each entity is checked against BedrockActorOcclusion
        // every time it is tested.
        EntityCullingModBase.instance.addDynamicEntityWhitelist(BedrockActorOcclusion::ignoresOcclusion);
    }

    public static void show(final Entity entity) {
        // Entities that do not implement Cullable are left unchanged.
        if (entity instanceof Cullable cullable) cullable.setCulled(false);
    }
}
