package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeMovementSources;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Tracks the lie-down blend for one cat's lifetime and turns it into animation variables. tick
 * moves the body and tail amounts toward 1 while the RESTING flag is set and toward 0 otherwise.
 * variables interpolates between the last two ticks. accept resets everything when the snapshot
 * belongs to a different cat lifetime or is not a cat.
 */
public final class BedrockCatAnimation {
    private UUID lifetime;
    private float body;
    private float previousBody;
    private float tail;
    private float previousTail;

    public void tick(NativeActorMessage.Snapshot snapshot) {
        if (!accept(snapshot)) return;
        previousBody = body;
        previousTail = tail;
        if (snapshot.flags().contains(ActorFlags.RESTING)) {
            // The body reaches 1 after 7 ticks (7 × 0.15 = 1.05, clamped) and the tail after 13
            // ticks. Falling back to 0 takes 5 ticks for the body and 8 for the tail.
            body = Math.min(body + 0.15F, 1);
            tail = Math.min(tail + 0.08F, 1);
        } else {
            body = Math.max(body - 0.22F, 0);
            tail = Math.max(tail - 0.13F, 0);
        }
    }

    public Map<String, Float> variables(
            NativeActorMessage.Snapshot snapshot,
            float partial,
            boolean lieOnPlayer
    ) {
        if (!accept(snapshot)) return Map.of();
        // Linear interpolation by partial tick: a previous value of 0.3, a current value of 0.45
        // and partial 0.5 give 0.375.
        return Map.of(
                "state", state(snapshot.flags()),
                "liedownamount", previousBody + (body - previousBody) * partial,
                "liedownamounttail", previousTail + (tail - previousTail) * partial,
                "lieonplayer", lieOnPlayer ? 1F : 0F
        );
    }

    public static CollisionContact.Box playerSearchBounds(
            Position3f position,
            NativeActorMessage.Snapshot snapshot,
            NativeActorBoundsMessage dimensions
    ) {
        // The bounds must belong to the same actor and the same lifetime as the snapshot.
        // Otherwise the method throws instead of guessing a size.
        if (dimensions == null || !dimensions.uuid().equals(snapshot.uuid())
                || !dimensions.lifetime().equals(snapshot.lifetime())) {
            throw new IllegalArgumentException("Native cat physical dimensions are unavailable");
        }
        var box = NativeMovementSources.bounds(
                position,
                NativeActorBoundsMessage.scaledDimension(dimensions.width(), snapshot.scale()),
                NativeActorBoundsMessage.scaledDimension(dimensions.height(), snapshot.scale()),
                0
        );
        // The scaled body box is widened by 2 on every side.
        return new CollisionContact.Box(
                box.minX() - 2, box.minY() - 2, box.minZ() - 2,
                box.maxX() + 2, box.maxY() + 2, box.maxZ() + 2
        );
    }

    /**
     * The first matching flag wins, in the order sneaking, sprinting, sitting, resting. For
     * example, a cat that is both sneaking and resting yields 0. With no matching flag the result
     * is 3.
     */
    static float state(Set<ActorFlags> flags) {
        if (flags.contains(ActorFlags.SNEAKING)) return 0;
        if (flags.contains(ActorFlags.SPRINTING)) return 1;
        if (flags.contains(ActorFlags.SITTING)) return 2;
        if (flags.contains(ActorFlags.RESTING)) return 4;
        return 3;
    }

    private boolean accept(NativeActorMessage.Snapshot snapshot) {
        UUID lifetime = snapshot == null || !snapshot.identifier().equals("minecraft:cat")
                ? null
                : snapshot.lifetime();
        // Any change of lifetime, including a switch to null, zeroes all four values so that no
        // blend carries over from another actor.
        if (!Objects.equals(this.lifetime, lifetime)) {
            this.lifetime = lifetime;
            previousBody = body = 0;
            previousTail = tail = 0;
        }
        return lifetime != null;
    }
}
