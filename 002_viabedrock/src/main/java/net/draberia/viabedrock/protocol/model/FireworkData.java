/*
 * Converts firework compounds into the library's Fireworks and FireworkExplosion values. fireworks
 * walks the Explosions list and hands each compound to explosion, which reads shape, trail and
 * flicker and converts the colour and fade byte arrays through the dye table. Missing or mistyped
 * tags fall back to defaults rather than failing.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.minecraft.item.data.FireworkExplosion;
import com.viaversion.viaversion.api.minecraft.item.data.Fireworks;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.DyeColor;

/**
 * Converts firework compounds: Flight and Explosions of a rocket, and FireworkType,
 * FireworkColor, FireworkFade, FireworkTrail and FireworkFlicker of an explosion. Colours are dye
 * ids of the other edition; unknown ones are dropped.
 */
public final class FireworkData {

    private FireworkData() {
    }

    /**
     * A missing compound gives a flight of 1 and no explosions.
     */
    public static Fireworks fireworks(final CompoundTag fireworks) {
        // A present compound without Flight also ends up with flight 1.
        if (fireworks == null) return new Fireworks(1, new FireworkExplosion[0]);
        final List<FireworkExplosion> explosions = new ArrayList<>();
        if (fireworks.get("Explosions") instanceof final ListTag<?> entries) {
            for (final var entry : entries) {
                // List entries that are not compounds are skipped.
                if (entry instanceof final CompoundTag explosion) explosions.add(explosion(explosion));
            }
        }
        return new Fireworks(fireworks.get("Flight") instanceof final NumberTag flight ? flight.asInt() : 1, explosions.toArray(FireworkExplosion[]::new));
    }

    public static FireworkExplosion explosion(final CompoundTag explosion) {
        return new FireworkExplosion(
                explosion.get("FireworkType") instanceof final NumberTag type ? type.asInt() : 0,
                colors(explosion, "FireworkColor"),
                colors(explosion, "FireworkFade"),
                explosion.get("FireworkTrail") instanceof final NumberTag trail && trail.asInt() != 0,
                explosion.get("FireworkFlicker") instanceof final NumberTag flicker && flicker.asInt() != 0
        );
    }

    private static int[] colors(final CompoundTag explosion, final String key) {
        // A missing tag, or one that is not a byte array, gives no colours.
        if (!(explosion.get(key) instanceof final ByteArrayTag ids)) return new int[0];
        final List<Integer> colors = new ArrayList<>();
        for (final byte id : ids.getValue()) {
            final DyeColor color = DyeColor.getByBedrockId(id);
            // Ids with no dye are dropped, so the result can be shorter than the input: three ids
            // with one unknown give two colours.
            if (color != null) colors.add(color.fireworkColor());
        }
        return colors.stream().mapToInt(Integer::intValue).toArray();
    }

}
