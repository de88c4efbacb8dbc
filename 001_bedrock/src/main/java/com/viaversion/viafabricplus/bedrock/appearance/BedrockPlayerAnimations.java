/*
 * Holds a player's pending animation load and hands out its body playback once the load has
 * completed normally, caching it on the first call that succeeds.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.concurrent.CompletableFuture;

/**
 * A player's animation playback once the classic player animations have loaded.
 */
public final class BedrockPlayerAnimations {
    private final CompletableFuture<BedrockActorAnimation> animations;
    private BedrockActorAnimation.Playback body;

    public BedrockPlayerAnimations(final CompletableFuture<BedrockActorAnimation> animations) {
        this.animations = animations;
    }

    /**
     * @return the body playback, or null while loading or after a failure
     */
    public BedrockActorAnimation.Playback body() {
        // join is reached only when the future is done and has neither failed nor been cancelled,
        // so it never blocks; a null result leaves body unset and is checked again on the next
        // call.
        if (this.body == null && this.animations.isDone() && !this.animations.isCompletedExceptionally()) {
            final BedrockActorAnimation loaded = this.animations.join();
            if (loaded != null) this.body = loaded.playback();
        }
        return this.body;
    }

    /**
     * First person follows the body playback unless the Java hand is always used.
     */
    public BedrockActorAnimation.Playback firstPerson(final BedrockActorAnimation.Playback actor, final boolean javaHand) {
        return javaHand ? null : actor;
    }
}
