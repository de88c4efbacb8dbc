/*
 * Builds an actor's portrait appearance from a resolved entity definition. The constructor looks
 * up the entity's data and render controllers in the pack storage and loads the material
 * definitions once; after that, model, image and materials answer lookups against those same
 * packs. Each portrait calls playback to get its own Playback, whose sample poses the animation at
 * a time and returns a Frame. The Frame bundles the pose, visibility, scale and the
 * render-controller selection from the shared controllers. resourceGeneration returns the pack
 * storage itself as a token for when the resources behind cached textures and models change.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * An actor drawn in a UI portrait: its animation and render controllers, with the models,
 * materials and images of its resolved packs.
 */
public final class BedrockGuiActorAppearance {
    private final ResourcePackStorage packs;
    private final BedrockActorAnimation animation;
    private final BedrockPlayerControllers controllers;
    private final BedrockActorMaterialDefinitions materials;

    public BedrockGuiActorAppearance(final BedrockEntityResources.Definition resources, final String identifier) throws IOException {
        this.packs = resources.packs();
        this.animation = resources.animation();
        // The identifier is looked up among the pack entities. The controllers are built once here
        // and reused by every Playback this appearance creates.
        this.controllers = new BedrockPlayerControllers(this.packs.getEntities().get(identifier).entityData(), this.packs.getRenderControllers().renderControllers());
        this.materials = BedrockActorMaterialDefinitions.load(this.packs);
    }

    /**
     * Identifies the resources textures and models were made from; it changes when they do.
     */
    public Object resourceGeneration() {
        // The storage object itself is the token, so a different storage instance marks a new
        // generation of resources.
        return this.packs;
    }

    public BedrockGeometryModel model(final String geometry) throws IOException {
        // A missing geometry is reported as an IOException rather than returned as null, so
        // callers never get a null model.
        final BedrockGeometryModel model = this.packs.getModels().entityModels().get(geometry);
        if (model == null) throw new IOException("Missing native GUI actor geometry " + geometry);
        return model;
    }

    public BedrockActorMaterialDefinitions materials() {
        return this.materials;
    }

    /**
     * The image of a texture path, from the highest pack holding it.
     */
    public BufferedImage image(final String path) throws IOException {
        // Packs are tried from the top of the stack down, so an image in a higher pack hides the
        // same path lower down. An entry whose image is null is skipped like an absent one.
        for (final ResourcePack pack : this.packs.getPackStackTopToBottom()) {
            final Content.LazyImage image = pack.content().getShortnameImage(path);
            if (image != null && image.getImage() != null) return image.getImage();
        }
        throw new IOException("Missing native GUI actor texture " + path);
    }

    public Playback playback() {
        return new Playback();
    }

    /**
     * One portrait's animation state.
     */
    public final class Playback {
        /**
         * Each Playback takes its own animation playback, so portraits keep separate animation
         * state while sharing the controllers and packs.
         */
        private final BedrockActorAnimation.Playback animation = BedrockGuiActorAppearance.this.animation.playback();

        public Frame sample(final float seconds, final BedrockActorAnimation.Frame input) throws IOException {
            // The pose is sampled first. Visibility, scale and render controllers are then read
            // from the same playback after that sample.
            final Map<String, BedrockBoneAnimation.Transform> pose = this.animation.sample(seconds, input);
            return new Frame(pose, this.animation.visibility(), this.animation.scale(), this.animation.renderControllers(BedrockGuiActorAppearance.this.controllers));
        }
    }

    /**
     * One sampled portrait frame: the pose, visibility and script scale, and the surfaces drawn.
     */
    public record Frame(Map<String, BedrockBoneAnimation.Transform> pose, BedrockActorAnimation.Visibility visibility,
                        BedrockBoneAnimation.Vector scale, BedrockPlayerControllers.Selection draws) {
    }
}
