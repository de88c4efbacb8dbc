/*
 * Checks how the Bedrock protocol turns Bedrock inventory, boss-event, trade and
 * container-registry packets into Java packets and custom payloads, and turns Java custom payloads
 * back into Bedrock packets. The constructor attaches the protocol in the play state, gives the
 * entity tracker a client player, loads Java ids for bone, bone meal and the fallback item, and
 * sends an item registry for the two Bedrock items, so every test can convert them. nativeUi sets
 * up what the native container and HUD payloads depend on, then empties the clientbound queue so
 * that each test sees only its own output.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerItems;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.model.container.NativeRecipeCrafting;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackRequestActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeInventoryPacketsTest extends ProtocolConnectionTest {

    /**
     * Bedrock runtime ids that the registry sent by the constructor gives to bone and bone meal;
     * the tests build every Bedrock item from these.
     */
    private static final int BONE = 10;
    private static final int BONE_MEAL = 11;

    NativeInventoryPacketsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        this.user.get(EntityTracker.class).setClientPlayer(new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID()));
        // Loaded before the item registry packet below, so the Java ids are already known when
        // that registry is handled.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:bone", 1, "minecraft:bone_meal", 2, ItemRewriter.JAVA_FALLBACK_ITEM, 950));
        this.clientbound(ClientboundBedrockPackets.ITEM_REGISTRY, b -> ItemRewriter.ITEM_ENTRIES.write(b, new ItemEntry[]{
                new ItemEntry("minecraft:bone", BONE, false, ItemVersion.Legacy, null), new ItemEntry("minecraft:bone_meal", BONE_MEAL, false, ItemVersion.Legacy, null)}));
    }

    @Test
    void logicalChestItemsComeBeforeTheJavaContents() {
        // With the inventory server authoritative, a NUL-separated channel list registers the
        // logical items channel next to a versioned inputs channel.
        this.user.get(GameSessionStorage.class).setInventoryServerAuthoritative(true);
        this.nativeUi("viabedrock:native_container_inputs_v4\0" + NativeContainerItems.CHANNEL);
        this.clientbound(ClientboundBedrockPackets.CONTAINER_OPEN, b -> {
            b.writeByte(2).writeByte(0); // Container id, plain container
            BedrockTypes.BLOCK_POSITION.write(b, new BlockPosition(0, 0, 0));
            BedrockTypes.VAR_LONG.write(b, 9L); // An entity's container
        });
        // Ten Bedrock slots, only the last holding four bones, so the content packet has a real
        // item to convert.
        final BedrockItem[] items = new BedrockItem[10];
        Arrays.setAll(items, slot -> slot == 9 ? new BedrockItem(BONE, (short) 0, 4) : BedrockItem.empty());
        // Contents for container id 2, the one just opened; the full container name and the
        // trailing empty item complete the packet.
        this.clientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2);
            BedrockTypes.array(this.user.get(ItemRewriter.class).itemType(), BedrockItem[]::new).write(b, items);
            BedrockTypes.FULL_CONTAINER_NAME.write(b, new FullContainerName(ContainerEnumName.LevelEntityContainer, null));
            this.user.get(ItemRewriter.class).itemType().write(b, BedrockItem.empty());
        });

        final List<String> sent = new ArrayList<>();
        // Drains every queued Java packet, recording custom payloads by their channel (the first
        // string of their data) and other packets by type name, so that their order can be
        // compared.
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            sent.add(packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD ? Types.STRING.read(Unpooled.wrappedBuffer(packet.data())) : packet.type().getName());
        }
        // The logical items payload must be present and must come before CONTAINER_SET_CONTENT; if
        // it does not, the whole sequence is printed.
        final int logical = sent.indexOf(NativeContainerItems.CHANNEL);
        assertTrue(logical >= 0 && logical < sent.indexOf("CONTAINER_SET_CONTENT"), sent.toString());
    }

    @Test
    void firstBossEventStartsTheNativeRoot() {
        // Only the HUD channel is registered, so the boss events are the only source of HUD
        // payloads.
        this.nativeUi(NativeHudInputs.CHANNEL);
        // Two events for boss id 14: the first has progress 1 and is sent as an add, the second
        // has progress 0.5 and is sent as a progress update; both must give a ROOT HUD payload,
        // and only the first sets restart.
        for (int event = 0; event < 2; event++) {
            final float progress = 1F - event * 0.5F;
            this.clientbound(ClientboundBedrockPackets.BOSS_EVENT, b -> {
                BedrockTypes.VAR_LONG.write(b, 14L);
                b.writeByte(progress == 1F ? 0 : 4); // Add, then progress
                BedrockTypes.STRING.write(b, "Wither");
                BedrockTypes.STRING.write(b, "Wither");
                b.writeFloatLE(progress);
                b.writeByte(5).writeByte(0); // Colour, overlay
            });
            final NativeHudInputs root = NativeHudInputs.TYPE.read(this.payload(NativeHudInputs.CHANNEL));
            assertEquals(NativeHudInputs.Kind.ROOT, root.kind());
            assertEquals(event == 0, root.restart());
        }
    }

    @Test
    void craftAllSendsTheAutoCraftRequest() {
        final CraftingDataTracker recipes = this.user.get(CraftingDataTracker.class);
        // A single shapeless recipe in which one bone makes three bone meal on the crafting table;
        // its network id 7 is the id the request has to carry.
        recipes.setRecipes(List.of(new CraftingDataTracker.RecipeData(new ShapelessRecipe("bone_meal", List.of(new ItemDescriptor.ItemNameDescriptor("minecraft:bone", 0, 1)),
                List.of(new BedrockItem(BONE_MEAL, (short) 0, 3)), "crafting_table", 0), 7)));
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // Two bones with net id 3 in player slot 9, so the plan has enough for two crafts.
        final BedrockItem bones = new BedrockItem(BONE, (short) 0, 2);
        bones.setNetId(3);
        inventory.getInventoryContainer().setItem(9, bones);
        // As the native player inventory's craft-all plans it: every craft the bones allow.
        final CraftingDataTracker.RecipeData data = recipes.outputCandidates(new BedrockItem(BONE_MEAL, (short) 0, 1), List.of("crafting_table")).getFirst();
        // The plan draws on the player's crafting sources and the recipe's results, and the last
        // argument maps each ingredient index and source to the descriptor that gets sent.
        final NativeRecipeCrafting.Plan plan = NativeRecipeCrafting.plan(data.networkId(), recipes.playerRecipeCandidate(data).recipe(), inventory.playerCraftingSources(false),
                inventory.getInventoryContainer(), inventory, data.recipe().getResults(), this.user.get(ItemRewriter.class), (index, source) -> recipes.craftDescriptor(data, index, source));
        // One request with id -3, the same id passed to plan.actions, so the actions and the
        // request agree.
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{new ItemStackRequestInfo(-3, plan.actions(-3), List.of(), TextProcessingEventOrigin.unknown)});

        // Read-back order: request count 1, request id -3, then the action count. The action type
        // is read as a var int and then as a byte, and both must be CraftRecipeAuto, followed by
        // recipe 7 and 2 crafts.
        final ByteBuf request = this.nextServerbound(ServerboundBedrockPackets.ITEM_STACK_REQUEST);
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(-3, BedrockTypes.VAR_INT.read(request));
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request); // Actions
        assertEquals(ItemStackRequestActionType.CraftRecipeAuto.getValue(), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(ItemStackRequestActionType.CraftRecipeAuto.getValue(), request.readUnsignedByte());
        assertEquals(7, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(2, request.readUnsignedByte()); // Crafts
        // One ingredient follows: a deferred descriptor (its type again read as a var int and then
        // as a byte) naming minecraft:bone with 0 and count 1 from the recipe. A CraftResults
        // action comes after it.
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(ItemDescriptor.Type.DEFERRED.getValue(), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(ItemDescriptor.Type.DEFERRED.getValue(), request.readUnsignedByte());
        assertEquals("minecraft:bone", BedrockTypes.STRING.read(request));
        assertEquals(0, BedrockTypes.VAR_INT.read(request));
        assertEquals(1, request.readUnsignedShortLE());
        assertEquals(ItemStackRequestActionType.CraftResults.getValue(), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
    }

    @Test
    void furnacePreferenceReachesTheServer() {
        // Java sends FurnaceOptions(2, 1, true, 2) on the furnace channel, and
        // SET_PLAYER_FURNACE_OPTIONS must carry the same values in order: the first as a byte, the
        // boolean as a boolean, the other two as var ints.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeFurnaceOptions.CHANNEL);
            NativeFurnaceOptions.TYPE.write(b, new FurnaceOptions(2, 1, true, 2));
        });

        final ByteBuf options = this.nextServerbound(ServerboundBedrockPackets.SET_PLAYER_FURNACE_OPTIONS);
        assertEquals(2, options.readUnsignedByte()); // Blast furnace
        assertEquals(1, BedrockTypes.VAR_INT.read(options));
        assertTrue(options.readBoolean());
        assertEquals(2, BedrockTypes.VAR_INT.read(options));
        // The Java client also gets recipe book settings; the four skipped bytes are the open and
        // filter flags of the two books listed before the blast furnace pair.
        final ByteBuf settings = this.next(ClientboundPackets26_3.RECIPE_BOOK_SETTINGS);
        settings.skipBytes(4);
        assertTrue(settings.readBoolean()); // The blast furnace book is open
        assertTrue(settings.readBoolean()); // and filters
    }

    @Test
    void registryCleanupUnregistersTheBundle() {
        // A bundle is registered under dynamic container 4, then a cleanup packet lists that name;
        // the tracker must drop it, and no Java packet may be sent.
        final FullContainerName name = new FullContainerName(ContainerEnumName.DynamicContainer, 4);
        this.user.get(InventoryTracker.class).addDynamicContainer(new BundleContainer(this.user, name, 2));
        this.clientbound(ClientboundBedrockPackets.CONTAINER_REGISTRY_CLEANUP, b ->
                BedrockTypes.array(BedrockTypes.FULL_CONTAINER_NAME, FullContainerName[]::new).write(b, new FullContainerName[]{name}));

        assertNull(this.user.get(InventoryTracker.class).getDynamicContainer(name));
        assertNull(this.user.pollClientbound());
    }

    @Test
    void tradeOffersCarryTierAndExperience() {
        // The same bone tag serves as the cost and, copied, as the result, so both are four bones;
        // trader exp 5, demand 2 and multiplier 0.25 must appear in the Java offer.
        final CompoundTag bone = new CompoundTag();
        bone.putString("Name", "minecraft:bone");
        bone.putByte("Count", (byte) 4);
        final CompoundTag recipe = new CompoundTag();
        recipe.put("buyA", bone);
        recipe.put("sell", bone.copy());
        recipe.putInt("maxUses", 12);
        recipe.putInt("traderExp", 5);
        recipe.putInt("demand", 2);
        recipe.putFloat("priceMultiplierA", 0.25F);
        final CompoundTag data = new CompoundTag();
        data.put("Recipes", new ListTag<>(List.of(recipe)));
        this.clientbound(ClientboundBedrockPackets.UPDATE_TRADE, b -> {
            b.writeByte(3).writeByte(15); // Container id, trade
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2); // Trade tier
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 9L);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 5L);
            BedrockTypes.STRING.write(b, "Villager");
            b.writeBoolean(true).writeBoolean(true);
            BedrockTypes.COMPOUND_TAG.write(b, data);
        });

        // Walks the Java offer: the window id, an offer count of 1, then the three var ints of the
        // cost, skipped before the result item is read.
        final ByteBuf offers = this.next(ClientboundPackets26_3.MERCHANT_OFFERS);
        Types.VAR_INT.readPrimitive(offers); // Window
        assertEquals(1, Types.VAR_INT.readPrimitive(offers));
        for (int i = 0; i < 3; i++) Types.VAR_INT.readPrimitive(offers); // Cost: item, count, components
        final Item result = VersionedTypes.V26_3.item.read(offers);
        assertEquals(4, result.amount());
        assertFalse(offers.readBoolean()); // No second cost
        assertFalse(offers.readBoolean()); // In stock
        offers.skipBytes(8); // Uses
        assertEquals(5, offers.readInt()); // Experience
        assertEquals(-2, offers.readInt()); // Special price: 4 + floor(4 * 2 * 0.25) - 2 keeps the cost at 4
        assertEquals(0.25F, offers.readFloat());
        // The demand of 2 reaches the Java offer unchanged.
        assertEquals(2, offers.readInt());
        assertEquals(3, Types.VAR_INT.readPrimitive(offers)); // Villager level of tier 2
        // The villager experience field is not checked.
        Types.VAR_INT.readPrimitive(offers);
        assertTrue(offers.readBoolean()); // Shows its progress
    }

    @Test
    void activationIsAnsweredWithTheContainerStatus() {
        // The same open-and-fill steps as the logical items test, but with 27 slots and the status
        // channel registered.
        this.user.get(GameSessionStorage.class).setInventoryServerAuthoritative(true);
        this.nativeUi("viabedrock:native_container_inputs_v4\0" + NativeContainerStatus.CHANNEL);
        this.clientbound(ClientboundBedrockPackets.CONTAINER_OPEN, b -> {
            b.writeByte(2).writeByte(0);
            BedrockTypes.BLOCK_POSITION.write(b, new BlockPosition(0, 0, 0));
            BedrockTypes.VAR_LONG.write(b, 9L);
        });
        this.clientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2);
            final BedrockItem[] items = new BedrockItem[27];
            Arrays.setAll(items, slot -> slot == 0 ? new BedrockItem(BONE, (short) 0, 4) : BedrockItem.empty()); // An item with no user data
            BedrockTypes.array(this.user.get(ItemRewriter.class).itemType(), BedrockItem[]::new).write(b, items);
            BedrockTypes.FULL_CONTAINER_NAME.write(b, new FullContainerName(ContainerEnumName.LevelEntityContainer, null));
            this.user.get(ItemRewriter.class).itemType().write(b, BedrockItem.empty());
        });
        // The workstation payload supplies the menu id and sequence; the client answers with an
        // ACTIVATE action carrying both, and the status payload sent back must repeat that pair
        // with true.
        final NativeContainerMessage message = NativeContainerMessage.WORKSTATIONS_TYPE.read(this.payload(NativeContainerMessage.WORKSTATIONS_CHANNEL));
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeContainerMessage.CURRENT_CHANNEL);
            NativeContainerAction.TYPE.write(b, new NativeContainerAction(message.menuId(), message.sequence(), 0, NativeContainerAction.Mode.ACTIVATE, -1));
        });

        assertEquals(new NativeContainerStatus(message.menuId(), message.sequence(), true), NativeContainerStatus.TYPE.read(this.payload(NativeContainerStatus.CHANNEL)));
    }

    /**
     * A pack with a chest screen loaded on the Java client, its UI context confirmed, and the
     * client's channels registered.
     */
    private void nativeUi(final String channels) {
        // The UI defs list one file whose chest screen has a 1x1 container_items grid holding a
        // slot button mapped to container_auto_place_one.
        final InMemoryContent content = new InMemoryContent();
        content.putString("ui/_ui_defs.json", "{\"ui_defs\":[\"ui/chest_screen.json\"]}");
        content.putString("ui/chest_screen.json", """
                {"namespace": "chest",
                 "small_chest_screen": {"type": "panel", "controls": [{"grid": {"type": "grid", "collection_name": "container_items",
                   "grid_dimensions": [1, 1], "controls": [{"slot@chest.slot": {"grid_position": [0, 0]}}]}}]},
                 "slot": {"type": "button", "button_mappings": [{"to_button_id": "button.container_auto_place_one", "mapping_type": "pressed"}]}}""");
        // The storage is attached to the user first, and only then are its token set and the pack
        // marked loaded on the Java client.
        final ResourcePackStorage packs = new ResourcePackStorage(List.of(new ResourcePack(content)));
        this.user.put(packs);
        final String token = NativeUiContext.token("test");
        packs.setUiContextToken(token);
        packs.setLoadedOnJavaClient();
        // minecraft:register takes raw UTF-8 bytes with no length prefix, so callers pass several
        // channels in one string, separated by NUL.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            b.writeBytes(channels.getBytes(StandardCharsets.UTF_8));
        });
        // The confirmation sends back the token generated above along with 3, and the clientbound
        // queue is then emptied of everything this setup produced.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeUiContext.CHANNEL);
            NativeUiContext.Confirmation.TYPE.write(b, new NativeUiContext.Confirmation(3, token));
        });
        while (this.user.pollClientbound() != null) ;
    }

}
