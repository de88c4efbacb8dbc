// Stand-in for the game's net.minecraft.world.entity.Entity: position, motion, rotation, box, riding and flags of a thing in the world.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private final List<Entity> passengers = new ArrayList<>();
    private final VecDeltaCodec positionCodec = new VecDeltaCodec();
    protected final SynchedEntityData entityData = new SynchedEntityData();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;
    /**
     * These flags are plain fields here; in the game shift, sprinting, swimming and invisibility
     * are bits of one synced data byte.
     */
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private Entity vehicle;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean noPhysics;
    /** Set when the movement must be sent to the server; with which parts. */
    public boolean needsSync;
    public boolean syncPosition;
    public boolean syncVelocity;
    public boolean horizontalCollision;
    public boolean minorHorizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public double fallDistance;

    protected Entity(final EntityType<?> type, final Level level) {
        this.type = type;
        this.level = level;
        this.bb = this.makeBoundingBox(this.position);
    }

    /** One game tick: the current position and rotation become the previous ones. */
    public void tick() {
        // Here tick itself saves the old position and rotation and counts the tick; in the game
        // the level does both before it calls tick.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.yRotO = this.yRot;
        this.xRotO = this.xRot;
        this.tickCount++;
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return this.level;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void discard() {
        this.removed = true;
    }

    /** The simulation of this entity runs here (not on the server). */
    public boolean isLocalInstanceAuthoritative() {
        // Always false in this stub; in the game the answer depends on the controlling passenger
        // and on which side runs the entity.
        return false;
    }

    public Vec3 position() {
        return this.position;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.position);
    }

    /** The position interpolated between the previous tick (xo, yo, zo) and now. */
    public Vec3 getPosition(final float partialTick) {
        return new Vec3(this.xo + (this.getX() - this.xo) * partialTick, this.yo + (this.getY() - this.yo) * partialTick,
            this.zo + (this.getZ() - this.zo) * partialTick);
    }

    public Vec3 oldPosition() {
        return new Vec3(this.xo, this.yo, this.zo);
    }

    public void setOldPosAndRot(final Vec3 position, final float yRot, final float xRot) {
        this.xo = position.x;
        this.yo = position.y;
        this.zo = position.z;
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void setPos(final double x, final double y, final double z) {
        this.position = new Vec3(x, y, z);
        this.bb = this.makeBoundingBox(this.position);
    }

    public void setPos(final Vec3 position) {
        this.setPos(position.x, position.y, position.z);
    }

    protected AABB makeBoundingBox(final Vec3 position) {
        final double half = this.getBbWidth() / 2.0D;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + this.getBbHeight(), position.z + half);
    }

    public float getBbWidth() {
        // Always the type's size here; the game reads the entity's current dimensions, which can
        // change with pose and scale.
        return this.type.width();
    }

    public float getBbHeight() {
        return this.type.height();
    }

    public float getEyeHeight() {
        // A fixed 85% of the height in this stub; the game takes the eye height from the entity's
        // dimensions, for example 1.62 for a standing player, not 1.53.
        return this.getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return this.position.add(0.0D, this.getEyeHeight(), 0.0D);
    }

    public Vec3 getEyePosition(final float partialTick) {
        return this.getPosition(partialTick).add(0.0D, this.getEyeHeight(), 0.0D);
    }

    public AABB getBoundingBox() {
        return this.bb;
    }

    public AABB getInterpolatedBoundingBox(final float partialTick) {
        return this.bb.move(this.getPosition(partialTick).subtract(this.position));
    }

    public void setBoundingBox(final AABB box) {
        this.bb = box;
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(final Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        this.setDeltaMovement(new Vec3(x, y, z));
    }

    /** Motion received from the server. */
    public void lerpMotion(final Vec3 motion) {
        this.setDeltaMovement(motion);
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0D;
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    public float maxUpStep() {
        // The same 0.6 for every entity here; in the game the base Entity steps 0 and living
        // entities read a step-height attribute.
        return 0.6F;
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getYRot(final float partialTick) {
        return partialTick == 1.0F ? this.yRot : Mth.rotLerp(partialTick, this.yRotO, this.yRot);
    }

    public void setYRot(final float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setXRot(final float xRot) {
        this.xRot = xRot;
    }

    /** Turns by a mouse movement: 0.15 degrees a unit, the pitch kept between straight up and down. */
    public void turn(final double yRot, final double xRot) {
        final float pitch = (float) xRot * 0.15F;
        final float yaw = (float) yRot * 0.15F;
        this.setXRot(Mth.clamp(this.getXRot() + pitch, -90.0F, 90.0F));
        this.setYRot(this.getYRot() + yaw);
        this.xRotO = Mth.clamp(this.xRotO + pitch, -90.0F, 90.0F);
        this.yRotO += yaw;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public float getViewYRot(final float partialTick) {
        return this.getYRot(partialTick);
    }

    public float getViewXRot(final float partialTick) {
        return partialTick == 1.0F ? this.xRot : this.xRotO + (this.xRot - this.xRotO) * partialTick;
    }

    public Vec3 getViewVector(final float partialTick) {
        return calculateViewVector(this.getViewXRot(partialTick), this.getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return this.getViewVector(1.0F);
    }

    public Vec3 getHeadLookAngle() {
        return calculateViewVector(this.getXRot(), this.getYHeadRot());
    }

    /** The unit vector of a pitch and yaw in degrees; yaw 0 faces +z, positive pitch looks down. */
    protected static Vec3 calculateViewVector(final float xRot, final float yRot) {
        final double pitch = Math.toRadians(xRot);
        final double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(final boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSprinting() {
        return this.sprinting;
    }

    public boolean isSwimming() {
        return this.swimming;
    }

    public void setSwimming(final boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInvisible() {
        // Always false here, as nothing in this stub sets the flag.
        return this.invisible;
    }

    public boolean isInWater() {
        // Worked out on each call from the fluid in every block the box touches, whatever the
        // fluid's height; the game's isInWater instead reads a flag updated once a tick.
        return this.touches(FluidTags.WATER);
    }

    public boolean isInLava() {
        return this.touches(FluidTags.LAVA);
    }

    private boolean touches(final TagKey<Fluid> fluid) {
        if (this.level == null) {
            return false;
        }
        final AABB box = this.bb.deflate(0.001D);
        for (final BlockPos pos : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
            Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            if (this.level.getFluidState(pos).is(fluid)) {
                return true;
            }
        }
        return false;
    }

    public boolean canCollideWith(final Entity other) {
        // Always false in this stub; the game's version lets entities that can be collided with
        // block each other unless they share a vehicle.
        return false;
    }

    public boolean canBePickedFromInside() {
        return false;
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public boolean isVehicle() {
        return !this.passengers.isEmpty();
    }

    /** Whether the entity rides this one, directly or through other passengers. */
    public boolean hasIndirectPassenger(final Entity entity) {
        for (final Entity passenger : this.passengers) {
            if (passenger == entity || passenger.hasIndirectPassenger(entity)) {
                return true;
            }
        }
        return false;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(this.passengers);
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    /** The first passenger steers, if it is living. */
    public LivingEntity getControllingPassenger() {
        // The game's base Entity returns null here and only some kinds, such as mounts, name a
        // controller; this stub hands control to any living first passenger.
        return this.passengers.isEmpty() ? null : this.passengers.getFirst() instanceof LivingEntity living ? living : null;
    }

    /** Mounts the vehicle unless this would ride itself; force ignores nothing else here. */
    public boolean startRiding(final Entity vehicle, final boolean force, final boolean sendEvent) {
        if (vehicle == this.vehicle) {
            return false;
        }
        // sendEvent is ignored in this stub, and the game's canRide and canAddPassenger checks are
        // absent.
        for (Entity step = vehicle; step != null; step = step.vehicle) {
            if (step == this) {
                return false;
            }
        }
        this.stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (final Entity passenger : this.getPassengers()) {
            passenger.stopRiding();
        }
    }

    public VecDeltaCodec getPositionCodec() {
        return this.positionCodec;
    }

    public SynchedEntityData getEntityData() {
        return this.entityData;
    }

    public InterpolationHandler getInterpolation() {
        return null;
    }

    public void setSprinting(final boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** The body pose; the stand-in keeps the box as it is when the pose changes. */
    private Pose pose = Pose.STANDING;

    public Pose getPose() {
        return this.pose;
    }

    public void setPose(final Pose pose) {
        this.pose = pose;
    }
}
