// Stand-in for the game's net.minecraft.world.item.ItemStack: an item, a count and component changes.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();
    private int count;

    public ItemStack(final Item item, final int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(final Item item) {
        this(item, 1);
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? null : this.item;
    }

    public boolean is(final Item item) {
        return this.getItem() == item;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    /** The stack's own value, else the item's default; a stack-set null removes the default. */
    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) {
        if (this.isEmpty()) {
            return null;
        }
        return (T) (this.patch.containsKey(type) ? this.patch.get(type) : this.item.components().get(type));
    }

    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final T value = this.get(type);
        return value != null ? value : fallback;
    }

    public boolean has(final DataComponentType<?> type) {
        return this.get(type) != null;
    }

    /** The components set on this stack over the item's defaults. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        return Collections.unmodifiableMap(this.patch);
    }

    public <T> void set(final DataComponentType<T> type, final T value) {
        this.patch.put(type, value);
    }

    public ItemStack copy() {
        return this.copyWithCount(this.getCount());
    }

    public ItemStack copyWithCount(final int count) {
        if (this.isEmpty()) {
            return EMPTY;
        }
        final ItemStack copy = new ItemStack(this.item, count);
        copy.patch.putAll(this.patch);
        return copy;
    }

    public int getMaxStackSize() {
        return this.getOrDefault(DataComponents.MAX_STACK_SIZE, 64);
    }

    public boolean isDamageableItem() {
        return this.has(DataComponents.MAX_DAMAGE);
    }

    public int getMaxDamage() {
        return this.getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.clamp(this.getOrDefault(DataComponents.DAMAGE, 0), 0, this.getMaxDamage());
    }

    public boolean isDamaged() {
        return this.isDamageableItem() && this.getDamageValue() > 0;
    }

    /** Enchanted items shine. */
    public boolean hasFoil() {
        return this.has(DataComponents.ENCHANTMENTS) && !this.get(DataComponents.ENCHANTMENTS).levels().isEmpty();
    }

    public ItemUseAnimation getUseAnimation() {
        return this.isEmpty() ? ItemUseAnimation.NONE : this.item.getUseAnimation(this);
    }

    public int getUseDuration(final LivingEntity user) {
        return this.isEmpty() ? 0 : this.item.getUseDuration(this, user);
    }

    public boolean useOnRelease() {
        return !this.isEmpty() && this.item.useOnRelease(this);
    }

    public static boolean isSameItem(final ItemStack first, final ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(final ItemStack first, final ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return first.item == second.item && first.patch.equals(second.patch);
    }

    public static boolean matches(final ItemStack first, final ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }
}
