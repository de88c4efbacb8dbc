// Stand-in for the shader mod's transform parameters (net.irisshaders.iris.pipeline.transform.parameter.Parameters).
package net.irisshaders.iris.pipeline.transform.parameter;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class Parameters {
    public final PatchShaderType type;

    public Parameters(final PatchShaderType type) {
        this.type = type;
    }
}
