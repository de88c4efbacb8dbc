/*
 * Converts Bedrock item NBT into Java structured item components, and stamps converted items with
 * Bedrock-side metadata. handleItem is the main path: it picks conversions by the item identifier
 * and writes each result into the Java item's data container. Those conversions cover ominous
 * bottles, fireworks, crossbow projectiles, lore, banner and shield patterns, leather dye, books,
 * damage and enchantments. The small static parsers return null or an empty array when nothing
 * usable is found, so callers can skip or still set the component. applyJavaOverride fills potion,
 * block-state and instrument components from an override compound, and withBedrockItemData writes
 * the Bedrock metadata into a copied data compound.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.data.StructuredData;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.data.version.StructuredDataKeys26_3;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.data.BannerPatternLayer;
import com.viaversion.viaversion.api.minecraft.item.data.BlockStateProperties;
import com.viaversion.viaversion.api.minecraft.item.data.DyedColor;
import com.viaversion.viaversion.api.minecraft.item.data.Enchantments;
import com.viaversion.viaversion.api.minecraft.item.data.EnumTypes;
import com.viaversion.viaversion.api.minecraft.item.data.FilterableComponent;
import com.viaversion.viaversion.api.minecraft.item.data.FilterableString;
import com.viaversion.viaversion.api.minecraft.item.data.PotionContents;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffect;
import com.viaversion.viaversion.api.minecraft.item.data.PotionEffectData;
import com.viaversion.viaversion.api.minecraft.item.data.WritableBook;
import com.viaversion.viaversion.api.minecraft.item.data.WrittenBook;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.utils.TextUtils;
import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.util.RegistryUtil;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.DyeColor;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FireworkData;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class ItemDataRewriter {

    /**
     * Keys under which withBedrockItemData stores Bedrock-side values in a Java data compound. The
     * use-duration and animation keys are removed when there is no value, so stale entries carried
     * over from the copied compound do not survive.
     */
    public static final String BEDROCK_STACK_TAG = "viabedrock:item_stack";
    public static final String BEDROCK_IDENTIFIER_TAG = "viabedrock:item_identifier";
    public static final String BEDROCK_ANIMATION_TAG = "viabedrock:item_animation";
    public static final String BEDROCK_USE_DURATION_TAG = "viabedrock:item_use_duration";
    public static final String BEDROCK_AIR_USE_TAG = "viabedrock:item_air_use";
    public static final String BEDROCK_USE_RELEASE_TAG = "viabedrock:item_use_release";

    /**
     * Leather armor identifiers for which handleItem turns the Bedrock "customColor" int into a
     * Java dyed color.
     */
    private static final Set<String> DYED_LEATHER_ARMOR_ITEMS = Set.of(
        "minecraft:leather_helmet",
        "minecraft:leather_chestplate",
        "minecraft:leather_leggings",
        "minecraft:leather_boots"
    );

    /**
     * Each of the three components is set only when its parser produces a value; otherwise
     * whatever the container already holds is left alone. The instrument id is the position of the
     * matching key in the "minecraft:instrument" registry compound. If that registry or key is
     * missing, registryIndex gives -1 and nothing is set.
     */
    static void applyJavaOverride(final CompoundTag override, final StructuredDataContainer data, final CompoundTag registries) {
        final PotionContents potionContents = potionContents(override);
        if (potionContents != null) {
            data.set(StructuredDataKey.POTION_CONTENTS1_21_2, potionContents);
        }

        final BlockStateProperties blockState = blockStateProperties(override.getCompoundTag("BlockStateTag"));
        if (blockState != null) {
            data.set(StructuredDataKey.BLOCK_STATE, blockState);
        }

        if (override.get("instrument") instanceof StringTag instrument) {
            final CompoundTag instrumentRegistry = registries.getCompoundTag("minecraft:instrument");
            final int instrumentId = registryIndex(instrumentRegistry, instrument.getValue());
            if (instrumentId >= 0) {
                data.set(StructuredDataKey.INSTRUMENT26_1, Holder.of(instrumentId));
            }
        }
    }

    /**
     * Same as the translating overload, but with an identity translator, so raw text is resolved
     * without replacing any keys.
     */
    static Tag[] itemLore(final CompoundTag display) {
        return itemLore(display, Function.identity());
    }

    /**
     * A Lore entry that is not a StringTag becomes an empty line rather than being dropped, so the
     * remaining lines keep their order. Each entry gets a legacy formatting prefix and is then
     * split on newlines, so one entry "a\nb" yields two lore tags. Returns null when there is no
     * Lore list, so the caller leaves LORE unset. An empty list returns an empty array.
     */
    static Tag[] itemLore(final CompoundTag display, final Function<String, String> translator) {
        if (display.get("Lore") instanceof ListTag<?> lore) {
            final List<Tag> lines = new ArrayList<>();
            for (Tag entry : lore) {
                final String text = entry instanceof StringTag loreLine ? TextUtil.resolveRawText(loreLine.getValue(), translator) : "";
                for (TextComponent line : TextUtils.split(TextUtil.stringToTextComponent("\u00A75\u00A7o" + text), "\n", false)) {
                    lines.add(TextUtil.textComponentToNbt(line));
                }
            }

            return lines.toArray(Tag[]::new);
        }

        return null;
    }

    /**
     * The potion id is the index of the name in EnumTypes.POTION.keys(); an unknown name leaves
     * the potion null. Effects without a string id, or with an id not found among the mob effect
     * keys, are skipped. A missing amplifier or duration defaults to 0, and a missing ambient flag
     * to false. Returns null only when potion, color and effects are all absent.
     */
    static PotionContents potionContents(final CompoundTag override) {
        Integer potion = null;
        if (override.get("Potion") instanceof StringTag potionTag) {
            final int id = enumIndex(EnumTypes.POTION.keys(), potionTag.getValue());
            if (id >= 0) {
                potion = id;
            }
        }

        final Integer customColor = override.get("CustomPotionColor") instanceof NumberTag color ? color.asInt() : null;
        final List<PotionEffect> effects = new ArrayList<>();
        if (override.get("custom_potion_effects") instanceof ListTag<?> customEffects) {
            for (Tag effectTag : customEffects) {
                if (!(effectTag instanceof CompoundTag effect) || !(effect.get("id") instanceof StringTag idTag)) {
                    continue;
                }

                final int effectId = enumIndex(EnumTypes.MOB_EFFECT.keys(), idTag.getValue());
                if (effectId < 0) {
                    continue;
                }

                final int amplifier = effect.get("amplifier") instanceof NumberTag amplifierTag ? amplifierTag.asInt() : 0;
                final int duration = effect.get("duration") instanceof NumberTag durationTag ? durationTag.asInt() : 0;
                final boolean ambient = effect.get("ambient") instanceof NumberTag ambientTag && ambientTag.asByte() != 0;
                // An absent flag counts as true, and a present byte 0 turns it off. So missing
                // show_particles and show_icon both mean visible.
                final boolean showParticles = !(effect.get("show_particles") instanceof NumberTag showParticlesTag) || showParticlesTag.asByte() != 0;
                final boolean showIcon = !(effect.get("show_icon") instanceof NumberTag showIconTag) || showIconTag.asByte() != 0;
                effects.add(new PotionEffect(effectId, new PotionEffectData(amplifier, duration, ambient, showParticles, showIcon, null)));
            }
        }

        return potion == null && customColor == null && effects.isEmpty() ? null : new PotionContents(potion, customColor, effects.toArray(PotionEffect[]::new));
    }

    /**
     * String values are kept as they are and numeric values are written through asInt, so a byte
     * tag 1 becomes "1". Other tag types are ignored, and null is returned if no property remains.
     */
    static BlockStateProperties blockStateProperties(final CompoundTag blockState) {
        if (blockState == null || blockState.isEmpty()) {
            return null;
        }

        final Map<String, String> properties = new HashMap<>();
        for (Map.Entry<String, Tag> entry : blockState.entrySet()) {
            if (entry.getValue() instanceof StringTag string) {
                properties.put(entry.getKey(), string.getValue());
            } else if (entry.getValue() instanceof NumberTag number) {
                properties.put(entry.getKey(), Integer.toString(number.asInt()));
            }
        }
        return properties.isEmpty() ? null : new BlockStateProperties(properties);
    }

    /**
     * The result is the position of the first matching key in the compound's key iteration order,
     * so the id depends on that order. Both sides go through Key.of before comparing, so any forms
     * that Key.of treats as equal match. Returns -1 for a null registry or when nothing matches.
     */
    static int registryIndex(final CompoundTag registry, final String identifier) {
        if (registry == null) {
            return -1;
        }

        int index = 0;
        for (String key : registry.keySet()) {
            if (Key.of(key).equals(Key.of(identifier))) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Linear search over a key array with the same Key.of comparison as registryIndex; returns -1
     * when the identifier is absent.
     */
    private static int enumIndex(final Key[] keys, final String identifier) {
        final Key key = Key.of(identifier);
        for (int index = 0; index < keys.length; index++) {
            if (keys[index].equals(key)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * At most the first 100 pages are copied, so a 150-page list yields 100 pages. A page that is
     * not a compound, or has no "text", becomes an empty string. Returns null only when "pages" is
     * not a list; an empty list gives a book with no pages.
     */
    static WritableBook writableBook(final CompoundTag bedrockTag) {
        if (!(bedrockTag.get("pages") instanceof ListTag<?> pages)) {
            return null;
        }

        final FilterableString[] javaPages = new FilterableString[Math.min(pages.size(), 100)];
        for (int index = 0; index < javaPages.length; index++) {
            final Tag page = pages.get(index);
            final String text = page instanceof CompoundTag content ? content.getString("text", "") : "";
            javaPages[index] = new FilterableString(text, null);
        }

        return new WritableBook(javaPages);
    }

    static WrittenBook writtenBook(final CompoundTag bedrockTag) {
        if (!(bedrockTag.get("pages") instanceof ListTag<?> pages)) {
            return null;
        }

        // Pages follow the same 100-page cap and empty-text fallback as writableBook, but each
        // text is converted to a text component.
        final FilterableComponent[] javaPages = new FilterableComponent[Math.min(pages.size(), 100)];
        for (int index = 0; index < javaPages.length; index++) {
            final Tag page = pages.get(index);
            final String text = page instanceof CompoundTag content ? content.getString("text", "") : "";
            javaPages[index] = new FilterableComponent(TextUtil.stringToNbt(text), null);
        }

        final FilterableString title = new FilterableString(bedrockTag.getString("title", ""), null);
        // Generation is clamped to 0..3, so 7 becomes 3 and -2 becomes 0; a missing tag gives 0.
        final int generation = bedrockTag.get("generation") instanceof NumberTag generationTag ? Math.max(0, Math.min(generationTag.asInt(), 3)) : 0;
        return new WrittenBook(title, bedrockTag.getString("author", ""), generation, javaPages, true);
    }

    /**
     * Always returns an array, never null, because handleItem sets the crossbow component
     * unconditionally. A null tag, a missing "chargedItem", or a Count of 0 all mean an empty
     * crossbow.
     */
    static Item[] chargedProjectiles(final CompoundTag bedrockTag, final Function<CompoundTag, Item> convert) {
        final CompoundTag charged = bedrockTag == null ? null : bedrockTag.getCompoundTag("chargedItem");
        if (charged == null || charged.getByte("Count") == 0) {
            return new Item[0];
        }

        final String identifier = charged.getString("Name", "");
        // Only arrows and firework rockets are accepted as charged projectiles; any other stored
        // item gives an empty array.
        if (!identifier.equals("minecraft:arrow") && !identifier.equals("minecraft:firework_rocket")) {
            return new Item[0];
        }

        // The nested compound is converted with the caller's function. A null or empty result is
        // treated the same as no projectile.
        final Item projectile = convert.apply(charged);
        return projectile == null || projectile.isEmpty() ? new Item[0] : new Item[]{projectile};
    }

    /**
     * Checks the data value against a per-item range. For example, an ominous bottle with value 3
     * passes and 5 fails. Any identifier not listed here returns false.
     */
    static boolean hasNativeAuxiliaryValue(final String identifier, final int value) {
        return switch (identifier) {
            case "minecraft:ominous_bottle" -> value >= 0 && value <= 4;
            case "minecraft:suspicious_stew" -> value >= 0 && value <= 12;
            case "minecraft:firework_star" -> value >= 0 && value <= 15;
            default -> false;
        };
    }

    /**
     * Public entry point that always converts in banner mode, never shield mode.
     */
    public static BannerPatternLayer[] bannerPatterns(final CompoundTag tag, final CompoundTag registry, final Map<String, String> mappings) {
        return bannerPatterns(tag, registry, mappings, false);
    }

    /**
     * In shield mode at most 6 layers are read, so 8 patterns yield the first 6. Unknown pattern
     * codes fall back to minecraft:base, and the color is masked to its low byte with purple as
     * fallback. In banner mode, an unmapped code or an unknown color drops the layer. A missing
     * Color defaults to black's Bedrock id. A pattern name not found in the registry is dropped in
     * both modes.
     */
    private static BannerPatternLayer[] bannerPatterns(final CompoundTag tag, final CompoundTag registry, final Map<String, String> mappings, final boolean shield) {
        final ListTag<CompoundTag> patterns = tag.getListTag("Patterns", CompoundTag.class);
        if (patterns == null) {
            return new BannerPatternLayer[0];
        }

        final List<BannerPatternLayer> result = new ArrayList<>();
        for (int index = 0; index < (shield ? Math.min(6, patterns.size()) : patterns.size()); index++) {
            final CompoundTag layer = patterns.get(index);
            final String code = layer.getString("Pattern", "");
            final String name = shield ? mappings.getOrDefault(code, "minecraft:base") : mappings.get(code);
            final int value = layer.getInt("Color", DyeColor.BLACK.bedrockId());
            final DyeColor color = shield ? DyeColor.getByBedrockId(value & 0xFF, DyeColor.PURPLE) : DyeColor.getByBedrockId(value);
            final int id = name == null ? -1 : registryIndex(registry, name);
            if (id >= 0 && color != null) {
                result.add(new BannerPatternLayer(Holder.of(id), color.javaId()));
            }
        }
        return result.toArray(BannerPatternLayer[]::new);
    }

    public static void handleItem(final UserConnection user, final String identifier, final BedrockItem bedrockItem, final CompoundTag bedrockTag, final Item javaItem) {
        // The data value is read as an unsigned 16-bit number before the range check, so a value
        // of 2 becomes amplifier 2.
        if (identifier.equals("minecraft:ominous_bottle") && hasNativeAuxiliaryValue(identifier, bedrockItem.data() & 0xFFFF)) {
            javaItem.dataContainer().set(StructuredDataKey.OMINOUS_BOTTLE_AMPLIFIER, bedrockItem.data() & 0xFFFF);
        }
        if (identifier.equals("minecraft:firework_rocket")) {
            // Firework rockets always get a FIREWORKS component, even without a tag; a null
            // compound is passed through to FireworkData in that case.
            javaItem.dataContainer().set(StructuredDataKey.FIREWORKS, FireworkData.fireworks(bedrockTag == null ? null : bedrockTag.getCompoundTag("Fireworks")));
        } else if (identifier.equals("minecraft:firework_star") && bedrockTag != null && bedrockTag.get("FireworksItem") instanceof CompoundTag explosion) {
            javaItem.dataContainer().set(StructuredDataKey.FIREWORK_EXPLOSION, FireworkData.explosion(explosion));
        }
        if (identifier.equals("minecraft:crossbow")) {
            // Every crossbow gets a charged-projectiles component, empty when nothing is loaded.
            // The stored item is converted by the ItemRewriter attached to this connection.
            javaItem.dataContainer().set(((StructuredDataKeys26_3) VersionedTypes.V26_3.structuredDataKeys()).chargedProjectiles, chargedProjectiles(bedrockTag, user.get(ItemRewriter.class)::javaItemStack));
        }

        if (bedrockTag != null) {
            if (bedrockTag.get("display") instanceof CompoundTag display) {
                // Lore text is resolved through the resource pack's text lookup, so translation
                // keys from loaded packs are replaced.
                final Tag[] lore = itemLore(display, user.get(ResourcePackStorage.class).getTexts().lookup());
                if (lore != null) {
                    javaItem.dataContainer().set(StructuredDataKey.LORE, lore);
                }
            }

            if (identifier.equals("minecraft:banner") || identifier.equals("minecraft:shield")) {
                javaItem.dataContainer().set(StructuredDataKey.BANNER_PATTERNS, bannerPatterns(
                    bedrockTag,
                    BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag("minecraft:banner_pattern"),
                    BedrockProtocol.MAPPINGS.getBedrockToJavaBannerPatterns(),
                    identifier.equals("minecraft:shield")
                ));
                // A shield gets a base color only when it has an int Base or at least one pattern.
                // Base -1 maps to Bedrock color id 15. Other values are masked to their low byte,
                // and an unknown id falls back to purple.
                final ListTag<CompoundTag> patterns = bedrockTag.getListTag("Patterns", CompoundTag.class);
                if (identifier.equals("minecraft:shield") && (bedrockTag.get("Base") instanceof IntTag || patterns != null && !patterns.isEmpty())) {
                    final int base = bedrockTag.getInt("Base", 0);
                    final DyeColor color = DyeColor.getByBedrockId(base == -1 ? 15 : base & 0xFF, DyeColor.PURPLE);
                    javaItem.dataContainer().set(StructuredDataKey.BASE_COLOR, color.javaId());
                }
            }

            // The mask drops the top byte, so 0xFF123456 becomes 0x123456 for the Java dyed color.
            if (DYED_LEATHER_ARMOR_ITEMS.contains(identifier) && bedrockTag.get("customColor") instanceof IntTag color) {
                javaItem.dataContainer().set(StructuredDataKey.DYED_COLOR1_21_5
                    , new DyedColor(color.asInt() & 0xFFFFFF)
                );
            }

            if (identifier.equals("minecraft:writable_book")) {
                final WritableBook content = writableBook(bedrockTag);
                if (content != null) {
                    javaItem.dataContainer().set(StructuredDataKey.WRITABLE_BOOK_CONTENT, content);
                }
            } else if (identifier.equals("minecraft:written_book")) {
                final WrittenBook content = writtenBook(bedrockTag);
                if (content != null) {
                    javaItem.dataContainer().set(StructuredDataKey.WRITTEN_BOOK_CONTENT, content);
                }
            }

            if (bedrockTag.get("Damage") instanceof NumberTag durability) {
                javaItem.dataContainer().set(StructuredDataKey.DAMAGE, durability.asInt());
            }

            // New enchantments are merged into an existing, non-empty enchantments component if
            // one exists; otherwise a fresh Enchantments(true) is used. An empty "ench" list still
            // forces the glint override on, so the item keeps its glint with no enchantments
            // listed.
            if (bedrockTag.get("ench") instanceof ListTag<?> enchantments) {
                final StructuredData<Enchantments> enchantmentsData = javaItem.dataContainer().getData(StructuredDataKey.ENCHANTMENTS1_21_5);
                final Enchantments javaEnchantments;
                if (enchantmentsData == null || enchantmentsData.isEmpty()) {
                    javaEnchantments = new Enchantments(true);
                } else {
                    javaEnchantments = enchantmentsData.value();
                }

                if (enchantments.isEmpty()) {
                    javaItem.dataContainer().set(StructuredDataKey.ENCHANTMENT_GLINT_OVERRIDE, true);
                }

                for (Tag enchantment : enchantments) {
                    // Only entries whose id and lvl are both short tags are used, and the id is
                    // masked to its low byte before the lookup. The level actually applied comes
                    // from bedrockItem.enchantmentLevel; the lvl tag only appears in the warning
                    // message.
                    if (enchantment instanceof CompoundTag compoundTag && compoundTag.get("id") instanceof ShortTag idTag && compoundTag.get("lvl") instanceof ShortTag levelTag) {
                        final Enchant_Type bedrockId = Enchant_Type.getByValue(idTag.asInt() & 0xFF);
                        if (bedrockId == null) {
                            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unknown enchantment with id " + idTag.asInt() + " and level " + levelTag.asInt());
                            continue;
                        }
                        final int level = bedrockItem.enchantmentLevel(bedrockId);

                        final String javaEnchantmentId = BedrockProtocol.MAPPINGS.getBedrockToJavaEnchantments().get(bedrockId);
                        if (javaEnchantmentId != null) {
                            // The Java id is the index of the mapped entry within the Java
                            // enchantment registry. If the mapped name has no entry there, a
                            // warning is logged and the enchantment is skipped.
                            final CompoundTag enchantmentsRegistry = (CompoundTag) BedrockProtocol.MAPPINGS.getJavaRegistries().get("minecraft:enchantment");
                            final CompoundTag enchantmentEntry = (CompoundTag) enchantmentsRegistry.get(javaEnchantmentId);
                            if (enchantmentEntry == null) {
                                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Enchantment entry is null for enchantment " + javaEnchantmentId);
                                continue;
                            }
                            final int javaId = RegistryUtil.getRegistryIndex(enchantmentsRegistry, enchantmentEntry);

                            javaEnchantments.add(javaId, level);
                        } else {
                            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unknown enchantment with id " + bedrockId + " and level " + level);
                        }
                    }
                }
                // The component is written back even when no entry was added, for example when
                // every id was unknown.
                javaItem.dataContainer().set(StructuredDataKey.ENCHANTMENTS1_21_5, javaEnchantments);
            }
        }
    }

    /**
     * Convenience overload that passes false for both air-use retention and release-on-stop.
     */
    static CompoundTag withBedrockItemData(final CompoundTag javaData, final String identifier, final ItemAnimationData animation, final NativeItemStackData nativeStack) {
        return withBedrockItemData(javaData, identifier, animation, nativeStack, false);
    }

    /**
     * Convenience overload that passes false for release-on-stop.
     */
    static CompoundTag withBedrockItemData(final CompoundTag javaData, final String identifier, final ItemAnimationData animation, final NativeItemStackData nativeStack, final boolean retainsAirUse) {
        return withBedrockItemData(javaData, identifier, animation, nativeStack, retainsAirUse, false);
    }

    static CompoundTag withBedrockItemData(final CompoundTag javaData, final String identifier, final ItemAnimationData animation, final NativeItemStackData nativeStack, final boolean retainsAirUse, final boolean releaseOnStop) {
        // Works on a copy, so the compound passed in is not modified; a null input starts from a
        // new compound. Both boolean keys are always written, so a false overwrites an earlier
        // true.
        final CompoundTag data = javaData == null ? new CompoundTag() : javaData.copy();
        data.putString(BEDROCK_IDENTIFIER_TAG, identifier);
        data.putBoolean(BEDROCK_AIR_USE_TAG, retainsAirUse);
        data.putBoolean(BEDROCK_USE_RELEASE_TAG, releaseOnStop);
        data.put(BEDROCK_STACK_TAG, nativeStack.toTag());
        if (animation.useDurationTicks() != null) {
            data.putInt(BEDROCK_USE_DURATION_TAG, animation.useDurationTicks());
        } else {
            data.remove(BEDROCK_USE_DURATION_TAG);
        }
        final CompoundTag renderData = animation.renderTag();
        if (!renderData.isEmpty()) {
            data.put(BEDROCK_ANIMATION_TAG, renderData);
        } else {
            data.remove(BEDROCK_ANIMATION_TAG);
        }
        return data;
    }

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private ItemDataRewriter() {
    }
}
