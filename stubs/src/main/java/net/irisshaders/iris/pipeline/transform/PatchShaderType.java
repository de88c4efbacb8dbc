// Stand-in for the shader mod's shader stage kind (net.irisshaders.iris.pipeline.transform.PatchShaderType).
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX, GEOMETRY, TESS_CONTROL, TESS_EVAL, FRAGMENT
}
