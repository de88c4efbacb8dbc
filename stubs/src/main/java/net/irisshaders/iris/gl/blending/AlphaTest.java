// Stand-in for the shader mod's alpha test setting (net.irisshaders.iris.gl.blending.AlphaTest).
package net.irisshaders.iris.gl.blending;

public record AlphaTest(float reference) {
}
