// Stand-in for the game's net.minecraft.world.item.ItemStack: an item, a count and component changes.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.CustomData;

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
        // No item here carries a max stack size component, so every stack, a bow included, reports
        // 64 in this stub, while in the game a bow stacks only to 1.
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
        // Only enchantments count in this stub; the game's hasFoil first honours the enchantment
        // glint override component, so a stack can shine without enchantments or be kept dull with
        // them.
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

    /**
     * Reads the 26.3 wire form with the protocol library's item type; of the components only
     * custom data is kept (whole numbers as ints, decimals as floats). Encoding is not stood in.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
        (buffer, stack) -> {
            throw new UnsupportedOperationException("The stand-in does not encode item stacks");
        },
        buffer -> {
            final com.viaversion.viaversion.api.minecraft.item.Item read = VersionedTypes.V26_3.item.read(buffer);
            if (read.isEmpty()) {
                return EMPTY;
            }
            final ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(read.identifier()), read.amount());
            final com.viaversion.nbt.tag.CompoundTag custom = read.dataContainer().get(StructuredDataKey.CUSTOM_DATA);
            if (custom != null) {
                stack.set(DataComponents.CUSTOM_DATA, CustomData.of((CompoundTag) nbt(custom)));
            }
            return stack;
        }
    );

    private static Tag nbt(final com.viaversion.nbt.tag.Tag tag) {
        // Number tags of other kinds, such as long and short tags, become IntTag through asInt,
        // and double tags become FloatTag, so their range or precision is narrowed here, where the
        // game's decoder keeps each tag's own type.
        return switch (tag) {
            case com.viaversion.nbt.tag.CompoundTag compound -> {
                final CompoundTag converted = new CompoundTag();
                compound.forEach(entry -> converted.put(entry.getKey(), nbt(entry.getValue())));
                yield converted;
            }
            case com.viaversion.nbt.tag.ListTag<?> list -> {
                final ListTag converted = new ListTag();
                list.forEach(element -> converted.add(nbt(element)));
                yield converted;
            }
            case com.viaversion.nbt.tag.StringTag string -> StringTag.valueOf(string.getValue());
            case com.viaversion.nbt.tag.ByteTag value -> new ByteTag(value.asByte());
            case com.viaversion.nbt.tag.FloatTag value -> new FloatTag(value.asFloat());
            case com.viaversion.nbt.tag.DoubleTag value -> new FloatTag(value.asFloat());
            case com.viaversion.nbt.tag.NumberTag value -> new IntTag(value.asInt());
            case com.viaversion.nbt.tag.ByteArrayTag array -> new ByteArrayTag(array.getValue());
            case com.viaversion.nbt.tag.IntArrayTag array -> new IntArrayTag(array.getValue());
            default -> throw new IllegalArgumentException("The stand-in cannot convert " + tag.getClass().getSimpleName());
        };
    }
}
