/*
 * Drives a furnace opening end to end. A translator-side connection turns a tracked furnace and
 * one shapeless furnace recipe into a cooking message, and the client feeds those bytes to its
 * networking so the native furnace screen opens over a plain container screen. Both sides load the
 * same in-memory resource pack, and the translator confirms the context number the client
 * publishes, so the message points at a UI program the client holds. Each test clicks a laid-out
 * control and decodes the one packet that click sent. Each test then clears the screen and
 * disconnects, because Minecraft is a shared instance.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockNativeCookingTest {

    /**
     * JSON UI for the furnace screen: one vertical stack of rows, 162 wide, holding a three-slot
     * furnace row 18 high, a 9 by 3 inventory grid 54 high, a hotbar 18 high, a 9-slot recipe grid
     * 18 high and an 18 by 18 filter toggle. The test clicks rely on these heights: the recipe row
     * spans y 90 to 108 and the toggle row starts at y 108. Recipe cells map menu_select to
     * button.recipe_select, and the toggle maps it to button.filter.
     */
    private static final String FURNACE = """
        {"namespace": "furnace",
         "slot": {"type": "button", "size": [18, 18], "anchor_from": "top_left", "anchor_to": "top_left",
                  "button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.container_take_all_place_all", "mapping_type": "pressed"}]},
         "recipe": {"type": "button", "size": [18, 18],
                    "button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.recipe_select", "mapping_type": "pressed"}]},
         "furnace_screen": {"type": "screen", "controls": [{"rows": {"type": "stack_panel", "size": [162, "100%c"],
           "anchor_from": "top_left", "anchor_to": "top_left", "controls": [
             {"furnace": {"type": "panel", "size": [162, 18], "controls": [
               {"ingredient@furnace.slot": {"$item_collection_name": "furnace_ingredient_items"}},
               {"fuel@furnace.slot": {"$item_collection_name": "furnace_fuel_items", "offset": [18, 0]}},
               {"output@furnace.slot": {"$item_collection_name": "furnace_output_items", "offset": [36, 0]}}]}},
             {"inventory": {"type": "grid", "size": [162, 54], "grid_dimensions": [9, 3], "grid_item_template": "furnace.slot", "collection_name": "inventory_items"}},
             {"hotbar": {"type": "grid", "size": [162, 18], "grid_dimensions": [9, 1], "grid_item_template": "furnace.slot", "collection_name": "hotbar_items"}},
             {"recipes": {"type": "grid", "size": [162, 18], "grid_dimensions": [9, 1], "grid_item_template": "furnace.recipe", "collection_name": "recipe_book"}},
             {"filter": {"type": "toggle", "size": [18, 18], "toggle_name": "toggle.enableFiltering",
                         "button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.filter", "mapping_type": "pressed"}]}}]}}]}}""";

    @Test
    void cookingMessageOpensFurnaceScreenAndRecipeClickSendsAction() {
        final BedrockNativeContainerScreen screen = openFurnace();
        // x 9, y 99 is the middle of the first recipe cell: 18 + 54 + 18 = 90 puts the top of the
        // recipe row at y 90, and each of its nine cells is 162 / 9 = 18 wide.
        screen.mouseClicked(new MouseButtonEvent(9, 99, 1), false);
        // openFurnace cleared SENT, so the head of the queue is the packet this click produced; if
        // the click sent nothing, poll returns null and the next line throws.
        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        assertEquals(NativeCookingActionPayload.TYPE.id(), sent.channel());
        // Decoding the body with the API's own codec checks the wire format as well as the
        // channel.
        final NativeCookingAction action = NativeCookingAction.TYPE.read(Unpooled.wrappedBuffer(sent.body()));
        // A single press must report event phase 0 with the primary mode.
        assertEquals(0, action.eventPhase());
        assertEquals(NativeCookingAction.Mode.PRIMARY, action.mode());
        // Clearing the screen and disconnecting stops the shared Minecraft instance and its
        // networking from carrying this furnace into the next test.
        Minecraft.getInstance().gui.setScreen(null);
        ClientNetworking.disconnect();
    }

    @Test
    void filterToggleAsksTheTranslatorForFurnaceOptions() {
        final BedrockNativeContainerScreen screen = openFurnace();
        // y 117 is 9 into the toggle row that begins at y 108; the move, press and release form a
        // full toggle interaction at one point.
        screen.mouseMoved(81, 117);
        screen.mouseClicked(new MouseButtonEvent(81, 117, 1), false);
        screen.mouseReleased(new MouseButtonEvent(81, 117, 1));
        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        // The filter toggle sends on the furnace preferences channel, not the cooking action
        // channel, and its decoded options must have filtering turned on.
        assertEquals(BedrockFurnacePreferences.Payload.TYPE.id(), sent.channel());
        assertTrue(NativeFurnaceOptions.TYPE.read(Unpooled.wrappedBuffer(sent.body())).filtering());
        Minecraft.getInstance().gui.setScreen(null);
        ClientNetworking.disconnect();
    }

    /**
     * The translator's cooking message for an opened furnace shown natively over its menu, with
     * the furnace options channel the translator offers.
     */
    private static BedrockNativeContainerScreen openFurnace() {
        // Each registration runs only when its piece is missing, so tests in one JVM can call this
        // helper repeatedly without registering a payload type twice.
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeContainerPayload.TYPE.id()) == null) BedrockNativeContainers.register();
        if (PayloadTypeRegistry.serverboundPlay().get(BedrockFurnacePreferences.Payload.TYPE.id()) == null) BedrockFurnacePreferences.register();
        final InMemoryContent content = new InMemoryContent();
        content.putString("ui/_ui_defs.json", "{\"ui_defs\":[\"ui/furnace_screen.json\"]}");
        content.putString("ui/furnace_screen.json", FURNACE);
        // This is the client's own pack storage over the same content; its JSON UI program is what
        // the native screen is built from.
        final ResourcePackStorage client = new ResourcePackStorage(List.of(new ResourcePack(content)));
        // publish returns a context number, and translatedOpening confirms that number together
        // with the same 64-character token, tying the message to this program.
        final int context = BedrockUiContext.publish("f".repeat(64), client.getJsonUiProgram());
        final byte[] message = translatedOpening(content, context);
        // Loading the client's items gives the translator's item id 1 an item for the recipe preview.
        assertNotNull(BuiltInRegistries.ITEM.getKey(Items.CROSSBOW));

        final Minecraft minecraft = Minecraft.getInstance();
        // A fresh listener and player in an overworld client level, because the cooking message is
        // handled in play against minecraft.player.
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        // Menu id 1 matches the container id (byte) 1 that the translator's FurnaceContainer uses.
        final FurnaceMenu menu = new FurnaceMenu(1, minecraft.player.getInventory());
        minecraft.player.containerMenu = menu;
        // The native screen is expected to take over from this plain container screen on the
        // furnace menu.
        minecraft.gui.setScreen(new AbstractContainerScreen<>(menu, minecraft.player.getInventory(), Component.literal("Furnace")) {
        });
        ClientNetworking.connect(listener, minecraft);
        // Announcing both serverbound channels as accepted gives the recipe click and the filter
        // click a channel to send on.
        ClientNetworking.channels(List.of(NativeCookingActionPayload.TYPE.id(), BedrockFurnacePreferences.Payload.TYPE.id()), true);
        // The raw message bytes arrive as if received on the cooking channel; the tick that
        // follows lets the resulting work run before the screen is checked.
        ClientNetworking.receive(NativeCookingPayload.TYPE.id(), message);
        minecraft.tick();

        // assertInstanceOf fails unless the message replaced the plain screen, and it returns the
        // screen typed for clicking.
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, minecraft.gui.screen());
        // Packets sent while opening are dropped so each test polls only the packet from its own
        // click.
        ClientNetworking.SENT.clear();
        return screen;
    }

    /**
     * The translator's cooking message for an opened furnace with one beef recipe.
     */
    private static byte[] translatedOpening(final InMemoryContent content, final int context) {
        // Maps minecraft:paper to Java item id 1 in the translator's mappings.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:paper", 1));
        // The translator-side connection has no channel; its clientbound packets are queued and
        // read back below with pollClientbound.
        final UserConnection user = new UserConnection(null);
        user.addProtocol(new BedrockProtocol());
        user.getProtocolInfo().setState(State.PLAY);
        // The translator's pack storage uses the same content, is marked as loaded on the Java
        // client, and confirms the token and context that openFurnace published, so the two sides
        // agree on the UI program.
        final ResourcePackStorage packs = new ResourcePackStorage(List.of(new ResourcePack(content)));
        user.put(packs);
        packs.setLoadedOnJavaClient();
        packs.setUiContextToken("f".repeat(64));
        packs.confirmUiContext(new NativeUiContext.Confirmation(context, "f".repeat(64)));
        // Bedrock item ids 10 and 11 are raw and cooked beef; the inventory item and the recipe
        // output below use these numbers.
        user.put(new ItemRewriter(user, new ItemEntry[]{new ItemEntry("minecraft:beef", 10, false, ItemVersion.Legacy, null), new ItemEntry("minecraft:cooked_beef", 11, false, ItemVersion.Legacy, null)}));
        user.get(GameSessionStorage.class).setInventoryServerAuthoritative(true);
        // The client's advertised channels come as one byte string with names separated by NUL
        // bytes, here the cooking inputs and cooking progress channels.
        user.get(ChannelStorage.class).update(true, "viabedrock:native_cooking_inputs_v1\0viabedrock:native_cooking_progress".getBytes(StandardCharsets.UTF_8));
        // One shapeless recipe tagged furnace that turns one minecraft:beef into one item of id
        // 11, the cooked beef entry above.
        user.get(CraftingDataTracker.class).setRecipes(List.of(new CraftingDataTracker.RecipeData(new ShapelessRecipe("beef", List.of(new ItemDescriptor.ItemNameDescriptor("minecraft:beef", 0, 1)),
            List.of(new BedrockItem(11, (short) 0, 1)), "furnace", 0), 1)));
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // Five beef (id 10) with net id 3 in inventory slot 0 give the recipe an ingredient the
        // player holds.
        final BedrockItem beef = new BedrockItem(10, (short) 0, 5);
        beef.setNetId(3);
        inventory.getInventoryContainer().setServerItem(0, beef);
        // Furnace container 1 is opened in the tracker and its three slots are filled with empty
        // items before the opening is sent.
        final FurnaceContainer furnace = new FurnaceContainer(user, (byte) 1, ContainerType.FURNACE, null, null);
        inventory.openContainer(furnace);
        furnace.setServerItems(BedrockItem.emptyArray(3));
        // Queues the cooking opening, titled Furnace, on the translator connection.
        NativeCookingUiState.sendOpening(user, new ContainerUi.Title("Furnace", false));
        // Walks every queued clientbound packet and reads only custom payloads. The first one
        // whose channel string parses to the cooking payload id returns the bytes that follow the
        // channel, which are the message body alone.
        for (UserConnection.Packet packet; (packet = user.pollClientbound()) != null; ) {
            if (packet.type() != ClientboundPackets26_3.CUSTOM_PAYLOAD) continue;
            final ByteBuf buffer = Unpooled.wrappedBuffer(packet.data());
            if (Identifier.parse(Types.STRING.read(buffer)).equals(NativeCookingPayload.TYPE.id())) return ByteBufUtil.getBytes(buffer);
        }
        // Reached when the queue runs empty without any cooking payload.
        throw new AssertionError("No cooking message");
    }
}
