/*
 * Turns an item's component compound into the data needed to draw it, and writes part of that back
 * as a compound. fromComponents reads three optional components: seconds become ticks through
 * ticks(), and kinetic timings are read through number(). renderTag writes tags, swing duration
 * and kinetic timings, and leaves out anything unset. Instances are immutable, and EMPTY stands
 * for an item with nothing set.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.List;

/**
 * What drawing a held item needs: use duration and swing duration in ticks (null when unset), the
 * item's tags and its kinetic weapon timings (null for none).
 */
public record ItemAnimationData(Integer useDurationTicks, List<String> tags, Integer swingDurationTicks, KineticWeapon kineticWeapon) {

    /**
     * No durations, no tags and no kinetic timings, so renderTag on EMPTY gives an empty compound.
     */
    public static final ItemAnimationData EMPTY = new ItemAnimationData(null, List.of(), null, null);

    public ItemAnimationData {
        // List.copyOf makes tags unmodifiable and detached from the caller's list; it throws on a
        // null list or a null element.
        tags = List.copyOf(tags);
    }

    /**
     * Reads minecraft:use_modifiers' use_duration and minecraft:swing_duration's value (both in
     * seconds) and minecraft:kinetic_weapon's timings (in ticks).
     */
    public static ItemAnimationData fromComponents(final CompoundTag components, final List<String> tags) {
        // Each component is read on its own, so a missing component, or one that is not a
        // compound, leaves only its own field null.
        return new ItemAnimationData(
                ticks(components, "minecraft:use_modifiers", "use_duration"),
                tags,
                ticks(components, "minecraft:swing_duration", "value"),
                components.get("minecraft:kinetic_weapon") instanceof final CompoundTag kinetic
                        ? new KineticWeapon(number(kinetic, "delay"), number(kinetic, "damage_duration"), number(kinetic, "knockback_duration"), number(kinetic, "dismount_duration"))
                        : null
        );
    }

    /**
     * The compound the client reads back: "tags", "swing_duration_ticks" and "kinetic_weapon",
     * each only when set.
     */
    public CompoundTag renderTag() {
        final CompoundTag tag = new CompoundTag();
        if (!this.tags.isEmpty()) {
            final ListTag<StringTag> list = new ListTag<>(StringTag.class);
            this.tags.forEach(value -> list.add(new StringTag(value)));
            tag.put("tags", list);
        }
        // useDurationTicks is never written here; only tags, swing duration and kinetic timings
        // reach the compound.
        if (this.swingDurationTicks != null) tag.putInt("swing_duration_ticks", this.swingDurationTicks);
        if (this.kineticWeapon != null) {
            final CompoundTag kinetic = new CompoundTag();
            kinetic.putInt("delay", this.kineticWeapon.delay());
            kinetic.putInt("damage_duration", this.kineticWeapon.damageDuration());
            kinetic.putInt("knockback_duration", this.kineticWeapon.knockbackDuration());
            kinetic.putInt("dismount_duration", this.kineticWeapon.dismountDuration());
            tag.put("kinetic_weapon", kinetic);
        }
        return tag;
    }

    private static Integer ticks(final CompoundTag components, final String component, final String field) {
        // Both the component and its field must have the expected tag types. Seconds times 20 is
        // rounded to the nearest tick, so 0.25 s gives 5 and 0.03 s gives round(0.6) = 1.
        return components.get(component) instanceof final CompoundTag value && value.get(field) instanceof final NumberTag seconds
                ? Math.round(seconds.asFloat() * 20F) : null;
    }

    private static int number(final CompoundTag tag, final String key) {
        // A missing or non-numeric key reads as 0, so a kinetic_weapon compound without "delay"
        // still yields a KineticWeapon with delay 0.
        return tag.get(key) instanceof final NumberTag value ? value.asInt() : 0;
    }

    /**
     * Timings are kept in ticks as read, with no seconds conversion.
     */
    public record KineticWeapon(int delay, int damageDuration, int knockbackDuration, int dismountDuration) {
    }

}
