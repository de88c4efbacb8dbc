/*
 * Turns a player's Bedrock-side held items into the variables and queries that Bedrock animation
 * expressions read. The record holds logical and rendered items for both hands plus one shared
 * remaining-use tick count, which remainingTicks derives from Java's use countdown. queries
 * resolves hands through hand and remaining, Use.variables yields use-progress values, and
 * equipmentQueries checks names and tags per slot over a copied map.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.ItemAnimationData;

public record BedrockItemAnimation(
    Item mainHand,
    Item offHand,
    Item renderedMainHand,
    Item renderedOffHand,
    int remainingTicks
) {
    /**
     * Carries Java's elapsed use ticks over to the Bedrock length: nativeMax 32, javaMax 72000 and
     * javaRemaining 71990 give elapsed 10 and result 22. Long arithmetic avoids overflow, and the
     * floor at 0 turns an overrun into 0.
     */
    public static int remainingTicks(final int nativeMax, final int javaMax, final int javaRemaining, final boolean using) {
        if (!using || javaRemaining <= 0 || nativeMax <= 0) return 0;
        final long elapsed = Math.max(0L, (long) javaMax - javaRemaining);
        return (int) Math.max(0L, nativeMax - elapsed);
    }

    public record Item(
        String identifier,
        int maxUseTicks,
        boolean charged,
        ItemAnimationData animation
    ) {
        /**
         * Bare identifiers get the minecraft namespace, so "trident" becomes "minecraft:trident";
         * the empty identifier stays empty.
         */
        public Item {
            if (!identifier.isEmpty() && identifier.indexOf(':') < 0) {
                identifier = "minecraft:" + identifier;
            }
        }

        public static final Item EMPTY = new Item("", 0, false, ItemAnimationData.EMPTY);

        /**
         * A non-empty Bedrock identifier wins over the Java name, and a use duration in the
         * animation data overrides maxUseTicks.
         */
        public static Item fromIdentifiers(final String bedrockIdentifier, final String javaName, final int maxUseTicks, final boolean charged, final ItemAnimationData animation) {
            final String name = bedrockIdentifier != null && !bedrockIdentifier.isEmpty() ? bedrockIdentifier : javaName;
            return new Item(name, animation.useDurationTicks() == null ? maxUseTicks : animation.useDurationTicks(), charged, animation);
        }

        /**
         * With no colon, indexOf gives -1 and the whole identifier is kept, so the empty
         * identifier gives "", which callers treat as no item.
         */
        public String name() {
            return identifier.substring(identifier.indexOf(':') + 1);
        }
    }

    public enum Action {
        OTHER,
        TRIDENT,
        SPYGLASS,
        GOAT_HORN,
        BRUSH
    }

    public record Use(
        Item activeItem,
        Item mainHand,
        int remainingTicks,
        Action mainHandAction
    ) {
        /**
         * intervalTicks equals 24 minus remainingTicks, so startup spans all but the last 24
         * ticks. With maxUseTicks 32, remainingTicks 28 gives startup progress 1 - 4/8 = 0.5;
         * remainingTicks 21 gives startup 1 and interval (3 & 3) * 0.25 = 0.75, the interval value
         * cycling every four ticks.
         */
        public Map<String, Float> variables() {
            final boolean active = !activeItem.name().isEmpty();
            final int elapsed = activeItem.maxUseTicks - remainingTicks;
            final int startupTicks = activeItem.maxUseTicks - 24;
            final int intervalTicks = elapsed - startupTicks;
            // The main-hand flags need a main-hand item and ticks left; while brandishing,
            // charge_amount reaches 1 after 10 elapsed ticks of the main hand's use length.
            final boolean specialized = !mainHand.name().isEmpty() && remainingTicks > 0;
            final boolean brandishing = specialized && mainHandAction == Action.TRIDENT;
            return Map.of(
                "use_item_startup_progress",
                !active ? 0f : intervalTicks > 0 ? 1f : 1f - -intervalTicks / (float) startupTicks,
                "use_item_interval_progress",
                active && intervalTicks > 0 ? (intervalTicks & 3) * 0.25f : 0f,
                "is_brandishing_spear",
                brandishing ? 1f : 0f,
                "charge_amount",
                brandishing ? Math.clamp((mainHand.maxUseTicks - remainingTicks) / 10f, 0f, 1f) : 0f,
                "is_holding_spyglass",
                specialized && mainHandAction == Action.SPYGLASS ? 1f : 0f,
                "is_tooting_goat_horn",
                specialized && mainHandAction == Action.GOAT_HORN ? 1f : 0f,
                "is_using_brush",
                specialized && mainHandAction == Action.BRUSH ? 1f : 0f
            );
        }
    }

    /**
     * Swing duration defaults to 6 ticks, converted at 0.05 s per tick to 0.3. Ten entries is the
     * most Map.of accepts, so another query needs Map.ofEntries.
     */
    public Map<String, Object> queries() {
        final var kinetic = mainHand.animation.kineticWeapon();
        final var swingTicks = mainHand.animation.swingDurationTicks();
        return Map.of(
            "kinetic_weapon_delay", kinetic == null ? 0 : kinetic.delay(),
            "kinetic_weapon_damage_duration", kinetic == null ? 0 : kinetic.damageDuration(),
            "kinetic_weapon_knockback_duration", kinetic == null ? 0 : kinetic.knockbackDuration(),
            "kinetic_weapon_dismount_duration", kinetic == null ? 0 : kinetic.dismountDuration(),
            "base_swing_duration", (swingTicks == null ? 6 : swingTicks) * 0.05f,
            "main_hand_item_use_duration", mainHand.name().isEmpty() ? 0 : remainingTicks,
            "main_hand_item_max_duration", mainHand.name().isEmpty() ? 0 : mainHand.maxUseTicks,
            "item_remaining_use_duration", (BedrockActorAnimation.Query) this::remaining,
            "item_is_charged", (BedrockActorAnimation.Query) arguments -> {
                final Item item = hand(arguments, false);
                return item != null && item.charged;
            },
            "get_equipped_item_name", (BedrockActorAnimation.Query) arguments -> {
                // The rendered hands are chosen only when a second argument is a non-zero number.
                final boolean rendered = arguments.size() == 2 && arguments.get(1) instanceof Number number && number.floatValue() != 0f;
                final Item item = hand(arguments, rendered);
                return item == null ? "" : item.name();
            }
        );
    }

    /**
     * The copy keeps later changes to the caller's map out of the queries; fewer than two
     * arguments or an unknown slot give false.
     */
    public static Map<String, Object> equipmentQueries(final Map<String, Item> equipment) {
        final Map<String, Item> snapshot = Map.copyOf(equipment);
        return Map.of(
            "is_item_name_any", (BedrockActorAnimation.Query) arguments -> {
                if (arguments.size() < 2 || !(arguments.getFirst() instanceof final String slot)) return false;
                final Item item = snapshot.get(slot);
                if (item == null) return false;
                int firstName = 1;
                // A numeric second argument is a slot index that must be 0 and is skipped; names
                // match the full namespaced identifier only.
                if (arguments.get(1) instanceof final Number index) {
                    if (index.floatValue() != 0f) return false;
                    firstName++;
                }
                for (final Object name : arguments.subList(firstName, arguments.size())) {
                    if (item.identifier.equals(name)) return true;
                }
                return false;
            },
            "equipped_item_any_tag", (BedrockActorAnimation.Query) arguments -> {
                if (arguments.size() < 2 || !(arguments.getFirst() instanceof final String slot)) return false;
                final Item item = snapshot.get(slot);
                if (item == null) return false;
                for (final Object tag : arguments.subList(1, arguments.size())) {
                    if (tag instanceof final String name && item.animation.tags().contains(name)) return true;
                }
                return false;
            }
        );
    }

    /**
     * No argument or "main_hand" picks the main hand, "off_hand" the off hand; finite numbers are
     * truncated, so 1.9 picks the off hand, and anything else, NaN included, gives null.
     */
    private Item hand(final java.util.List<Object> arguments, final boolean rendered) {
        if (arguments.isEmpty() || "main_hand".equals(arguments.getFirst())) {
            return rendered ? renderedMainHand : mainHand;
        }
        if ("off_hand".equals(arguments.getFirst())) {
            return rendered ? renderedOffHand : offHand;
        }
        if (arguments.getFirst() instanceof final Number number && Float.isFinite(number.floatValue())) {
            return switch ((int) number.floatValue()) {
                case 0 -> rendered ? renderedMainHand : mainHand;
                case 1 -> rendered ? renderedOffHand : offHand;
                default -> null;
            };
        }
        return null;
    }

    /**
     * Without a number it returns seconds; with one it scales remainingTicks over maxUseTicks, so
     * 16 of 32 ticks with normalization 2 gives 1. Other argument shapes give 0, and the shared
     * remainingTicks is used whichever hand is named.
     */
    private float remaining(final java.util.List<Object> arguments) {
        if (arguments.size() > 2) return 0f;
        Item item = mainHand;
        Number normalization = null;
        if (!arguments.isEmpty()) {
            final Object first = arguments.getFirst();
            if (first instanceof final String slot) {
                item = switch (slot) {
                    case "main_hand" -> mainHand;
                    case "off_hand" -> offHand;
                    default -> null;
                };
                if (arguments.size() == 2) {
                    if (!(arguments.get(1) instanceof final Number number)) return 0f;
                    normalization = number;
                }
            } else if (first instanceof final Number number && arguments.size() == 1) {
                normalization = number;
            } else {
                return 0f;
            }
        }
        if (item == null || item.name().isEmpty()) return 0f;
        if (normalization == null) return remainingTicks * 0.05f;
        // A use length under 1 would leave the ratio undefined, so it yields 0.
        if (item.maxUseTicks < 1) return 0f;
        return normalization.floatValue() * Math.clamp(remainingTicks / (float) item.maxUseTicks, 0f, 1f);
    }
}
