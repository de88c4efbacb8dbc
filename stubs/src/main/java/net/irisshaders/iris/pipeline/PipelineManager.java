// Stand-in for the shader mod's pipeline manager (net.irisshaders.iris.pipeline.PipelineManager).
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    private WorldRenderingPipeline pipeline;

    /**
     * The pipeline of the loaded world, or null while none is built (no shader pack here).
     */
    public WorldRenderingPipeline getPipelineNullable() {
        return this.pipeline;
    }
}
