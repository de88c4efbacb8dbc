// Stand-in for the game's net.minecraft.world.entity.LivingEntity: health, equipment, effects, item use and body rotation.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public abstract class LivingEntity extends Entity {

    /** Bit 1: using an item; bit 2: with the off hand. */
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = new EntityDataAccessor<>(8);

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final InterpolationHandler interpolation;
    /**
     * A plain field starting at 20 in this stub; the game keeps health in synced data and starts
     * it at the max-health attribute.
     */
    private float health = 20.0F;
    private float speed;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected boolean jumping;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public float xxa;
    public float zza;
    public float attackAnim;
    private float swimAmount;
    private float swimAmountO;

    protected LivingEntity(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
        this.entityData.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        this.interpolation = this.createInterpolationHandler();
    }

    protected InterpolationHandler createInterpolationHandler() {
        return new SteppedInterpolation(this);
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return this.interpolation;
    }

    @Override
    public void tick() {
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
        super.tick();
        this.aiStep();
    }

    /** The living part of a tick; the stand-in only advances a running interpolation. */
    public void aiStep() {
        if (this.interpolation.hasActiveInterpolation()) {
            this.interpolation.interpolate();
        }
    }

    public float getHealth() {
        return this.health;
    }

    public void setHealth(final float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !this.isDeadOrDying();
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    public float getScale() {
        // Scale and gravity are fixed here; the game reads both from attributes, 1 and 0.08 by
        // default.
        return 1.0F;
    }

    public double getGravity() {
        return 0.08D;
    }

    public boolean isJumping() {
        return this.jumping;
    }

    @Override
    public float getYHeadRot() {
        return this.yHeadRot;
    }

    public void setYHeadRot(final float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Turns the head toward the yaw over the steps; zero steps drops a pending turn. */
    public void lerpHeadTo(final float yaw, final int steps) {
        if (steps > 0) {
            // Sets the head yaw at once here instead of turning over the given steps as the game
            // does.
            this.yHeadRot = yaw;
        }
    }

    public HumanoidArm getMainArm() {
        // Always the right arm here; a player's main arm in the game follows an option.
        return HumanoidArm.RIGHT;
    }

    public float getSwingAnimation(final float partialTick) {
        return this.attackAnim;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) {
        this.equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(final InteractionHand hand) {
        return this.getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return this.getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return this.getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public MobEffectInstance getEffect(final Holder<MobEffect> effect) {
        return this.effects.get(effect);
    }

    public boolean hasEffect(final Holder<MobEffect> effect) {
        return this.effects.containsKey(effect);
    }

    public void addEffect(final MobEffectInstance effect) {
        this.effects.put(effect.getEffect(), effect);
    }

    public double getAttributeValue(final Holder<Attribute> attribute) {
        // Always the attribute's default here; the base values and modifiers the game applies per
        // entity are not kept.
        return attribute.value().getDefaultValue();
    }

    protected void setLivingEntityFlag(final int flag, final boolean set) {
        final byte flags = this.entityData.get(DATA_LIVING_ENTITY_FLAGS);
        this.entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (set ? flags | flag : flags & ~flag));
    }

    public boolean isUsingItem() {
        return (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & 1) != 0;
    }

    public InteractionHand getUsedItemHand() {
        return (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public ItemStack getUseItem() {
        return this.useItem;
    }

    public int getUseItemRemainingTicks() {
        return this.useItemRemaining;
    }

    public float getTicksUsingItem(final float partialTick) {
        return this.isUsingItem() ? this.useItem.getUseDuration(this) - this.useItemRemaining + partialTick : 0.0F;
    }

    public boolean isBlocking() {
        return this.isUsingItem() && this.useItem.getUseAnimation() == ItemUseAnimation.BLOCK;
    }

    public void startUsingItem(final InteractionHand hand) {
        final ItemStack stack = this.getItemInHand(hand);
        if (stack.isEmpty() || this.isUsingItem()) {
            return;
        }
        this.useItem = stack;
        this.useItemRemaining = stack.getUseDuration(this);
        this.setLivingEntityFlag(1, true);
        this.setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND);
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
        this.setLivingEntityFlag(1, false);
    }

    protected void jumpFromGround() {
        // Only lifts the vertical speed to at least 0.42; the game's jump also applies jump boost,
        // the block's jump factor and a forward push while sprinting.
        this.setDeltaMovement(this.getDeltaMovement().x, Math.max(0.42D, this.getDeltaMovement().y), this.getDeltaMovement().z);
    }

    /** How far the body has turned into the swimming pose (0-1), interpolated since the last tick. */
    public float getSwimAmount(final float partialTick) {
        // Nothing updates these fields in this stub, so the result is always 0.
        return this.swimAmountO + (this.swimAmount - this.swimAmountO) * partialTick;
    }

    public void updateSwimming() {
        // The game additionally requires the eyes under water and water at the feet before
        // swimming starts; here sprinting in any water is enough.
        this.setSwimming(this.isSprinting() && this.isInWater() && !this.isPassenger());
    }

    /** Whether the entity stands in a climbable block; the stand-in knows ladders. */
    public boolean onClimbable() {
        return this.level().getBlockState(this.blockPosition()).is(Blocks.LADDER);
    }

    /** Whole ticks the current use has run; 0 while nothing is used. */
    public int getTicksUsingItem() {
        return this.isUsingItem() ? this.useItem.getUseDuration(this) - this.useItemRemaining : 0;
    }

    /** Ticks until the next jump is allowed. */
    private int noJumpDelay;
}
