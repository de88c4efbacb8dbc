// Stand-in for the game's net.minecraft.client.renderer.StagedVertexBuffer.
package net.minecraft.client.renderer;

/** Vertices staged for upload, drawn in ranges. */
public class StagedVertexBuffer {
    /** Where a draw's vertices and indices start and how many there are. */
    public record ExecuteInfo(int firstVertex, int firstIndex, int indexCount) {
    }
}
