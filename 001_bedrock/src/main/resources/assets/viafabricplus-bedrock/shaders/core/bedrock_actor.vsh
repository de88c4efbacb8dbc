#version 330

// Vertex shader of the native actor pipelines (BedrockActorRenderTypes): the entity vertex format.
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

out vec4 vertexColor;
out vec2 texCoord0;
flat out ivec2 overlayCoord;
out float vertexLight;
out float vertexDistance;

void main() {
    vec4 position = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * position;
    vertexDistance = length(position.xyz);
    vertexColor = Color;
    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
    overlayCoord = UV1;
    // Block and sky light (0..240 each) without the lightmap: the brighter one, from 0.05 to 1.
    vertexLight = mix(0.05, 1.0, clamp(float(max(UV2.x, UV2.y)) / 240.0, 0.0, 1.0));
}
