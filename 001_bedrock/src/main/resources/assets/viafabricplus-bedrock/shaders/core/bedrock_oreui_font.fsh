#version 330

// Fragment shader of the OreUI text: coverage from the atlas's first channel (a distance field
// with OREUI_SDF: 128 on the edge, 32 a texel, higher inside), tinted, premultiplied. A linear tint
// (OREUI_LINEAR_TINT) is encoded for the GUI first.
uniform sampler2D Sampler0;

in vec2 texel;
flat in vec4 tint;
flat in float coverageScale;

out vec4 fragColor;

void main() {
    float value = texture(Sampler0, texel / vec2(textureSize(Sampler0, 0))).r;
#ifdef OREUI_SDF
    float coverage = clamp((value * 255.0 - 128.0) / 32.0 * coverageScale + 0.5, 0.0, 1.0);
#else
    float coverage = clamp(value * coverageScale, 0.0, 1.0);
#endif
    vec3 color = tint.rgb;
#ifdef OREUI_LINEAR_TINT
    color = pow(color, vec3(1.0 / 2.2));
#endif
    float alpha = tint.a * coverage;
    fragColor = vec4(color * alpha, alpha);
}
