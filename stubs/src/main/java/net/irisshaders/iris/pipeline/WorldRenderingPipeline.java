// Stand-in for the shader mod's world pipeline type (net.irisshaders.iris.pipeline.WorldRenderingPipeline).
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
