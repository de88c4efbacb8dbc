/*
 * Names enchantment types by their numbers 0 to 40. A read number becomes a constant through
 * getByValue, and getValue returns the number when writing back out. Lookups do not depend on the
 * declaration order.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

public enum Enchant_Type {

    /**
     * Values run from 0 to 40 with no gaps, in declaration order. A new constant needs its own
     * explicit value, because lookups compare against the stored value.
     */
    ArmorAll(0),
    ArmorFire(1),
    ArmorFall(2),
    ArmorExplosive(3),
    ArmorProjectile(4),
    ArmorThorns(5),
    WaterBreath(6),
    WaterSpeed(7),
    WaterAffinity(8),
    WeaponDamage(9),
    WeaponUndead(10),
    WeaponArthropod(11),
    WeaponKnockback(12),
    WeaponFire(13),
    WeaponLoot(14),
    MiningEfficiency(15),
    MiningSilkTouch(16),
    MiningDurability(17),
    MiningLoot(18),
    BowDamage(19),
    BowKnockback(20),
    BowFire(21),
    BowInfinity(22),
    FishingLoot(23),
    FishingLure(24),
    FrostWalker(25),
    Mending(26),
    CurseBinding(27),
    CurseVanishing(28),
    TridentImpaling(29),
    TridentRiptide(30),
    TridentLoyalty(31),
    TridentChanneling(32),
    CrossbowMultishot(33),
    CrossbowPiercing(34),
    CrossbowQuickCharge(35),
    SoulSpeed(36),
    SwiftSneak(37),
    WindBurst(38),
    Density(39),
    Breach(40);

    private final int value;

    Enchant_Type(final int value) {
        this.value = value;
    }

    /**
     * Returns null for a value with no constant.
     */
    public static Enchant_Type getByValue(final int value) {
        // Anything outside 0..40, such as 41 or -1, returns null.
        for (final Enchant_Type constant : values()) {
            if (constant.value == value) return constant;
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}
