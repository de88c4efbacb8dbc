// Stand-in for the protocol library's EnumTypes: registry key lists of the Java potions and mob effects, in registry order.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.util.Key;

import java.util.Arrays;

public final class EnumTypes {

    public static final EnumType POTION = new EnumType("water", "mundane", "thick", "awkward", "night_vision", "long_night_vision", "invisibility",
            "long_invisibility", "leaping", "long_leaping", "strong_leaping", "fire_resistance", "long_fire_resistance", "swiftness", "long_swiftness",
            "strong_swiftness", "slowness", "long_slowness", "strong_slowness", "turtle_master", "long_turtle_master", "strong_turtle_master",
            "water_breathing", "long_water_breathing", "healing", "strong_healing", "harming", "strong_harming", "poison", "long_poison", "strong_poison",
            "regeneration", "long_regeneration", "strong_regeneration", "strength", "long_strength", "strong_strength", "weakness", "long_weakness",
            "luck", "slow_falling", "long_slow_falling", "wind_charged", "weaving", "oozing", "infested");
    public static final EnumType MOB_EFFECT = new EnumType("speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
            "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility", "blindness",
            "night_vision", "hunger", "weakness", "poison", "wither", "health_boost", "absorption", "saturation", "glowing", "levitation", "luck",
            "unluck", "slow_falling", "conduit_power", "dolphins_grace", "bad_omen", "hero_of_the_village", "darkness", "trial_omen", "raid_omen",
            "wind_charged", "weaving", "oozing", "infested", "breath_of_the_nautilus");

    public static final class EnumType {

        private final Key[] keys;

        private EnumType(final String... names) {
            this.keys = Arrays.stream(names).map(Key::of).toArray(Key[]::new);
        }

        public Key[] keys() {
            return this.keys.clone();
        }

        public int size() {
            return this.keys.length;
        }

    }

    private EnumTypes() {
    }

}
