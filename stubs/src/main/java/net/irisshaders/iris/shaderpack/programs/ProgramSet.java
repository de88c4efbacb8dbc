// Stand-in for the shader mod's program set of a shader pack (net.irisshaders.iris.shaderpack.programs.ProgramSet).
package net.irisshaders.iris.shaderpack.programs;

public class ProgramSet {
}
