#version 330

// Fragment shader of the native actor pipelines; each define of BedrockActorRenderTypes turns one
// step on, with the bind group it brings.
#moj_import <minecraft:dynamictransforms.glsl>
#ifdef GLINT
#moj_import <viafabricplus-bedrock:bedrock_glint.glsl>
#endif
#ifdef PLAYER_NEAR_FADE
#moj_import <viafabricplus-bedrock:bedrock_player_fade.glsl>
#endif

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
#ifdef PATTERN
// The layer count in x, then each layer's colour, then each layer's UV offset and scale.
layout(std140) uniform BedrockPatternInfo {
    vec4 BedrockPatternCount;
    vec4 BedrockPatternColor[7];
    vec4 BedrockPatternTransform[7];
};
uniform sampler2D BedrockPatternTexture;
#endif
#ifdef COLOR_MASK
layout(std140) uniform BedrockTintInfo {
    vec4 BedrockTintColor;
};
#endif
#ifdef MASKED_MULTITEXTURE
uniform sampler2D BedrockMaskTexture;
#endif
#ifdef GLINT
uniform sampler2D BedrockGlintTexture;
#endif

in vec4 vertexColor;
in vec2 texCoord0;
flat in ivec2 overlayCoord;
in float vertexLight;
in float vertexDistance;

out vec4 fragColor;

void main() {
#ifdef PLAYER_NEAR_FADE
    if (!bedrock_player_visible(vertexDistance, gl_FragCoord.xy)) discard;
#endif
    vec4 color = texture(Sampler0, texCoord0);
#ifdef MASKED_MULTITEXTURE
    vec4 mask = texture(BedrockMaskTexture, texCoord0);
    color.rgb = mix(color.rgb, mask.rgb, mask.a);
#endif
#ifdef PATTERN
    for (int i = 0; i < int(BedrockPatternCount.x); i++) {
        vec4 layer = texture(BedrockPatternTexture, texCoord0 * BedrockPatternTransform[i].zw + BedrockPatternTransform[i].xy);
        color.rgb = mix(color.rgb, layer.rgb * BedrockPatternColor[i].rgb, layer.a * BedrockPatternColor[i].a);
    }
#endif
#ifdef COLOR_MASK
    color.rgb *= BedrockTintColor.rgb;
#endif
#ifdef ALPHA_TEST
#ifdef COLOR_MASK
    if (color.a <= 0.0) discard;
#else
    if (color.a < 0.5) discard;
#endif
#endif
    color *= vertexColor * ColorModulator;
    vec4 overlay = texelFetch(Sampler1, overlayCoord, 0);
    color.rgb = mix(overlay.rgb, color.rgb, overlay.a);
    float light = vertexLight;
#ifdef NETHER_LIGHTING
    light = max(light, 0.35);
#endif
#ifdef IGNORE_LIGHTING
    light = 1.0;
#endif
#ifdef USE_EMISSIVE
    // The texture's alpha marks the lit part; the rest glows at full light.
    color.rgb *= mix(1.0, light, color.a);
    color.a = 1.0;
#else
    color.rgb *= light;
#endif
#ifdef GLINT
    vec3 glint = texture(BedrockGlintTexture, bedrock_glint_uv(texCoord0, BedrockGlintAnimation.x, BedrockGlintAnimation.z)).rgb
        + texture(BedrockGlintTexture, bedrock_glint_uv(texCoord0, BedrockGlintAnimation.y, BedrockGlintAnimation.w)).rgb;
    glint *= BedrockGlintColor.rgb * BedrockGlintTileLight.rgb;
#ifdef GLINT_LIGHTMAP
    glint *= light;
#endif
    color.rgb += glint;
#endif
    fragColor = color;
}
