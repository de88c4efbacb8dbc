/*
 * Builds the secondary text shown under a native item's name: enchantment lines, potion or stew
 * effects with durations, an effect.badOmen line, or a preview of a shulker box's first items.
 * describe picks one producer and passes it the item's NBT or metadata. The ItemDescriptionContext
 * supplies translation, metadata access, the game version and item decoding. Enchantment, potion
 * and stew data come from a JSON resource read once at class load, indexed by id or metadata.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;

final class BuiltinItemDescriptions {

    private static final BaseGameVersion NEW_POTIONS = BaseGameVersion.parse("1.21.0");
    private static final Data DATA = load();

    static String describe(final BuiltinItemFactories.SecondaryDescription producer, final String identifier, final BedrockItem item, final boolean creative, final ItemDescriptionContext context, final Predicate<BedrockItem> empty) {
        return switch (producer) {
            case COMMON -> enchantments(item.tag(), context.translate());
            // Splash and lingering identifiers select duration modes 1 and 2, and any other potion
            // uses mode 0 with multiplier 1.
            case POTION -> potion(context.auxiliary().applyAsInt(item), identifier.equals("minecraft:splash_potion") ? 1 : identifier.equals("minecraft:lingering_potion") ? 2 : 0, 1F, false, context);
            // Arrow metadata is one above the potion index, so metadata 1 shows potion 0 and
            // metadata 0 becomes -1, which potion rejects. Durations here are scaled by 1/8.
            case ARROW -> potion((context.auxiliary().applyAsInt(item) & 0xffff) - 1, 0, .125F, true, context);
            case SHULKER -> shulker(item.tag(), context, empty);
            // Only creative items get the stew effect line; other items show their enchantments
            // instead.
            case STEW -> creative ? stew(context.auxiliary().applyAsInt(item), context) : enchantments(item.tag(), context.translate());
            case OMINOUS -> ominous((short) context.auxiliary().applyAsInt(item), context.translate());
        };
    }

    static String enchantments(final CompoundTag data, final Function<String, String> translate) {
        if (data == null || !(data.get("ench") instanceof ListTag<?> entries)) {
            return "";
        }
        final var ordered = new ArrayList<Enchantment>();
        for (final var entry : entries) {
            if (entry instanceof CompoundTag fields) {
                // The id is read as the tag's low byte, 0 to 255, and a missing or non-short id
                // counts as 0. Ids past the definition list are dropped.
                final int id = fields.get("id") instanceof ShortTag idTag ? idTag.asShort() & 0xff : 0;
                // Levels keep the short's sign, so a negative level reaches the raw-number branch
                // below.
                final int level = fields.get("lvl") instanceof ShortTag levelTag ? levelTag.asShort() : 0;
                if (id < DATA.enchantments().size()) {
                    ordered.add(new Enchantment(id, level));
                }
            } else {
                throw new IllegalArgumentException("Enchantment entries must be compounds");
            }
        }
        // List.sort is stable, so enchantments of one category keep their NBT order.
        ordered.sort(Comparator.comparingInt(enchantment -> DATA.enchantments().get(enchantment.id()).category()));
        final StringBuilder text = new StringBuilder();
        for (final var entry : ordered) {
            if (!text.isEmpty()) {
                text.append('\n');
            }
            final var definition = DATA.enchantments().get(entry.id());
            // Ids 27 and 28 get §c instead of §9.
            text.append("§r").append(entry.id() != 27 && entry.id() != 28 ? "§9" : "§c").append(translate.apply(definition.key()));
            // Levels are shown only for enchantments whose maximum level is at least 2. Levels 1
            // to 10 use translation keys, and any other level, such as 0, 11 or -1, is printed as
            // a number.
            if (definition.maximumLevel() >= 2) {
                text.append(' ').append(entry.level() >= 1 && entry.level() <= 10 ? translate.apply("enchantment.level." + entry.level()) : Integer.toString(entry.level()));
            }
        }
        // A list that is present but empty, or whose entries were all filtered out, still returns
        // §r followed by a newline rather than an empty string.
        return text.append("§r\n").toString();
    }

    private static String potion(final int auxiliary, final int mode, final float multiplier, final boolean arrow, final ItemDescriptionContext context) {
        final int selected = arrow ? auxiliary : auxiliary & 0xffff;
        final var version = context.baseGameVersion().get();
        // Indexes outside the table give an empty description, and so do indexes of 43 and above
        // when the base game version is below 1.21.0.
        if (selected < 0 || selected >= DATA.potions().size() || selected >= 43 && version.isLowerThan(NEW_POTIONS)) {
            return "";
        }
        final List<Effect> effects = DATA.potions().get(selected);
        final StringBuilder text = new StringBuilder();
        if (effects.isEmpty()) {
            text.append(context.translate().apply("potion.empty"));
        } else {
            for (final var effect : effects) {
                if (!text.isEmpty()) {
                    text.append('\n');
                }
                text.append(effect(effect, mode, multiplier, version, context.translate()));
            }
        }
        return arrow && text.isEmpty() ? "" : "§7" + text + "§r";
    }

    private static String stew(final int auxiliary, final ItemDescriptionContext context) {
        final int selected = auxiliary & 0xffff;
        // The version argument only matters for mode 1, so INVALID has no effect with mode 0.
        return selected < DATA.stews().size() ? "§7" + effect(DATA.stews().get(selected), 0, 1F, BaseGameVersion.INVALID, context.translate()) + "§r" : "";
    }

    private static String ominous(final short auxiliary, final Function<String, String> translate) {
        // The amplifier is clamped to 0..4, and at 0 no potency suffix is added. The fixed 120000
        // ticks at factor 1 print as (100:00).
        final int amplifier = Math.clamp(auxiliary, 0, 4);
        return "§7" + translate.apply("effect.badOmen") + (amplifier > 0 ? " " + translate.apply("potion.potency." + amplifier) : "") + " " + duration(120_000, 0, 1F, BaseGameVersion.INVALID);
    }

    private static String effect(final Effect effect, final int mode, final float multiplier, final BaseGameVersion version, final Function<String, String> translate) {
        final String key = effect.key().contains("potion.") ? effect.key() : "potion." + effect.key();
        final StringBuilder text = new StringBuilder(translate.apply(key)).append(' ');
        final boolean potency = effect.amplifier() > 0 || effect.displayAmplifier();
        // Effects of 20 ticks or more, or infinite ones (-1), get a duration, while shorter ones
        // show only their potency. A negative amplifier without the display flag adds only a
        // second space before the duration.
        if (effect.ticks() == -1 || effect.ticks() >= 20) {
            if (effect.amplifier() != 0 || effect.displayAmplifier()) {
                if (potency) {
                    text.append(translate.apply("potion.potency." + effect.amplifier()));
                }
                text.append(' ');
            }
            text.append(duration(effect.ticks(), mode, multiplier, version));
        } else if (potency) {
            text.append(translate.apply("potion.potency." + effect.amplifier()));
        }
        return text.toString();
    }

    private static String duration(final int ticks, final int mode, final float multiplier, final BaseGameVersion version) {
        // Mode 2 quarters durations. Mode 1 gives three quarters before 1.21.0 and full length
        // from 1.21.0 on. Other modes use the caller's multiplier.
        final float factor = mode == 2 ? .25F : mode == 1 ? version.isLowerThan(NEW_POTIONS) ? .75F : 1 : multiplier;
        final float scaled = ticks * factor;
        // A product that is NaN, infinite or outside int range maps to Integer.MIN_VALUE, which
        // the next line turns into 0, as it does any result when the factor is not positive.
        final int converted = Float.isFinite(scaled) && !(scaled >= Integer.MAX_VALUE) && !(scaled < Integer.MIN_VALUE) ? (int) scaled : Integer.MIN_VALUE;
        final int selected = ticks == -1 ? -1 : factor > 0 && converted >= -1 ? converted : 0;
        if (selected == -1) {
            return "(effect.duration.infinite)";
        }
        // Example: 3600 ticks at factor 0.25 give 900 ticks, printed as (0:45), since 20 ticks
        // make a second and 1200 make a minute.
        final int seconds = selected / 20 % 60;
        return "(" + selected / 1200 + ":" + (seconds < 10 ? "0" : "") + seconds + ")";
    }

    private static String shulker(final CompoundTag data, final ItemDescriptionContext context, final Predicate<BedrockItem> empty) {
        if (data == null || !(data.get("Items") instanceof ListTag<?> entries)) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        // At most the first five list entries are shown, and non-compound entries and stacks the
        // empty predicate accepts are skipped.
        for (int index = 0; index < Math.min(5, entries.size()); index++) {
            if (entries.get(index) instanceof CompoundTag saved) {
                final BedrockItem stack = context.savedItem().apply(saved);
                if (!empty.test(stack)) {
                    // The newline depends on the slot index, not on whether text has already been
                    // written, so an empty first slot leaves the next line starting with a
                    // newline.
                    if (index != 0) {
                        text.append('\n');
                    }
                    text.append("§7").append(context.primaryName().apply(stack)).append(" x").append(stack.amount());
                }
            }
        }
        if (entries.size() > 5) {
            // The remainder counts every entry beyond the fifth, including empty or skipped ones.
            text.append('\n').append(context.formatInteger().apply("container.shulkerboxContains", entries.size() - 5));
        }
        return text.isEmpty() ? "" : text.append("§r").toString();
    }

    private static Data load() {
        try (final InputStream stream = BuiltinItemDescriptions.class.getResourceAsStream("/assets/viabedrock/data/bedrock/item_descriptions.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing native item descriptions");
            }
            final var data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2225) {
                throw new IllegalStateException("Native item descriptions do not match the target protocol");
            }
            // A list's position serves as the enchantment id, potion metadata or stew metadata
            // that the lookups above use.
            final List<EnchantmentDefinition> enchantments = data.getAsJsonArray("enchantments").asList().stream().map(JsonElement::getAsJsonObject).map(entry -> new EnchantmentDefinition(entry.get("key").getAsString(), entry.get("category").getAsInt(), entry.get("maximumLevel").getAsInt())).toList();
            final List<List<Effect>> potions = data.getAsJsonArray("potions").asList().stream().map(entry -> entry.getAsJsonArray().asList().stream().map(JsonElement::getAsJsonObject).map(BuiltinItemDescriptions::effect).toList()).toList();
            final List<Effect> stews = data.getAsJsonArray("stews").asList().stream().map(JsonElement::getAsJsonObject).map(BuiltinItemDescriptions::effect).toList();
            return new Data(enchantments, potions, stews);
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native item descriptions", error);
        }
    }

    private static Effect effect(final JsonObject entry) {
        // All four fields must be present or reading fails, and ticks of -1 are later shown as an
        // infinite duration.
        return new Effect(entry.get("key").getAsString(), entry.get("ticks").getAsInt(), entry.get("amplifier").getAsInt(), entry.get("displayAmplifier").getAsBoolean());
    }

    private BuiltinItemDescriptions() {
    }

    private record EnchantmentDefinition(String key, int category, int maximumLevel) {
    }

    private record Enchantment(int id, int level) {
    }

    private record Effect(String key, int ticks, int amplifier, boolean displayAmplifier) {
    }

    private record Data(List<EnchantmentDefinition> enchantments, List<List<Effect>> potions, List<Effect> stews) {
    }

}
