/*
 * Builds this connection's item state from the server's item registry entries. That state is the
 * registry, food properties, each identifier's component compound, the shield's numeric id, and a
 * creative catalog that starts empty until the server sends its content. ITEM_ENTRIES codes the
 * registry packet itself, and ItemStackType reads and writes network item stacks against the
 * registry. javaItem turns a decoded item into a Java structured item, using the name, description
 * and hover-text helpers, the Java mappings and ItemDataRewriter. The inner Saved and Recipes
 * adapters expose the registry and the connection's BlockStateRewriter to saved-item reading and
 * recipe resolution, looking up the block rewriter on every call.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;

import net.draberia.viabedrock.api.chunk.blockstate.BlockItemDescriptor;
import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.NativeItemStackData;
import net.draberia.viabedrock.api.model.container.NativeRecipeDescriptor;
import net.draberia.viabedrock.api.model.container.NativeStoragePolicy;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.CreativeInventoryModel;
import net.draberia.viabedrock.protocol.model.ItemAirUseProperties;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;
import net.draberia.viabedrock.protocol.model.ItemCookingProperties;
import net.draberia.viabedrock.protocol.model.ItemDescriptionContext;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemFoodProperties;
import net.draberia.viabedrock.protocol.model.ItemNameContext;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.ItemStackHeader;
import net.draberia.viabedrock.protocol.model.ItemStackingProperties;
import net.draberia.viabedrock.protocol.model.LegacyItemStackingProperties;
import net.draberia.viabedrock.protocol.model.NativeEquipmentHoverText;
import net.draberia.viabedrock.protocol.model.NativeItemDefinitions;
import net.draberia.viabedrock.protocol.model.PlayerRecipeContext;
import net.draberia.viabedrock.protocol.model.PlayerRecipeModel;
import net.draberia.viabedrock.protocol.model.SavedItemStack;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The items of one connection: the server's item registry and creative catalog, the network item
 * codec, and the Java items, names and descriptions made from items.
 */
public final class ItemRewriter extends StoredObject {

    /**
     * The Java item that carries items without a Java item of the same identifier.
     */
    public static final String JAVA_FALLBACK_ITEM = "minecraft:paper";

    /**
     * The ItemRegistry packet body: per entry its name, little-endian id, component flag, version
     * and component data.
     */
    public static final Type<ItemEntry[]> ITEM_ENTRIES = new Type<>(ItemEntry[].class) {
        @Override
        public ItemEntry[] read(final ByteBuf buffer) {
            // Fields are read in the order name, id, component flag, version, component data, the
            // same order write uses.
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            // Every entry takes at least one byte, so a count larger than the remaining bytes
            // cannot be real. Rejecting it before allocation keeps a corrupt count from creating a
            // huge array.
            if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Bad item entry count " + count);
            final ItemEntry[] entries = new ItemEntry[count];
            for (int i = 0; i < count; i++) {
                entries[i] = new ItemEntry(BedrockTypes.STRING.read(buffer), buffer.readShortLE(), buffer.readBoolean(),
                        ItemVersion.getByValue(BedrockTypes.VAR_INT.read(buffer)), BedrockTypes.COMPOUND_TAG.read(buffer));
            }
            return entries;
        }

        @Override
        public void write(final ByteBuf buffer, final ItemEntry[] value) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, value.length);
            for (final ItemEntry entry : value) {
                BedrockTypes.STRING.write(buffer, entry.identifier());
                buffer.writeShortLE(entry.id());
                buffer.writeBoolean(entry.componentBased());
                BedrockTypes.VAR_INT.write(buffer, entry.version().getValue());
                // A null component compound goes out as an empty compound, so reading this output
                // back gives an empty tag rather than null.
                BedrockTypes.COMPOUND_TAG.write(buffer, entry.componentData() != null ? entry.componentData() : new CompoundTag());
            }
        }
    };

    private final ItemRegistry registry;
    private final Map<String, ItemFoodProperties> food;
    /**
     * Keyed by identifier. It holds an entry's inner "components" compound when there is one,
     * otherwise its whole component data. Identifiers without component data are absent, so
     * animation and nativeStoragePolicy get null for them.
     */
    private final Map<String, CompoundTag> components = new HashMap<>();
    /**
     * Null when the registry has no minecraft:shield entry; then no stack reads or writes a
     * blocking tick.
     */
    private final Integer shieldId;
    private final NativeRecipeDescriptor.Registry recipes = new Recipes();
    private final SavedItemStack.Context saved = new Saved();
    private final Type<BedrockItem> itemType = new ItemStackType();
    /**
     * Replaced as a whole by updateCreativeCatalog, never changed in place; it starts with no
     * groups and no entries.
     */
    private CreativeCatalog creativeCatalog;

    /**
     * The tag index follows the base game version of the connection's packs.
     */
    public ItemRewriter(final UserConnection user, final ItemEntry[] entries) {
        super(user);
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        // Without ResourcePackStorage on the connection, the registry is built with
        // BaseGameVersion.INVALID.
        this.registry = new ItemRegistry(entries, packs != null ? packs.getBaseGameVersion() : BaseGameVersion.INVALID);
        this.food = this.registry.foodProperties();
        for (final ItemEntry entry : entries) {
            if (entry.componentData() != null) {
                // The inner "components" compound is preferred; only when it is missing or not a
                // compound is the whole component data kept.
                this.components.put(entry.identifier(), entry.componentData().get("components") instanceof final CompoundTag value ? value : entry.componentData());
            }
        }
        this.shieldId = this.registry.ids().get("minecraft:shield");
        this.creativeCatalog = new CreativeCatalog(this.registry, List.of(), List.of());
    }

    public ItemRegistry getItemRegistry() {
        return this.registry;
    }

    public Type<BedrockItem> itemType() {
        return this.itemType;
    }

    public CreativeCatalog creativeCatalog() {
        return this.creativeCatalog;
    }

    /**
     * Replaces the catalog with the server's creative content.
     */
    public void updateCreativeCatalog(final List<CreativeCatalog.Group> groups, final List<CreativeCatalog.Entry> entries) {
        this.creativeCatalog = new CreativeCatalog(this.registry, groups, entries);
    }

    /**
     * An entry joins its group's header when its item has the creative category of the group icon.
     */
    public CreativeInventoryModel creativeInventoryModel(final ToIntBiFunction<CreativeInventoryModel.View, BedrockItem> availability) {
        return new CreativeInventoryModel(this.creativeCatalog, availability,
                (item, icon) -> this.registry.creativeCategory(item.identifier()) == this.registry.creativeCategory(icon.identifier()));
    }

    public PlayerRecipeModel playerRecipeModel(final PlayerRecipeContext context, final boolean filtering, final boolean includeCursor, final byte[] query) {
        // The crafting tracker is read from the connection at call time, not cached in this
        // object.
        return new PlayerRecipeModel(this, this.user().get(CraftingDataTracker.class), context, filtering, includeCursor, query);
    }

    /**
     * An empty or unresolvable item, or one with no Java item to carry it, gives the empty Java
     * item. The Java item keeps the item's identifier, stack, animation and hover text in its
     * custom data.
     */
    public Item javaItem(final BedrockItem item) {
        if (this.registry.isEmpty(item)) return StructuredItem.empty();
        final String identifier = this.registry.identifier(item);
        final Map<String, Integer> javaItems = BedrockProtocol.MAPPINGS.getJavaItems();
        // Lookup order is the identifier's own Java id, then the id of JAVA_FALLBACK_ITEM. An
        // identifier with no Java counterpart therefore becomes paper that still carries its real
        // identifier in custom data.
        final Integer javaId = javaItems.containsKey(identifier) ? javaItems.get(identifier) : javaItems.get(JAVA_FALLBACK_ITEM);
        // Only when the mappings lack both the identifier and the fallback item does the result
        // come out empty.
        if (javaId == null) return StructuredItem.empty();

        final StructuredItem javaItem = new StructuredItem(javaId, item.amount());
        final StructuredDataContainer data = javaItem.dataContainer();
        final CompoundTag tag = item.tag();
        final String customName = this.registry.customName(identifier, tag);
        // A custom name from user data takes precedence; only without one is the translated
        // primary name set as ITEM_NAME.
        if (customName != null) data.set(StructuredDataKey.CUSTOM_NAME, TextUtil.stringToNbt(customName));
        else data.set(StructuredDataKey.ITEM_NAME, TextUtil.stringToNbt(this.itemPrimaryName(item)));
        data.set(StructuredDataKey.MAX_STACK_SIZE, this.maxStackSize(item));
        // Maximum damage is set only for legacy stacking properties with a positive maximum
        // damage; other items get no durability.
        if (this.registry.stackingProperties(item) instanceof final LegacyItemStackingProperties legacy && legacy.maximumDamage() > 0) {
            data.set(StructuredDataKey.MAX_DAMAGE, legacy.maximumDamage());
        }
        // The animation is resolved once and used both for the consumable's use duration and for
        // the custom data below.
        final ItemAnimationData animation = this.animation(identifier);
        final ItemFoodProperties food = this.food.getOrDefault(identifier, ItemFoodProperties.NONE);
        if (food.food()) {
            data.set(StructuredDataKey.FOOD1_21_2, food.javaComponent());
            data.set(StructuredDataKey.CONSUMABLE1_21_2, food.javaConsumable(animation.useDurationTicks()));
        }
        // The override from user data is applied before handleItem, so handleItem works on a data
        // container that already holds it.
        if (tag != null) ItemDataRewriter.applyJavaOverride(tag, data, BedrockProtocol.MAPPINGS.getJavaRegistries());
        ItemDataRewriter.handleItem(this.user(), identifier, item, tag, javaItem);

        final ItemAirUseProperties airUse = this.registry.airUseProperties(item);
        // The custom data starts from a null base and records the identifier, the stack's user
        // data, the animation and the two air-use flags.
        final CompoundTag custom = ItemDataRewriter.withBedrockItemData(null, identifier, animation, new NativeItemStackData(tag), airUse.retainsAirUse(), airUse.releaseOnStop());
        final String hover = this.itemHoverText(item);
        // Hover text is stored only when itemHoverText returns one. It returns none for an item
        // with non-empty user data and no equipment text.
        if (hover != null) custom.putString(NativeItemHoverText.RETAINED_TEXT_TAG, hover);
        data.set(StructuredDataKey.CUSTOM_DATA, custom);
        return javaItem;
    }

    /**
     * The Java item of a saved item compound (Name or id, Count, Damage, tag, Block).
     */
    public Item javaItemStack(final CompoundTag saved) {
        return this.javaItem(this.savedItem(saved));
    }

    public BedrockItem savedItem(final CompoundTag saved) {
        // Names and blocks in the saved compound are resolved through the Saved adapter.
        return SavedItemStack.read(saved, this.saved, SavedItemStack.Target.ITEM_STACK);
    }

    public String itemPrimaryName(final BedrockItem item) {
        // With no loaded texts a translation key stands for itself, so the name falls back to raw
        // keys.
        final TextDefinitions texts = this.texts();
        return this.registry.primaryName(item, new ItemNameContext(this.translate()),
                (key, arguments) -> texts != null ? texts.translate(key, arguments.toArray()) : key);
    }

    public String itemSecondaryDescription(final BedrockItem item) {
        final EntityTracker entities = this.user().get(EntityTracker.class);
        final ClientPlayerEntity player = entities != null ? entities.getClientPlayer() : null;
        final GameSessionStorage session = this.user().get(GameSessionStorage.class);
        // Creative mode is assumed only when both the client player and the session storage exist;
        // otherwise the description is built as for non-creative play.
        final boolean creative = player != null && session != null && GameTypeRewriter.isCreativeMode(player.gameType(), session.getLevelGameType());
        final TextDefinitions texts = this.texts();
        final ResourcePackStorage packs = this.user().get(ResourcePackStorage.class);
        // Without texts, integer formatting gives the key, a space and the value; for example, key
        // "x" with value 5 gives "x 5".
        return this.registry.secondaryDescription(item, creative, new ItemDescriptionContext(
                this.translate(),
                () -> packs != null ? packs.getBaseGameVersion() : BaseGameVersion.INVALID,
                BedrockItem::data,
                this::savedItem,
                this::itemPrimaryName,
                (key, value) -> texts != null ? texts.formatInteger(key, value) : key + " " + value
        ));
    }

    /**
     * Armor, tool and custom-name hover text, and the item's own name for an item without user
     * data; null when the item's data cannot be shown that way.
     */
    public String itemHoverText(final BedrockItem item) {
        final String hover = NativeEquipmentHoverText.describe(this.registry.isEmpty(item), this.registry.identifier(item), item.tag(), this.translate());
        // Precedence is equipment text first, then null for an item with non-empty user data, then
        // the primary name between §f and §r. An empty tag counts as no user data, so such an item
        // gets the wrapped name.
        return hover != null || item.tag() != null && !item.tag().isEmpty() ? hover : "\u00A7f" + this.itemPrimaryName(item) + "\u00A7r";
    }

    public ItemCookingProperties cookingProperties(final BedrockItem item) {
        return this.registry.cookingProperties(item);
    }

    /**
     * 64 for an item without a definition.
     */
    public int maxStackSize(final BedrockItem item) {
        final ItemStackingProperties stacking = this.registry.stackingProperties(item);
        return stacking != null ? stacking.maxStackSize() : 64;
    }

    /**
     * Two non-empty stacks of the same item, data and user data merge when the item stacks above
     * one.
     */
    public boolean canMerge(final BedrockItem first, final BedrockItem second) {
        // The first stack's emptiness is checked inside matchesStackQuery and the second's here.
        // The counts are never compared.
        return this.matchesStackQuery(first, second) && !this.registry.isEmpty(second) && this.maxStackSize(first) > 1;
    }

    /**
     * Whether a stack is of the same item, data and user data as another, whatever the counts.
     */
    public boolean matchesStackQuery(final BedrockItem item, final BedrockItem query) {
        return !this.registry.isEmpty(item) && this.registry.sameItem(item, query) && !item.isDifferent(query);
    }

    /**
     * The storage policy of a storage item, bound with its item's Molang version.
     */
    public NativeStoragePolicy nativeStoragePolicy(final BedrockItem item) {
        final CompoundTag components = this.components.get(this.registry.identifier(item));
        // The Molang version is passed only when the component compound holds a numeric
        // molangVersion; a missing compound or a non-numeric value gives null.
        final Integer molangVersion = components != null && components.get("molangVersion") instanceof final NumberTag version ? version.asInt() : null;
        return this.registry.storagePolicy(item, this.recipes, molangVersion);
    }

    public ItemRecipeDescriptor recipeDescriptor(final BedrockItem item) {
        return this.registry.recipeDescriptor(item, this.blockDescriptor(item));
    }

    public ItemRecipeKey recipeKey(final BedrockItem item) {
        return this.registry.recipeKey(item, this.blockDescriptor(item));
    }

    private BlockItemDescriptor blockDescriptor(final BedrockItem item) {
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        // A block runtime id of 0 means the item carries no block, so no descriptor is looked up.
        return blocks != null && item.blockRuntimeId() != 0 ? blocks.descriptor(item.blockRuntimeId()) : null;
    }

    private ItemStackHeader.Block associatedBlock(final NativeItemDefinitions.Definition<?> definition, final short auxiliary) {
        final BlockStateRewriter blocks = this.user().get(BlockStateRewriter.class);
        final String block = this.registry.associatedBlock(definition);
        // Null when the definition has no associated block or when no BlockStateRewriter is
        // stored.
        return blocks != null && block != null ? blocks.itemBlock(block, auxiliary) : null;
    }

    private ItemAnimationData animation(final String identifier) {
        final CompoundTag components = this.components.get(identifier);
        final NativeItemDefinitions.Definition<?> definition = this.registry.definition(identifier);
        // The result is EMPTY only when the identifier has neither components nor a definition. If
        // only the definition exists, an empty compound stands in for the components so the
        // definition's tags still reach fromComponents.
        return components == null && definition == null ? ItemAnimationData.EMPTY
                : ItemAnimationData.fromComponents(components != null ? components : new CompoundTag(), this.registry.tags(definition));
    }

    private TextDefinitions texts() {
        final ResourcePackStorage packs = this.user().get(ResourcePackStorage.class);
        return packs != null ? packs.getTexts() : null;
    }

    private Function<String, String> translate() {
        final TextDefinitions texts = this.texts();
        // The identity function keeps keys unchanged when no pack texts are loaded.
        return texts != null ? texts.lookup() : Function.identity();
    }

    /**
     * Lets SavedItemStack resolve names and blocks against this connection's registry and block
     * states.
     */
    private final class Saved implements SavedItemStack.Context {
        @Override
        public ItemRegistry registry() {
            return ItemRewriter.this.registry;
        }

        @Override
        public ItemStackHeader.Block associatedBlock(final NativeItemDefinitions.Definition<?> item, final short auxiliary) {
            return ItemRewriter.this.associatedBlock(item, auxiliary);
        }

        @Override
        public ItemStackHeader.Block serializedBlock(final CompoundTag block) {
            final BlockStateRewriter blocks = ItemRewriter.this.user().get(BlockStateRewriter.class);
            // Null when no BlockStateRewriter is stored on the connection.
            return blocks != null ? blocks.serializedBlock(block) : null;
        }

        @Override
        public String blockIdentifier(final ItemStackHeader.Block block) {
            return ItemRewriter.this.user().get(BlockStateRewriter.class).state(block.runtimeId()).namespacedIdentifier();
        }

        /**
         * A legacy name that stands for several items, such as "minecraft:wool".
         */
        @Override
        public boolean isBlockGroup(final String name) {
            return ItemRewriter.this.registry.hasComplexAlias(name);
        }
    }

    /**
     * Answers recipe-ingredient lookups from the registry and, for block-backed items, from the
     * connection's BlockStateRewriter.
     */
    private final class Recipes implements NativeRecipeDescriptor.Registry {
        @Override
        public boolean hasComplexAlias(final String name) {
            return ItemRewriter.this.registry.hasComplexAlias(name);
        }

        @Override
        public List<String> tags(final NativeItemDefinitions.Definition<?> definition) {
            return ItemRewriter.this.registry.tags(definition);
        }

        @Override
        public Set<NativeItemDefinitions.Definition<?>> tagMembers(final String name) {
            return ItemRewriter.this.registry.tagMembers(name);
        }

        @Override
        public NativeRecipeDescriptor.Lookup lookupItem(final String name, final short auxiliary) {
            final NativeItemDefinitions.Lookup<?> lookup = ItemRewriter.this.registry.lookup(name, auxiliary);
            // Re-wraps the registry lookup so recipe code sees only the definition and the
            // resolved auxiliary value.
            return new NativeRecipeDescriptor.Lookup(lookup.definition(), lookup.auxiliary());
        }

        @Override
        public NativeItemDefinitions.Definition<?> fallbackBlockItem(final String name) {
            final BlockStateRewriter blocks = ItemRewriter.this.user().get(BlockStateRewriter.class);
            // A name yields its direct definition only when the block rewriter can make an item
            // block of it at auxiliary value 0.
            return blocks != null && blocks.itemBlock(name, (short) 0) != null ? ItemRewriter.this.registry.directDefinition(name) : null;
        }

        @Override
        public boolean hasAssociatedBlock(final NativeItemDefinitions.Definition<?> item) {
            return ItemRewriter.this.registry.associatedBlock(item) != null;
        }

        @Override
        public Object blockState(final NativeItemDefinitions.Definition<?> item, final short auxiliary) {
            final ItemStackHeader.Block block = ItemRewriter.this.associatedBlock(item, auxiliary);
            // Returns the boxed runtime id, or null when no block is associated.
            return block != null ? block.runtimeId() : null;
        }

        @Override
        public NativeItemDefinitions.Definition<?> aliasRepresentative(final String name) {
            final List<String> members = ItemRewriter.this.registry.complexAliasMembers(name);
            // The first alias member stands for the whole alias; an alias with no members gives
            // null.
            return members.isEmpty() ? null : this.aliasMember(members.getFirst());
        }

        @Override
        public List<String> aliasMembers(final String name) {
            return ItemRewriter.this.registry.complexAliasMembers(name);
        }

        @Override
        public NativeItemDefinitions.Definition<?> aliasMember(final String name) {
            return ItemRewriter.this.registry.directDefinition(name);
        }
    }

    /**
     * The network item stack, air included: little-endian id (0 for air) and count, unsigned
     * auxiliary value, optional net id, unsigned block runtime id, then a length-prefixed block
     * holding the user data (marker -1, version 1, little-endian NBT; marker 0 for none), the
     * can-place-on and can-destroy lists and, for a shield, its blocking tick.
     */
    private final class ItemStackType extends Type<BedrockItem> {

        private ItemStackType() {
            super(BedrockItem.class);
        }

        @Override
        public BedrockItem read(final ByteBuf buffer) {
            // The id is read as a signed little-endian short and the count as an unsigned one.
            final int id = buffer.readShortLE();
            final int amount = buffer.readUnsignedShortLE();
            final int auxiliary = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final Integer netId = buffer.readBoolean() ? BedrockTypes.VAR_INT.read(buffer) : null;
            final int runtimeId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            // The whole length-prefixed block is copied out and parsed separately. The outer
            // buffer is therefore past this stack even for air, which returns only after the block
            // has been fully consumed.
            final ByteBuf extra = Unpooled.wrappedBuffer(BedrockTypes.BYTE_ARRAY.read(buffer));
            final short marker = extra.readShortLE();
            CompoundTag tag = null;
            // A marker of -1 must be followed by version byte 1 and then the NBT root. A marker of
            // 0 means no user data, and any other marker is rejected.
            if (marker == -1) {
                if (extra.readUnsignedByte() != 1) throw new IllegalArgumentException("Unknown item user data version");
                tag = LittleEndianNbt.readRoot(extra);
            } else if (marker != 0) {
                throw new IllegalArgumentException("Unknown item user data marker " + marker);
            }
            final String[] canPlace = strings(extra);
            final String[] canBreak = strings(extra);
            // The shield's blocking tick is read and discarded, keyed on the raw id matching the
            // registry's shield id.
            if (this.shield(id)) extra.readLongLE();
            if (id == 0) return BedrockItem.empty();

            final BlockStateRewriter blocks = ItemRewriter.this.user().get(BlockStateRewriter.class);
            // The count is narrowed to a byte here and the full value restored by setAmount. For
            // example, 300 is passed as 44 and then set back to 300.
            final BedrockItem item = ItemRewriter.this.registry.createNetworkItem(id, (short) auxiliary, (byte) amount,
                    runtimeId != 0 && blocks != null ? blocks.runtimeBlock(runtimeId) : null, ItemRewriter.this::associatedBlock);
            item.setAmount(amount);
            item.setNetId(netId);
            // A runtime id of 0 leaves the block runtime id as createNetworkItem set it.
            if (runtimeId != 0) item.setBlockRuntimeId(runtimeId);
            item.setTag(tag);
            item.setCanPlace(canPlace);
            item.setCanBreak(canBreak);
            return item;
        }

        @Override
        public void write(final ByteBuf buffer, final BedrockItem item) {
            if (item.isEmpty()) {
                // Air: id, count, auxiliary value, net id flag and block runtime id 0, no user data or lists.
                buffer.writeZero(7);
                // The seven zero bytes above are two for the id, two for the count, and one each
                // for the auxiliary value, net-id flag and runtime id. These ten zero bytes are
                // the user-data marker 0 (two bytes) plus two empty string lists with four-byte
                // counts.
                BedrockTypes.BYTE_ARRAY.write(buffer, new byte[10]);
                return;
            }
            buffer.writeShortLE(item.identifier());
            buffer.writeShortLE(item.amount());
            // Masking writes the auxiliary value unsigned. For example, data -1 goes out as 65535,
            // which read narrows back to -1.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, item.data() & 0xFFFF);
            buffer.writeBoolean(item.netId() != null);
            if (item.netId() != null) BedrockTypes.VAR_INT.write(buffer, item.netId());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, item.blockRuntimeId());
            // User data and lists are written to a scratch buffer first because the block needs
            // its length prefix. The finally clause releases that buffer even if NBT writing
            // throws.
            final ByteBuf extra = Unpooled.buffer();
            try {
                if (item.tag() != null) {
                    extra.writeShortLE(-1).writeByte(1);
                    LittleEndianNbt.writeRoot(extra, item.tag());
                } else {
                    extra.writeShortLE(0);
                }
                writeStrings(extra, item.canPlace());
                writeStrings(extra, item.canBreak());
                // A shield always sends a blocking tick of 0.
                if (this.shield(item.identifier())) extra.writeLongLE(0L);
                final byte[] bytes = new byte[extra.readableBytes()];
                extra.readBytes(bytes);
                BedrockTypes.BYTE_ARRAY.write(buffer, bytes);
            } finally {
                extra.release();
            }
        }

        private boolean shield(final int id) {
            return ItemRewriter.this.shieldId != null && ItemRewriter.this.shieldId == id;
        }

        private static String[] strings(final ByteBuf buffer) {
            final int count = buffer.readIntLE();
            // Each string takes at least its two-byte length, so a count above half the remaining
            // bytes is rejected before allocation.
            if (count < 0 || count > buffer.readableBytes() / 2) throw new IllegalArgumentException("Bad item string count " + count);
            final String[] values = new String[count];
            for (int i = 0; i < count; i++) values[i] = LittleEndianNbt.readString(buffer);
            return values;
        }

        private static void writeStrings(final ByteBuf buffer, final String[] values) {
            buffer.writeIntLE(values.length);
            for (final String value : values) LittleEndianNbt.writeString(buffer, value);
        }
    }

    /**
     * The item lookups recipe ingredients resolve against.
     */
    public NativeRecipeDescriptor.Registry recipeRegistry() {
        return this.recipes;
    }

}
