// Stand-in for the shader mod's source patch kind (net.irisshaders.iris.pipeline.transform.Patch).
package net.irisshaders.iris.pipeline.transform;

public enum Patch {
    VANILLA, COMPOSITE
}
