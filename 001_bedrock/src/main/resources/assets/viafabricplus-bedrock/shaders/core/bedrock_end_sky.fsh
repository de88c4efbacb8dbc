#version 330

// Fragment shader of the End sky: the sky texture, faded into the fog colour over the fog range.
#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:fog.glsl>

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    float fog = FogEnvironmentalEnd > FogEnvironmentalStart
        ? smoothstep(FogEnvironmentalStart, FogEnvironmentalEnd, vertexDistance) : 1.0;
    fragColor = vec4(mix(color.rgb, FogColor.rgb, fog * FogColor.a), color.a);
}
