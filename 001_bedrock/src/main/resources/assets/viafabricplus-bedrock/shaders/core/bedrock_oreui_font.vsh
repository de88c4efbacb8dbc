#version 330

// Vertex shader of the OreUI text pipelines (OreUiPipeline). The attributes carry: UV0 the tint's
// blue and alpha, UV1 the atlas texel, UV3 the tint's red and green, LineWidth the coverage scale.
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;
in ivec2 UV1;
in vec2 UV3;
in float LineWidth;

out vec2 texel;
flat out vec4 tint;
flat out float coverageScale;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texel = vec2(UV1);
    tint = vec4(UV3, UV0);
    coverageScale = LineWidth;
}
