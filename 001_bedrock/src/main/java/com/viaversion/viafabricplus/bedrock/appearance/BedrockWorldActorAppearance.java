/*
 * Builds per-frame draw data for one Bedrock entity. It looks up the entity definition, shared
 * animation graph and material definitions from a resource pack storage once, then hands out
 * independent `Playback` objects. On each `sample` call, a playback advances its animation, asks
 * the render controllers which surfaces to draw, and splits each surface's geometry into material
 * groups. It then resolves each group's material and texture images and packs everything into a
 * `Frame`. Decoded images are cached on the outer instance and shared by every playback created
 * from it. Any unresolved geometry, material, texture or query makes `sample` return `null`, so
 * the caller can fall back to its whole-actor path.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockGeometry;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/// Converts full material-controller actors into textured frame-based batches.
public final class BedrockWorldActorAppearance {
    private final BedrockEntityData definition;
    private final BedrockActorAnimation graph;
    private final BedrockActorMaterialDefinitions materials;
    private final ResourcePackStorage packs;
    /**
     * Cache of decoded images keyed by texture short name. It is filled lazily by `sample` and
     * only grows, so each path is decoded at most once per appearance, whichever playback asks
     * first.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();

    public BedrockWorldActorAppearance(final BedrockEntityResources.Definition resources, final String identifier) throws IOException {
        this.packs = resources.packs();
        this.definition = this.packs.getEntities().get(identifier).entityData();
        this.graph = resources.animation();
        // Material definitions are read once from the same pack storage and reused for every frame
        // of every playback.
        this.materials = BedrockActorMaterialDefinitions.load(packs);
    }

    public Playback playback() {
        return new Playback();
    }

    public final class Playback {
        /**
         * Each playback gets its own animation state from the shared graph, so several actors
         * using one appearance advance independently.
         */
        private final BedrockActorAnimation.Playback animation = graph.playback();
        private final BedrockPlayerControllers controllers = new BedrockPlayerControllers(definition, packs.getRenderControllers().renderControllers());
        /**
         * Stays `null` until `colors` supplies a palette, and is reset to `null` when the palette
         * yields nothing.
         */
        private BedrockActorTint tint;

        /// Replaces the tint with the one derived from the server's colours.
        public void colors(final NativeActorMessage.Colors colors) {
            // An empty palette clears any earlier tint instead of keeping it.
            this.tint = BedrockActorTint.palette(colors).orElse(null);
        }

        public void commands(final NativeAnimationControllers commands) {
            // Commands go into this playback's animation state and take effect on later `sample`
            // calls.
            animation.commands(commands);
        }

        /// Advances exactly one actor frame and returns every layer which can
        /// be represented by the normal entity-model renderer.  `null`
        /// preserves complete actor fallback when any layer lacks compatible
        /// geometry, textures, or material controls.
        public Frame sample(final float seconds, final BedrockActorAnimation.Frame input, final boolean auxiliaryFrame) throws IOException {
            // These lists collect the one-shot sound and particle cues that `animation.sample`
            // reports through its callbacks during this frame.
            final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
            final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
            final Map<String, BedrockBoneAnimation.Transform> pose = animation.sample(
                seconds,
                input,
                auxiliaryFrame,
                sounds::add,
                particles::add
            );
            // Render controllers are evaluated on the same playback after the animation step has
            // run.
            final BedrockPlayerControllers.Selection selection = animation.renderControllers(controllers);
            final BedrockBoneAnimation.Vector scale = animation.scale();
            // By this point the frame has already been advanced, so a `null` return still consumes
            // the time step and drops any sounds and particles collected for it.
            if (!animation.hasCompleteQueries() || selection.surfaces().isEmpty()) {
                return null;
            }

            final List<Draw> draws = new ArrayList<>();
            for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
                // Geometry is looked up by the name the selected surface carries. An unknown name
                // aborts the whole frame rather than drawing a partial actor.
                final BedrockGeometryModel geometry = packs.getModels().entityModels().get(surface.geometry());
                if (geometry == null) {
                    return null;
                }
                // Groups the model's bones by material key. Each group becomes its own `Draw`
                // sharing the surface's geometry and textures.
                for (final Map.Entry<String, Set<String>> group : BedrockGeometry.partitionMaterials(
                    geometry,
                    Map.of(),
                    surface.materials()
                ).entrySet()) {
                    final BedrockActorMaterialDefinitions.Material material = materials.material(
                        group.getKey(),
                        tint
                    ).orElse(null);
                    // The surface must list at least as many textures as the material uses. For
                    // example, a material needing 2 slots on a surface with 1 texture aborts the
                    // frame.
                    if (material == null || surface.textures().size() < material.textureCount()) {
                        return null;
                    }
                    final List<BufferedImage> textures = new ArrayList<>();
                    // Slots are filled in order from index 0, and any textures beyond
                    // `textureCount` are ignored.
                    for (int slot = 0; slot < material.textureCount(); slot++) {
                        final String path = surface.textures().get(slot);
                        BufferedImage image = images.get(path);
                        if (image == null) {
                            // Packs are searched from top to bottom, so an image in a higher pack
                            // shadows the same short name lower down. Only found images are
                            // cached.
                            for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
                                final Content.LazyImage found = pack.content().getShortnameImage(path);
                                if (found != null) {
                                    image = found.getImage();
                                    images.put(path, image);
                                    break;
                                }
                            }
                        }
                        if (image == null) {
                            return null;
                        }
                        textures.add(image);
                    }
                    // The tint is attached only when the material has a colour mask. Otherwise the
                    // layer is drawn untinted even if a palette is set.
                    draws.add(new Draw(
                        surface,
                        geometry,
                        List.copyOf(textures),
                        material,
                        group.getValue(),
                        material.colorMask() ? tint : null
                    ));
                }
            }
            // The lists are copied so the returned frame cannot change when these working lists
            // are reused.
            return new Frame(pose, scale, List.copyOf(draws), List.copyOf(sounds), List.copyOf(particles));
        }
    }

    /// One actor's selected material layers plus one-shot outputs.  All draw
    /// entries share the exact sampled [#pose] and [#scale].
    public record Frame(
        Map<String, BedrockBoneAnimation.Transform> pose,
        BedrockBoneAnimation.Vector scale,
        List<Draw> draws,
        List<BedrockActorAnimation.SoundCue> sounds,
        List<BedrockActorAnimation.ParticleCue> particles
    ) {
    }

    /// A fully resolved material layer.
    public record Draw(
        BedrockPlayerControllers.Surface surface,
        BedrockGeometryModel geometry,
        List<BufferedImage> images,
        BedrockActorMaterialDefinitions.Material material,
        Set<String> bones,
        BedrockActorTint tint
    ) {
    }
}
