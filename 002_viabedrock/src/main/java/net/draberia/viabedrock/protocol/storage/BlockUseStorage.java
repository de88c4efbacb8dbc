/*
 * Tracks one block-use interaction per connection. predict may record a client-side prediction,
 * and each use attempt then goes through begin, which consumes that prediction and reports the
 * trigger type, whether the interaction starts, the outcome and the cursor. complete or release
 * ends the interaction and returns the last position recorded while it was active. hold makes
 * complete leave everything open until release is called.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ActorSwingSource;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BlockUseStorage implements StorableObject {

    private boolean held;
    private boolean used;
    private boolean active;
    private BlockPosition resultPosition;
    private BlockUsePrediction prediction;

    public boolean held() {
        return this.held;
    }

    public void hold() {
        this.held = true;
    }

    public void predict(final BlockUsePrediction prediction) {
        this.prediction = prediction;
    }

    public Use begin(final int sequence, final BlockPosition resultPosition, final Position3f cursor) {
        // The prediction applies only when its sequence equals the given one. Otherwise the use
        // counts as an interaction at the caller's cursor with air allowed. The prediction is
        // cleared either way, so a stale one can never apply to a later sequence.
        final boolean matched = this.prediction != null && this.prediction.sequence() == sequence;
        final BlockUsePrediction.Result result = matched ? this.prediction.result() : BlockUsePrediction.Result.INTERACTED;
        final Position3f nativeCursor = matched ? this.prediction.cursor() : cursor;
        final boolean success = result != BlockUsePrediction.Result.FAILED;
        final boolean airAllowed = !matched || this.prediction.airAllowed();
        this.prediction = null;
        // The first begin since the last release reports Player_Input, and every later call
        // reports Simulation_Tick until release clears used.
        var trigger = this.used ? ItemUseTriggerType.Simulation_Tick : ItemUseTriggerType.Player_Input;
        this.used = true;
        // start is true only for the first successful use. A later failure doesn't clear active,
        // so resultPosition keeps following the latest position.
        final boolean start = !this.active && success;
        this.active |= success;
        if (this.active) {
            this.resultPosition = resultPosition;
        }
        return new Use(trigger, start, result, nativeCursor, airAllowed);
    }

    /**
     * While held this returns null and changes nothing; otherwise it resets all state through
     * release.
     */
    public BlockPosition complete() {
        return this.held ? null : this.release();
    }

    /**
     * Resets every field, so the next begin reports Player_Input again. The result is null if no
     * successful use happened since the last reset.
     */
    public BlockPosition release() {
        final BlockPosition result = this.resultPosition;
        this.resultPosition = null;
        this.prediction = null;
        this.held = false;
        this.used = false;
        this.active = false;
        return result;
    }

    public record Use(ItemUseTriggerType trigger, boolean start, BlockUsePrediction.Result result, Position3f cursor, boolean airAllowed) {

        public boolean successful() {
            return this.result != BlockUsePrediction.Result.FAILED;
        }

        public ActorSwingSource swingSource() {
            return switch (this.result) {
                case FAILED -> ActorSwingSource.None;
                case PLACED -> ActorSwingSource.Build;
                case INTERACTED -> ActorSwingSource.Interact;
            };
        }

    }

}
