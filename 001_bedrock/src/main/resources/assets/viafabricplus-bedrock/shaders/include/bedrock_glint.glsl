// The native glint's uniforms, in the order BedrockActorGlint writes them, and the scrolled and
// rotated texture coordinate of one glint layer. No version line: it is included.
layout(std140) uniform BedrockGlintInfo {
    vec4 BedrockGlintAnimation; // First and second offset, first and second angle
    vec4 BedrockGlintScale; // U and V scale
    vec4 BedrockGlintColor;
    vec4 BedrockGlintTileLight;
};

vec2 bedrock_glint_uv(vec2 uv, float offset, float angle) {
    vec2 scaled = uv * BedrockGlintScale.xy;
    float s = sin(angle);
    float c = cos(angle);
    return vec2(c * scaled.x - s * scaled.y + offset, s * scaled.x + c * scaled.y);
}
