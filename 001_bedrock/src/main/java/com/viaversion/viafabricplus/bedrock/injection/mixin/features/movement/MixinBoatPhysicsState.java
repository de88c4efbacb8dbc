/*
 * Lets replay code snapshot and restore a boat's physics values and adjust its turn speed, and
 * passes the boat to BedrockBoatInput at the start of each tick. captureBoatPhysics hands 21
 * values to a PhysicalState.Builder. Each value comes with an enum key, its current value and a
 * writer that sets it back on this boat. Paddle flags and bubble time live in synched entity data,
 * so their writers go through SynchedEntityData.set, while the rest write the shadowed fields
 * directly. angularVelocity and correctAngularVelocity read and overwrite deltaRotation, the same
 * field captured under DELTA_ROTATION.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockBoatInput;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractBoat.class)
public abstract class MixinBoatPhysicsState implements PhysicalStateAccess.Boat {
    @Shadow
    private float outOfControlTicks;
    @Shadow
    private float deltaRotation;
    @Shadow
    private boolean inputLeft;
    @Shadow
    private boolean inputRight;
    @Shadow
    private boolean inputUp;
    @Shadow
    private boolean inputDown;
    @Shadow
    private double waterLevel;
    @Shadow
    private float landFriction;
    @Shadow
    private AbstractBoat.Status status;
    @Shadow
    private AbstractBoat.Status oldStatus;
    @Shadow
    private double lastYd;
    @Shadow
    private boolean isAboveBubbleColumn;
    @Shadow
    private boolean bubbleColumnDirectionIsDown;
    @Shadow
    private float bubbleMultiplier;
    @Shadow
    private float bubbleAngle;
    @Shadow
    private float bubbleAngleO;

    /**
     * The array is final, so the writers replace its two elements in place rather than the array
     * itself.
     */
    @Shadow
    @Final
    private float[] paddlePositions;
    @Shadow
    @Final
    private static EntityDataAccessor<Boolean> DATA_ID_PADDLE_LEFT;
    @Shadow
    @Final
    private static EntityDataAccessor<Boolean> DATA_ID_PADDLE_RIGHT;
    @Shadow
    @Final
    private static EntityDataAccessor<Integer> DATA_ID_BUBBLE_TIME;

    /**
     * At HEAD, so BedrockBoatInput sees the boat before the rest of tick runs.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void gatherPassengerInputBeforeVehicleMovement(CallbackInfo ci) {
        BedrockBoatInput.beforeTick((AbstractBoat) (Object) this);
    }

    @Override
    public void captureBoatPhysics(PhysicalState.Builder state) {
        // Entity data values are read now; their writers call set on the same data object instead
        // of assigning a field.
        SynchedEntityData data = ((AbstractBoat) (Object) this).getEntityData();
        state.capture(Field.PADDLE_LEFT, data.get(DATA_ID_PADDLE_LEFT),
                value -> data.set(DATA_ID_PADDLE_LEFT, value));
        state.capture(Field.PADDLE_RIGHT, data.get(DATA_ID_PADDLE_RIGHT),
                value -> data.set(DATA_ID_PADDLE_RIGHT, value));
        state.capture(Field.BUBBLE_TIME, data.get(DATA_ID_BUBBLE_TIME),
                value -> data.set(DATA_ID_BUBBLE_TIME, value));
        // Indices 0 and 1 hold the values stored under the left and right paddle position keys.
        state.capture(Field.PADDLE_POSITION_LEFT, paddlePositions[0], value -> paddlePositions[0] = value);
        state.capture(Field.PADDLE_POSITION_RIGHT, paddlePositions[1], value -> paddlePositions[1] = value);
        state.capture(Field.OUT_OF_CONTROL_TICKS, outOfControlTicks, value -> outOfControlTicks = value);
        state.capture(Field.DELTA_ROTATION, deltaRotation, value -> deltaRotation = value);
        state.capture(Field.INPUT_LEFT, inputLeft, value -> inputLeft = value);
        state.capture(Field.INPUT_RIGHT, inputRight, value -> inputRight = value);
        state.capture(Field.INPUT_UP, inputUp, value -> inputUp = value);
        state.capture(Field.INPUT_DOWN, inputDown, value -> inputDown = value);
        state.capture(Field.WATER_LEVEL, waterLevel, value -> waterLevel = value);
        state.capture(Field.LAND_FRICTION, landFriction, value -> landFriction = value);
        state.capture(Field.STATUS, status, value -> status = value);
        state.capture(Field.OLD_STATUS, oldStatus, value -> oldStatus = value);
        state.capture(Field.LAST_YD, lastYd, value -> lastYd = value);
        state.capture(Field.IS_ABOVE_BUBBLE_COLUMN, isAboveBubbleColumn,
                value -> isAboveBubbleColumn = value);
        state.capture(Field.BUBBLE_COLUMN_DIRECTION_IS_DOWN, bubbleColumnDirectionIsDown,
                value -> bubbleColumnDirectionIsDown = value);
        state.capture(Field.BUBBLE_MULTIPLIER, bubbleMultiplier, value -> bubbleMultiplier = value);
        state.capture(Field.BUBBLE_ANGLE, bubbleAngle, value -> bubbleAngle = value);
        state.capture(Field.BUBBLE_ANGLE_O, bubbleAngleO, value -> bubbleAngleO = value);
    }

    @Override
    public float angularVelocity() {
        return deltaRotation;
    }

    /**
     * Writes deltaRotation directly, so a later captureBoatPhysics records the corrected value
     * under DELTA_ROTATION.
     */
    @Override
    public void correctAngularVelocity(float value) {
        deltaRotation = value;
    }

    /**
     * Keys for the values handed to the builder. All 21 constants are used exactly once in
     * captureBoatPhysics, so each newly captured value needs a new constant.
     */
    private enum Field {
        PADDLE_LEFT,
        PADDLE_RIGHT,
        BUBBLE_TIME,
        PADDLE_POSITION_LEFT,
        PADDLE_POSITION_RIGHT,
        OUT_OF_CONTROL_TICKS,
        DELTA_ROTATION,
        INPUT_LEFT,
        INPUT_RIGHT,
        INPUT_UP,
        INPUT_DOWN,
        WATER_LEVEL,
        LAND_FRICTION,
        STATUS,
        OLD_STATUS,
        LAST_YD,
        IS_ABOVE_BUBBLE_COLUMN,
        BUBBLE_COLUMN_DIRECTION_IS_DOWN,
        BUBBLE_MULTIPLIER,
        BUBBLE_ANGLE,
        BUBBLE_ANGLE_O
    }
}
