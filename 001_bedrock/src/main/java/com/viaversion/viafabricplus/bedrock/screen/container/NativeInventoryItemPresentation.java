/*
 * Turns an item stack's retained Bedrock custom data into the JSON binding values and bundle
 * tooltip model that a native inventory UI needs. values reads a copy of the stack's custom data
 * and uses lock, storage and hover to fill keys prefixed for a normal or selected slot.
 * bundleTooltip checks a retained bundle snapshot, decodes its preview items through a function
 * the caller supplies, and wraps them in BundleTooltip. BundleTooltip.view runs each preview back
 * through values. Incomplete storage, bundle or lock snapshots throw IllegalArgumentException,
 * while hover-text failures only return null.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.nbt.io.NBTIO;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.draberia.viabedrock.api.model.NativeBundleTooltipData;
import net.draberia.viabedrock.api.model.NativeBundleTooltipItems;
import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.model.NativeItemStorageData;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.InventoryStackCount;

final class NativeInventoryItemPresentation {
    private NativeInventoryItemPresentation() {
    }

    /**
     * The caller's override text wins whenever it is non-null; otherwise InventoryStackCount
     * formats the numeric count.
     */
    static String countText(final int count, final String override) {
        return override != null ? override : InventoryStackCount.format(count);
    }

    /**
     * A selected stack uses the "#selected_item_" prefix for durability and storage keys but
     * "#inventory_selected_item_" for lock keys, while an unselected stack uses "#item_" for both.
     * showTags of null means the lock-display setting is unknown, which is tolerated only when the
     * stack shows no lock.
     */
    static Map<String, JsonElement> values(
            final ItemStack stack,
            final boolean selected,
            final Boolean showTags) {
        final CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // Absent custom data becomes an empty tag, so lock returns 0 and storage returns null
        // unless the stack is recognised as a bundle.
        final CompoundTag custom = customData == null ? new CompoundTag() : customData.copyTag();
        final NativeItemStorageData storage = storage(stack, custom);
        final int lock = lock(custom);
        // A locked stack cannot be shown correctly without knowing whether lock tags are visible,
        // so the call refuses instead of guessing.
        if (lock != 0 && !stack.isEmpty() && showTags == null) {
            throw new IllegalArgumentException("Native locked-item gamerule is unavailable");
        }
        // Lock flags are emitted as true only when showTags is TRUE and the stack is non-empty;
        // FALSE hides them even for locked items.
        final boolean tag = !stack.isEmpty() && Boolean.TRUE.equals(showTags);
        final String item = selected ? "#selected_item_" : "#item_";
        final String binding = selected ? "#inventory_selected_item_" : "#item_";
        final Map<String, JsonElement> values = new HashMap<>();
        values.put(
                selected ? "#inventory_selected_item_stack_count" : "#inventory_stack_count",
                new JsonPrimitive(stack.getCount()));
        values.put(item + "durability_visible", new JsonPrimitive(stack.isDamageableItem() && stack.isDamaged()));
        values.put(item + "durability_total_amount", new JsonPrimitive(stack.getMaxDamage()));
        // Current amount is remaining durability: max damage 250 with damage value 10 gives 240.
        values.put(item + "durability_current_amount", new JsonPrimitive(stack.getMaxDamage() - stack.getDamageValue()));
        // Lock value 2 sets lock_in_inventory, 1 sets lock_in_slot, and any nonzero value sets
        // lock; with tags shown, lock 2 gives true, false, true for these three keys.
        values.put(binding + "lock_in_inventory", new JsonPrimitive(tag && lock == 2));
        values.put(binding + "lock_in_slot", new JsonPrimitive(tag && lock == 1));
        values.put(binding + "lock", new JsonPrimitive(tag && lock != 0));
        // hover returns "" for an empty stack, so the key is still set; null leaves "#hover_text"
        // out of the map.
        final String hover = hover(stack, custom);
        if (hover != null) {
            values.put("#hover_text", new JsonPrimitive(hover));
        }
        if (storage != null) {
            values.put(item + "storage_visible", new JsonPrimitive(storage.visible()));
            // Capacity and weight are emitted as floats even though the snapshot stores them as
            // ints.
            values.put(item + "storage_total_amount", new JsonPrimitive((float) storage.capacity()));
            values.put(item + "storage_current_amount", new JsonPrimitive((float) storage.weight()));
        }
        return Map.copyOf(values);
    }

    /**
     * Accepts only a version-1 storage snapshot with integer modifier, weight and capacity. Any
     * other shape throws when the storage key is present or the stack counts as a bundle; ordinary
     * items get null.
     */
    private static NativeItemStorageData storage(final ItemStack stack, final CompoundTag custom) {
        if (custom.get("viabedrock:item_storage") instanceof CompoundTag retained
                && retained.get("version") instanceof IntTag version && version.intValue() == 1
                && retained.get("modifier") instanceof IntTag modifier
                && retained.get("weight") instanceof IntTag weight
                && retained.get("capacity") instanceof IntTag capacity) {
            return new NativeItemStorageData(modifier.intValue(), weight.intValue(), capacity.intValue());
        }
        if (custom.contains("viabedrock:item_storage") || bundle(stack, custom)) {
            throw new IllegalArgumentException("Native storage item has no complete weight snapshot");
        }
        return null;
    }

    /**
     * Returns null for empty stacks and for items that are neither storage items nor bundles.
     * Otherwise it requires a version-1 tooltip snapshot with at most 64 amounts, decodes the
     * serialized previews against it, and checks every decoded preview's count.
     */
    static BundleTooltip bundleTooltip(final ItemStack stack, final Function<Item, ItemStack> decode) {
        if (stack.isEmpty()) {
            return null;
        }
        final CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        final CompoundTag custom = customData == null ? new CompoundTag() : customData.copyTag();
        if (!custom.contains("viabedrock:item_storage") && !bundle(stack, custom)) {
            return null;
        }
        if (!(custom.get("viabedrock:bundle_tooltip") instanceof CompoundTag retained)
                || !(retained.get("version") instanceof IntTag version) || version.intValue() != 1
                || !(retained.get("identity") instanceof IntTag identity)
                || !(retained.get("viewable_slots") instanceof IntTag viewableSlots)
                || !(retained.get("amounts") instanceof IntArrayTag retainedAmounts)
                || retainedAmounts.size() > 64
                || !(retained.get("primary_name") instanceof StringTag primaryName)
                || !(retained.get("empty_description") instanceof StringTag emptyDescription)
                || !(retained.get("preview_items") instanceof ByteArrayTag previewBytes)) {
            throw new IllegalArgumentException("Native bundle tooltip snapshot is incomplete");
        }
        final NativeBundleTooltipData contents = new NativeBundleTooltipData(
                identity.intValue(),
                viewableSlots.intValue(),
                Arrays.stream(retainedAmounts.getAsIntArray()).boxed().toList(),
                primaryName.value(),
                emptyDescription.value());
        final NativeBundleTooltipItems previews = NativeBundleTooltipItems.decode(
                previewBytes.getAsByteArray(),
                contents);
        // A null result from NativeBundleTooltipItems.decode is treated as previews that disagree
        // with the snapshot.
        if (previews == null) {
            throw new IllegalArgumentException("Native bundle previews differ from the source snapshot");
        }
        // Both lists get one entry per amount and are pre-filled with EMPTY and "", so slots
        // without a preview stay empty in the tooltip.
        final List<ItemStack> items = new ArrayList<>(Collections.nCopies(contents.amounts().size(), ItemStack.EMPTY));
        final List<String> names = new ArrayList<>(Collections.nCopies(contents.amounts().size(), ""));
        for (final Map.Entry<Integer, NativeBundleTooltipItems.Preview> entry : previews.entries().entrySet()) {
            final ItemStack decoded = decode.apply(entry.getValue().item());
            // Each decoded stack must match its slot's amount; with amounts [3, 0], a preview for
            // slot 0 that decodes to 2 items throws.
            if (decoded == null || decoded.isEmpty() || decoded.getCount() != contents.amounts().get(entry.getKey())) {
                throw new IllegalArgumentException("Decoded native bundle preview changed its source count");
            }
            items.set(entry.getKey(), decoded);
            names.set(entry.getKey(), entry.getValue().primaryName());
        }
        // storage is reached only for storage items or bundles here, so an incomplete storage
        // snapshot throws rather than yielding null.
        return new BundleTooltip(contents, storage(stack, custom), names, items);
    }

    /**
     * Empty and ordinary stacks pass; any storage item or bundle is rejected outright.
     */
    static void requireTooltip(final ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        final CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        final CompoundTag custom = customData == null ? new CompoundTag() : customData.copyTag();
        if (custom.contains("viabedrock:item_storage") || bundle(stack, custom)) {
            throw new IllegalArgumentException("Native storage item tooltip contents are not yet supported");
        }
    }

    /**
     * A stack counts as a bundle when it has bundle contents or its retained identifier is
     * "minecraft:bundle" or matches "minecraft:*_bundle", such as "minecraft:red_bundle".
     */
    private static boolean bundle(final ItemStack stack, final CompoundTag custom) {
        final String id = custom.getStringOr("viabedrock:item_identifier", "");
        return stack.has(DataComponents.BUNDLE_CONTENTS)
                || id.equals("minecraft:bundle")
                || id.startsWith("minecraft:") && id.endsWith("_bundle");
    }

    /**
     * Prefers retained hover text. Otherwise it re-serializes the vanilla item_stack compound into
     * bytes and reads them back as a ViaVersion NBT tag, then builds custom hover text from its
     * user data. Failures, oversize data or a missing snapshot give null, and an empty stack gives
     * "".
     */
    static String hover(final ItemStack item, final CompoundTag custom) {
        if (item.isEmpty()) {
            return "";
        }
        if (custom.get("viabedrock:hover_text") instanceof StringTag retained) {
            final String text = retained.value();
            return text.length() <= 32_768 ? text : null;
        }
        if (custom.get("viabedrock:item_stack") instanceof CompoundTag retained) {
            // The size estimate rejects oversized snapshots before any serialization work starts.
            if (retained.sizeInBytes() > 1_048_576) {
                return null;
            }
            try {
                // Write and read both stay within 1,048,576 bytes, and the read also caps nesting
                // at 64; the limit exception is caught below as IllegalArgumentException.
                final BoundedBytes bytes = new BoundedBytes();
                NbtIo.write(retained, new DataOutputStream(bytes));
                final com.viaversion.nbt.tag.CompoundTag tag = NBTIO.readTag(
                        new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                        TagLimiter.create(1_048_576, 64),
                        true,
                        com.viaversion.nbt.tag.CompoundTag.class);
                final NativeItemStackData stack = NativeItemStackData.fromTag(tag);
                return stack == null ? null : NativeItemHoverText.custom(false, stack.userData());
            } catch (final IOException | IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Byte sink that throws once the buffered total would pass 1,048,576 bytes.
     */
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override
        public synchronized void write(final int data) {
            require(1);
            super.write(data);
        }

        @Override
        public synchronized void write(final byte[] data, final int offset, final int length) {
            require(length);
            super.write(data, offset, length);
        }

        private void require(final int length) {
            // Comparing count against limit minus length avoids int overflow. For example, count
            // 1,048,570 with length 10 fails because 1,048,566 is less than count.
            if (length < 0 || count > 1_048_576 - length) {
                throw new IllegalArgumentException("Retained native hover data exceeds its work limit");
            }
        }
    }

    /**
     * Reads minecraft:item_lock from the user data of a version-3 stack snapshot as an unsigned
     * byte. It returns 0 when there is no snapshot, no compound user data or no byte entry, and
     * throws only when the snapshot itself is malformed. A byte of -1 reads as 255, which is
     * nonzero but matches neither slot nor inventory lock.
     */
    static int lock(final CompoundTag custom) {
        final Tag retained = custom.get("viabedrock:item_stack");
        if (retained == null) {
            return 0;
        }
        if (!(retained instanceof CompoundTag snapshot)
                || !(snapshot.get("version") instanceof IntTag version)
                || version.intValue() != 3) {
            throw new IllegalArgumentException("Invalid retained native inventory stack");
        }
        final Tag userData = snapshot.get("user_data");
        if (userData == null) {
            return 0;
        }
        if (!(userData instanceof CompoundTag values)) {
            return 0;
        }
        return values.get("minecraft:item_lock") instanceof ByteTag lock
                ? Byte.toUnsignedInt(lock.byteValue())
                : 0;
    }

    /**
     * Immutable tooltip model: the constructor copies every stack and checks that names, items and
     * amounts line up slot by slot, and the accessors hand out fresh copies.
     */
    record BundleTooltip(
            NativeBundleTooltipData contents,
            NativeItemStorageData storage,
            List<String> names,
            List<ItemStack> items) {
        BundleTooltip {
            final List<String> retainedNames = List.copyOf(names);
            // Copying keeps later changes to the caller's stacks out of the tooltip.
            final List<ItemStack> retainedItems = items.stream().map(ItemStack::copy).toList();
            if (retainedNames.size() != contents.amounts().size() || retainedItems.size() != retainedNames.size()) {
                throw new IllegalArgumentException("Incomplete decoded native bundle contents");
            }
            for (int slot = 0; slot < retainedItems.size(); slot++) {
                if (retainedItems.get(slot).getCount() != contents.amounts().get(slot)) {
                    throw new IllegalArgumentException("Decoded native bundle source count changed");
                }
            }
            names = retainedNames;
            items = retainedItems;
        }

        public List<ItemStack> items() {
            return items.stream().map(ItemStack::copy).toList();
        }

        ItemStack item(final int physicalSlot) {
            return items.get(physicalSlot).copy();
        }

        /**
         * The node must carry numeric bundle_identity and bundle_slot, and must not also reference
         * an inventory slot, a recipe or the cursor.
         */
        ItemStack item(final NativeUiScene.Node node) {
            final com.google.gson.JsonElement identity = node.properties().get("bundle_identity");
            final com.google.gson.JsonElement slot = node.properties().get("bundle_slot");
            if (!(identity instanceof com.google.gson.JsonPrimitive identityPrimitive && identityPrimitive.isNumber())
                    || !(slot instanceof com.google.gson.JsonPrimitive numericSlot && numericSlot.isNumber())
                    || node.properties().has("inventory_slot") || node.properties().has("recipe_id")
                    || node.flag("inventory_cursor", false)) {
                throw new IllegalArgumentException("Invalid native bundle preview reference");
            }
            final int reference;
            final int source;
            try {
                // intValueExact rejects fractional or out-of-range numbers such as 2.5, which are
                // reported as invalid references.
                reference = numericSlot.getAsBigDecimal().intValueExact();
                source = identityPrimitive.getAsBigDecimal().intValueExact();
            } catch (final ArithmeticException invalid) {
                throw new IllegalArgumentException("Invalid native bundle preview reference", invalid);
            }
            // The identity must match this bundle, and the slot must be in range and hold a
            // nonzero amount, so empty slots cannot be resolved.
            if (source != contents.identity() || reference < 0 || reference >= items.size()
                    || contents.amounts().get(reference) == 0) {
                throw new IllegalArgumentException("Native bundle preview does not match its retained physical source");
            }
            return item(reference);
        }

        /**
         * Builds one cell per bundle slot from its name and its unselected values; values can
         * throw for a locked preview when showTags is null.
         */
        BundleTooltipUi.View view(
                final int mode,
                final int inputMode,
                final boolean hidden,
                final Integer selectedCell,
                final Boolean showTags) {
            final List<BundleTooltipUi.Item> cells = IntStream.range(0, items.size())
                    .mapToObj(slot -> new BundleTooltipUi.Item(
                            names.get(slot),
                            values(items.get(slot), false, showTags)))
                    .toList();
            return new BundleTooltipUi.View(
                    mode,
                    inputMode,
                    hidden,
                    selectedCell,
                    contents,
                    storage,
                    cells);
        }
    }
}
