#version 330

// Fragment shader of the Bedrock bitmap fonts. Smooth pages (BITMAP_SMOOTH) filter within the
// glyph's cell, so no neighbouring glyph bleeds in; bitmap pages take the nearest texel.
#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in vec4 vertexColor;
in vec2 texCoord0;
flat in vec4 cell;

out vec4 fragColor;

void main() {
    vec2 size = vec2(textureSize(Sampler0, 0));
#ifdef BITMAP_SMOOTH
    vec4 color = texture(Sampler0, clamp(texCoord0, (cell.xy + 0.5) / size, (cell.zw - 0.5) / size));
#else
    vec4 color = texelFetch(Sampler0, ivec2(clamp(texCoord0 * size, cell.xy, cell.zw - 1.0)), 0);
#endif
    color *= vertexColor * ColorModulator;
    if (color.a < 0.1) discard;
    fragColor = color;
}
