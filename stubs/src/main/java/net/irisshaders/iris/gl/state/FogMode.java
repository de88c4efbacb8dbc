// Stand-in for the shader mod's fog mode (net.irisshaders.iris.gl.state.FogMode).
package net.irisshaders.iris.gl.state;

public enum FogMode {
    OFF, PER_VERTEX, PER_FRAGMENT
}
