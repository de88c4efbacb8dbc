/*
 * Holds one item stack as a mutable object that other code reads, edits in place and copies. A
 * stack built from a definition takes its id from it, while an id-only stack carries no
 * definition. isDifferent compares what the item is, equals adds the count, net id and picked-up
 * flag, and copy duplicates the tag and the can-place and can-break arrays so that edits to a copy
 * stay apart from the original.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.ShortTag;

import java.util.Arrays;
import java.util.Objects;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;

/**
 * A mutable item stack of the other edition: numeric id, auxiliary data, count, optional stack
 * net id, user data and block runtime id.
 */
public final class BedrockItem {

    /**
     * Null when the stack was built from a bare numeric id.
     */
    private final NativeItemDefinitions.Definition<?> definition;
    private final int identifier;
    private final short data;
    private int amount;
    /**
     * Boxed so that a stack can have no net id at all; equals treats null as different from any
     * number.
     */
    private Integer netId;
    private CompoundTag tag;
    private int blockRuntimeId;
    /**
     * Both arrays start empty, so copy and the Arrays comparisons work on a fresh stack.
     */
    private String[] canPlace = new String[0];
    private String[] canBreak = new String[0];
    private boolean wasPickedUp;

    public BedrockItem(final NativeItemDefinitions.Definition<?> definition, final short data, final int amount) {
        // The id is read from the definition, so definition must not be null here.
        this(definition, definition.id(), data, amount);
    }

    public BedrockItem(final int identifier, final short data, final int amount) {
        this(null, identifier, data, amount);
    }

    private BedrockItem(final NativeItemDefinitions.Definition<?> definition, final int identifier, final short data, final int amount) {
        this.definition = definition;
        this.identifier = identifier;
        this.data = data;
        this.amount = amount;
    }

    /**
     * Id 0 with a count of 0, so isEmpty reports it empty on both counts.
     */
    public static BedrockItem empty() {
        return new BedrockItem(0, (short) 0, 0);
    }

    /**
     * Each slot gets its own empty stack rather than one shared instance, since stacks are changed
     * in place.
     */
    public static BedrockItem[] emptyArray(final int size) {
        final BedrockItem[] items = new BedrockItem[size];
        for (int index = 0; index < size; index++) items[index] = empty();
        return items;
    }

    /**
     * Id 0 is air; a stack of zero or fewer items is empty too.
     */
    public boolean isEmpty() {
        return this.identifier == 0 || this.amount <= 0;
    }

    public BedrockItem copy() {
        final BedrockItem copy = new BedrockItem(this.definition, this.identifier, this.data, this.amount);
        copy.netId = this.netId;
        // The tag is copied so that edits to the copy's tag leave this stack untouched; the
        // definition is shared.
        copy.tag = this.tag != null ? this.tag.copy() : null;
        copy.blockRuntimeId = this.blockRuntimeId;
        copy.canPlace = this.canPlace.clone();
        copy.canBreak = this.canBreak.clone();
        copy.wasPickedUp = this.wasPickedUp;
        return copy;
    }

    /**
     * Whether the stacks hold different items. The count and net id are not compared.
     */
    public boolean isDifferent(final BedrockItem other) {
        // For example, two stacks with the same id and data, where one has an extra can-place
        // entry, are different, while stacks that differ only in count are not.
        return this.identifier != other.identifier || this.data != other.data || this.blockRuntimeId != other.blockRuntimeId
                || !Objects.equals(this.tag, other.tag) || !Arrays.equals(this.canPlace, other.canPlace) || !Arrays.equals(this.canBreak, other.canBreak);
    }

    /**
     * The level of the first "ench" entry whose id has the enchantment in its low byte, or 0.
     */
    public int enchantmentLevel(final Enchant_Type enchantment) {
        // A missing tag, or an "ench" entry that is not a list, means no enchantments.
        if (this.tag == null || !(this.tag.get("ench") instanceof final ListTag<?> entries)) return 0;
        for (final var entry : entries) {
            // Only the low byte of the id is matched, so an id of 265 (256 + 9) matches an
            // enchantment whose value is 9.
            if (entry instanceof final CompoundTag fields && fields.get("id") instanceof final ShortTag id
                    && (id.asShort() & 0xFF) == enchantment.getValue()) {
                // The first match decides: a matching entry without a short lvl gives 0, even if a
                // later entry has a level.
                return fields.get("lvl") instanceof final ShortTag level ? level.asShort() : 0;
            }
        }
        return 0;
    }

    public NativeItemDefinitions.Definition<?> definition() {
        return this.definition;
    }

    public int identifier() {
        return this.identifier;
    }

    public short data() {
        return this.data;
    }

    public int amount() {
        return this.amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public Integer netId() {
        return this.netId;
    }

    public void setNetId(final Integer netId) {
        this.netId = netId;
    }

    public CompoundTag tag() {
        return this.tag;
    }

    public void setTag(final CompoundTag tag) {
        this.tag = tag;
    }

    public int blockRuntimeId() {
        return this.blockRuntimeId;
    }

    public void setBlockRuntimeId(final int blockRuntimeId) {
        this.blockRuntimeId = blockRuntimeId;
    }

    public String[] canPlace() {
        return this.canPlace;
    }

    public void setCanPlace(final String[] canPlace) {
        this.canPlace = canPlace;
    }

    public String[] canBreak() {
        return this.canBreak;
    }

    public void setCanBreak(final String[] canBreak) {
        this.canBreak = canBreak;
    }

    public void setWasPickedUp(final boolean wasPickedUp) {
        this.wasPickedUp = wasPickedUp;
    }

    /**
     * Equal stacks hold the same item in the same count with the same net id.
     */
    @Override
    public boolean equals(final Object o) {
        // Builds on isDifferent, so the tag and both arrays are compared as well.
        return o instanceof final BedrockItem other && !this.isDifferent(other) && this.amount == other.amount
                && Objects.equals(this.netId, other.netId) && this.wasPickedUp == other.wasPickedUp;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal stacks always get the same hash.
        return Objects.hash(this.identifier, this.data, this.amount, this.netId, this.tag, this.blockRuntimeId);
    }

}
