// Stand-in for the shader mod's shadow-pass state (net.irisshaders.iris.shadows.ShadowRenderingState).
package net.irisshaders.iris.shadows;

public final class ShadowRenderingState {
    private ShadowRenderingState() {
    }

    /**
     * No shadow pass runs without a shader pack.
     */
    public static boolean areShadowsCurrentlyBeingRendered() {
        return false;
    }
}
