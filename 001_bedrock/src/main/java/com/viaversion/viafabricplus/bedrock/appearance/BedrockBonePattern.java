/*
 * Compiles render-controller bone name wildcards into a lowercase regex and tests lowercased bone
 * names against it. It can also retry a humanoid name with its underscores removed.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A bone name pattern of a render controller, where '*' stands for any run of characters.
 * Matching ignores case.
 */
public final class BedrockBonePattern {
    private final Pattern pattern;

    private BedrockBonePattern(final Pattern pattern) {
        this.pattern = pattern;
    }

    public static BedrockBonePattern wildcard(final String pattern) {
        final StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty pieces, so "*arm*" splits into "", "arm", "" and becomes .* on
        // each side of the quoted arm. Every piece is quoted, so regex characters in names match
        // literally.
        for (final String literal : pattern.split("\\*", -1)) {
            if (!regex.isEmpty()) regex.append(".*");
            regex.append(Pattern.quote(literal.toLowerCase(Locale.ROOT)));
        }
        return new BedrockBonePattern(Pattern.compile(regex.toString(), Pattern.DOTALL));
    }

    /**
     * @param humanoidNames whether the bone carries a Java humanoid part name such as right_arm,
     *                      which is also tried in its Bedrock form rightArm
     */
    public boolean matches(final String bone, final boolean humanoidNames) {
        final String lower = bone.toLowerCase(Locale.ROOT);
        // Example: right_arm fails the pattern rightArm as written, then matches it as rightarm
        // once the underscore is removed, since both sides are lowercase.
        return this.pattern.matcher(lower).matches()
                || humanoidNames && lower.contains("_") && this.pattern.matcher(lower.replace("_", "")).matches();
    }
}
