/*
 * Tracks which Bedrock-backed actors must stay visible to the EntityCulling mod and exposes that
 * set to it. register installs a per-tick rebuild only when that mod is loaded; each tick scans
 * the rendered entities, keeps the living ones whose Bedrock snapshot maps to entity resources
 * flagged as ignoring occlusion, publishes that set and shows each entity to the culler. The
 * static depth helpers decide from a material's depth comparison whether it counts.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.render.compat.entityculling.BedrockEntityCulling;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Keeps actors whose materials ignore occlusion visible to EntityCulling. The set is rebuilt every
 * client tick from the accepted resource packs and the current actor states.
 */
public final class BedrockActorOcclusion {
    /**
     * Always replaced as a whole by an immutable set and never mutated, so a reader sees either
     * the previous complete set or the new one.
     */
    private static volatile Set<Entity> visible = Set.of();

    private BedrockActorOcclusion() {
    }

    public static void register() {
        if (!FabricLoader.getInstance().isModLoaded("entityculling")) {
            return;
        }
        // The culling hook registers once the client has started; the tick hook rebuilds the set
        // at the end of every client tick.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> BedrockEntityCulling.register());
        ClientTickEvents.END_CLIENT_TICK.register(BedrockActorOcclusion::tick);
    }

    public static boolean ignoresOcclusion(final Entity entity) {
        return visible.contains(entity);
    }

    private static void tick(final Minecraft client) {
        final Set<Entity> next = new HashSet<>();
        // With no level or no accepted packs, next stays empty and the published set is cleared.
        if (client.level != null) {
            final ResourcePackStorage accepted = BedrockActorResources.get();
            if (accepted != null) {
                for (final Entity entity : client.level.entitiesForRendering()) {
                    final NativeActorMessage.Snapshot snapshot =
                        BedrockActorState.state(entity.getUUID());
                    if (snapshot != null && entity.isAlive()) {
                        final BedrockEntityResources.Definition resources = BedrockEntityResources.get(
                            accepted, snapshot.identifier()
                        );
                        if (resources != null && resources.ignoresOcclusion()) {
                            next.add(entity);
                        }
                    }
                }
            }
        }
        visible = Set.copyOf(next);
        // Show every exempt entity to EntityCulling again each tick.
        next.forEach(BedrockEntityCulling::show);
    }

    /**
     * Whether any of the named materials resolves to a depth test that ignores occlusion.
     */
    public static boolean ignoresOcclusion(
        final Collection<String> names,
        final BedrockActorMaterialDefinitions definitions
    ) {
        // Uses material without a tint, so pattern, glint and color-masked materials never count,
        // and unknown or unsupported names are skipped.
        return names.stream()
            .map(definitions::material).flatMap(Optional::stream)
            .anyMatch(material -> ignoresOcclusion(material.depth()));
    }

    /** Depth comparisons that mark a material as ignoring occlusion. */
    static boolean ignoresOcclusion(final BedrockActorDepth depth) {
        final CompareOp comparison = depth.comparison();
        // A null comparison counts, as do always-pass, not-equal, less-than and
        // less-than-or-equal; any other comparison does not.
        return comparison == null
            || comparison == CompareOp.ALWAYS_PASS
            || comparison == CompareOp.NOT_EQUAL
            || comparison == CompareOp.LESS_THAN
            || comparison == CompareOp.LESS_THAN_OR_EQUAL;
    }

    /**
     * Empties the set; if the hooks are registered, the next tick rebuilds it.
     */
    public static void clear() {
        visible = Set.of();
    }
}
