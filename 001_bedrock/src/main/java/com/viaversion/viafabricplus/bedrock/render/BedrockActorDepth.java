package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/// Maps Bedrock's depth function onto the reversed depth comparison used here
/// (`Less` becomes `GREATER_THAN` and so on). Disabled depth testing has no
/// [`DepthStencilState`].
public record BedrockActorDepth(CompareOp comparison, boolean write) {
    /**
     * Bedrock LessEqual with depth writes.
     */
    public static final BedrockActorDepth DEFAULT = new BedrockActorDepth(CompareOp.GREATER_THAN_OR_EQUAL, true);
    public static final BedrockActorDepth DISABLED = new BedrockActorDepth(null, false);

    public BedrockActorDepth {
        // A disabled comparison must never write depth.
        if (comparison == null && write) throw new IllegalArgumentException("Disabled depth testing cannot write depth");
    }

    /**
     * An unknown function yields empty even if DisableDepthTest is set. DisableDepthTest overrides
     * DisableDepthWrite.
     */
    public static Optional<BedrockActorDepth> read(final String function, final Set<String> states) {
        final CompareOp comparison = switch (function) {
            case "Less" -> CompareOp.GREATER_THAN;
            case "LessEqual" -> CompareOp.GREATER_THAN_OR_EQUAL;
            case "Greater" -> CompareOp.LESS_THAN;
            case "GreaterEqual" -> CompareOp.LESS_THAN_OR_EQUAL;
            case "Equal" -> CompareOp.EQUAL;
            case "NotEqual" -> CompareOp.NOT_EQUAL;
            case "Always" -> CompareOp.ALWAYS_PASS;
            default -> null;
        };
        if (comparison == null) return Optional.empty();
        return Optional.of(states.contains("DisableDepthTest")
            ? DISABLED
            : new BedrockActorDepth(comparison, !states.contains("DisableDepthWrite")));
    }

    public Optional<DepthStencilState> state() {
        return this.comparison == null ? Optional.empty() : Optional.of(new DepthStencilState(this.comparison, this.write));
    }

    public String suffix() {
        // Gives keys such as "greater_than_true" or "disabled".
        return this.comparison == null ? "disabled" : this.comparison.name().toLowerCase(Locale.ROOT) + "_" + this.write;
    }

    /// Returns whether draws with this depth state may be replayed: either no
    /// depth is written, or the comparison still passes for an equal depth.
    public boolean repeatable() {
        // GREATER_THAN with writes is excluded: a second draw at the same depth would fail the
        // test.
        return !this.write || this.comparison == CompareOp.ALWAYS_PASS
            || this.comparison == CompareOp.EQUAL
            || this.comparison == CompareOp.GREATER_THAN_OR_EQUAL
            || this.comparison == CompareOp.LESS_THAN_OR_EQUAL;
    }
}
