// Players the camera comes close to fade out: fragments nearer than the fade range are discarded
// in an ordered 4x4 dither, more of them the nearer they are. No version line: it is included.
const float BEDROCK_PLAYER_FADE_NEAR = 0.5;
const float BEDROCK_PLAYER_FADE_FAR = 1.5;

bool bedrock_player_visible(float depth, vec2 fragCoord) {
    const float pattern[16] = float[16](0.0, 8.0, 2.0, 10.0, 12.0, 4.0, 14.0, 6.0, 3.0, 11.0, 1.0, 9.0, 15.0, 7.0, 13.0, 5.0);
    ivec2 cell = ivec2(mod(fragCoord, 4.0));
    float visibility = clamp((depth - BEDROCK_PLAYER_FADE_NEAR) / (BEDROCK_PLAYER_FADE_FAR - BEDROCK_PLAYER_FADE_NEAR), 0.0, 1.0);
    return visibility > (pattern[cell.y * 4 + cell.x] + 0.5) / 16.0;
}
