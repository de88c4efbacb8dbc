#version 330

// Fragment shader of the server TrueType fonts (BedrockTrueTypeFont), after the game's text vertex
// shader: the rasterised glyph's coverage tinted by the vertex colour.
#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 0.1) discard;
    fragColor = color;
}
