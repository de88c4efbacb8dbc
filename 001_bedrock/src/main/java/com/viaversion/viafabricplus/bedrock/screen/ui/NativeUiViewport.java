/*
 * Describes the native UI coordinate space for the game window. It holds the logical size, the
 * integer scale from native units to window pixels, and the factor from native units to Java GUI
 * units. It also holds the factors that map Java GUI pointer coordinates into native units.
 * current builds one from the window and the native UI scale setting.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeUiScale;

import net.minecraft.client.Minecraft;

public record NativeUiViewport(int width, int height, int scale, float renderScale, double inputScaleX, double inputScaleY) {
    /**
     * Uses the inverse of renderScale for input, so pointer mapping undoes rendering.
     */
    public NativeUiViewport(final int width, final int height, final int scale, final float renderScale) {
        this(width, height, scale, renderScale, 1.0 / renderScale, 1.0 / renderScale);
    }

    public static NativeUiViewport desktop(final int width, final int height, final int offset, final int javaScale) {
        if (width < 1 || height < 1 || javaScale < 1) throw new IllegalArgumentException("Invalid native UI viewport");
        // Derives the GUI size by dividing the pixel size by the Java GUI scale, rounding up.
        return desktop(width, height, offset, javaScale, Math.ceilDiv(width, javaScale), Math.ceilDiv(height, javaScale));
    }

    private static NativeUiViewport desktop(final int width, final int height, final int offset, final int javaScale, final int inputWidth, final int inputHeight) {
        if (width < 1 || height < 1 || javaScale < 1 || inputWidth < 1 || inputHeight < 1) {
            throw new IllegalArgumentException("Invalid native UI viewport");
        }

        // Takes the largest scale the window size allows, from 1 to 8, and the setting's offset
        // can only lower it, at most to half rounded up. For example, at 1920x1080: min(5, 4) = 4,
        // so the floor is 2 and an offset of -5 clamps to -2, giving scale 2 and size 960x540.
        final int maximum = Math.clamp(Math.min(width / 376, height / 250), 1, 8);
        final int minimum = (maximum + 1) / 2;
        final int scale = maximum + Math.clamp(offset, minimum - maximum, 0);
        // With GUI scale 3 and a GUI size of 640x360, renderScale is 2/3 and inputScaleX is 1920 /
        // 640 / 2 = 1.5, so GUI x 100 maps to native x 150.
        return new NativeUiViewport(
            Math.ceilDiv(width, scale),
            Math.ceilDiv(height, scale),
            scale,
            (float) scale / javaScale,
            (double) width / inputWidth / scale,
            (double) height / inputHeight / scale
        );
    }

    public static NativeUiViewport current() {
        final Window window = Minecraft.getInstance().getWindow();
        return desktop(
            window.getWidth(),
            window.getHeight(),
            ((NativeUiScale) ViaFabricPlusBedrock.impl().settings().nativeUiScale().value()).offset(),
            window.getGuiScale(),
            window.getGuiScaledWidth(),
            window.getGuiScaledHeight()
        );
    }

    public double pointerX(final double javaCoordinate) {
        return javaCoordinate * inputScaleX;
    }

    public double pointerY(final double javaCoordinate) {
        return javaCoordinate * inputScaleY;
    }

    /**
     * Converts a native coordinate to Java GUI units, rounded to the nearest integer.
     */
    public int pixel(final float nativeCoordinate) {
        return Math.round(nativeCoordinate * renderScale);
    }
}
