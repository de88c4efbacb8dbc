#version 330

// Vertex shader of the Bedrock bitmap font pipelines (BedrockBitmapPipeline): the GUI text format
// plus the glyph's atlas cell, its origin in UV1 and its size in UV3 (texels).
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in ivec2 UV1;
in vec2 UV3;

out vec4 vertexColor;
out vec2 texCoord0;
flat out vec4 cell;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    texCoord0 = UV0;
    cell = vec4(vec2(UV1), vec2(UV1) + UV3);
}
