// Stand-in for the shader mod's shader-pack program name (net.irisshaders.iris.shaderpack.loading.ProgramId).
package net.irisshaders.iris.shaderpack.loading;

public record ProgramId(String sourceName) {
}
