/*
 * Plays a persona animation by copying frames from one tall image into a registered dynamic
 * texture. normalizeGeometry writes the very texture size the constructor checks, so a geometry
 * not passed through it fails the constructor unless it already matches. Each update picks the
 * frame for the time with frameAt. It rewrites and uploads the texture only when that frame
 * differs from the last one written.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.protocol.model.SkinData;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * An animated persona layer: the animation image holds its frames stacked top to bottom, each the
 * size of the animated model's texture. Linear animations loop at FRAMES_PER_SECOND; blinking
 * ones rest on frame 0 and run through the other frames once every BLINK_SECONDS.
 */
final class BedrockSkinAnimation {
    private static final float FRAMES_PER_SECOND = 10.0F;
    private static final float BLINK_SECONDS = 4.0F;
    /**
     * An expression equal to this selects the blink timing; any other value loops.
     */
    private static final int BLINKING = 1;
    private final BufferedImage image;
    private final int frames;
    private final int frameHeight;
    private final boolean blinking;
    /**
     * -1 matches no frame, so the first update always writes.
     */
    private int shown = -1;

    BedrockSkinAnimation(final SkinData.AnimationData animation, final BedrockGeometryModel geometry) {
        this.frames = frames(animation);
        this.image = animation.image();
        this.frameHeight = this.image.getHeight() / this.frames;
        this.blinking = animation.expression() == BLINKING;
        // The model's texture must be exactly one frame. A 64-wide image 192 high with 3 frames
        // needs a 64 by 64 texture.
        if (geometry.getTextureSize().getX() != this.image.getWidth() || geometry.getTextureSize().getY() != this.frameHeight) {
            throw new IllegalArgumentException("Animated skin frames do not match their geometry");
        }
    }

    /// Sets the animated model's texture size to one frame of its animation.
    static void normalizeGeometry(final JsonObject model, final SkinData.AnimationData animation) {
        final int frames = frames(animation);
        final JsonObject description = model.getAsJsonObject("description");
        description.addProperty("texture_width", animation.image().getWidth());
        description.addProperty("texture_height", animation.image().getHeight() / frames);
    }

    private static int frames(final SkinData.AnimationData animation) {
        final float frames = animation.frames();
        final BufferedImage image = animation.image();
        // The negated check also rejects NaN. The count must be whole and must divide the image
        // height evenly.
        if (!(frames >= 1.0F) || frames != Math.floor(frames) || image == null || image.getHeight() % (int) frames != 0) {
            throw new IllegalArgumentException("Invalid animated skin frames");
        }
        return (int) frames;
    }

    /// A copy of one frame.
    BufferedImage frame(final int index) {
        final BufferedImage frame = new BufferedImage(this.image.getWidth(), this.frameHeight, BufferedImage.TYPE_INT_ARGB);
        frame.setRGB(0, 0, this.image.getWidth(), this.frameHeight,
            this.image.getRGB(0, Math.floorMod(index, this.frames) * this.frameHeight, this.image.getWidth(), this.frameHeight, null, 0, this.image.getWidth()),
            0, this.image.getWidth());
        return frame;
    }

    int frameAt(final float seconds) {
        // When looping at 2.35 seconds with 3 frames, floor(23.5) is 23, and 23 % 3 gives frame 2.
        if (!this.blinking) return (int) Math.floor(seconds * FRAMES_PER_SECOND) % this.frames;
        final float blink = (this.frames - 1) / FRAMES_PER_SECOND;
        final float time = seconds % BLINK_SECONDS;
        // With 3 frames the blink lasts 0.2 seconds. Frame 0 shows until 3.8 seconds into each
        // 4-second cycle, then frame 1 at 3.85 and frame 2 at 3.95. A one-frame blinking animation
        // never reaches the modulo, because the time stays below BLINK_SECONDS.
        return time < BLINK_SECONDS - blink ? 0 : 1 + (int) ((time - (BLINK_SECONDS - blink)) * FRAMES_PER_SECOND) % (this.frames - 1);
    }

    /// Writes the frame due at the time into the registered texture when it changed.
    void update(final Identifier texture, final float seconds) {
        final int frame = this.frameAt(Math.max(0.0F, seconds));
        if (frame == this.shown) return;
        final AbstractTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        // Without a dynamic texture that has pixels, nothing is written and shown stays the same,
        // so the next call tries again.
        if (!(registered instanceof final DynamicTexture dynamic) || dynamic.getPixels() == null) return;
        final int top = frame * this.frameHeight;
        for (int y = 0; y < this.frameHeight; y++) {
            for (int x = 0; x < this.image.getWidth(); x++) {
                final int argb = this.image.getRGB(x, top + y);
                // Red and blue swap to fit the ABGR layout while alpha and green stay, so
                // 0xFF112233 becomes 0xFF332211.
                dynamic.getPixels().setPixelABGR(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >>> 16 & 0xFF);
            }
        }
        dynamic.upload();
        this.shown = frame;
    }
}
