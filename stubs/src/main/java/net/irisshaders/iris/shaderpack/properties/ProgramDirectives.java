// Stand-in for the shader mod's per-program directives (net.irisshaders.iris.shaderpack.properties.ProgramDirectives).
package net.irisshaders.iris.shaderpack.properties;

public class ProgramDirectives {
}
