/*
 * Checks the cooking messages of the furnace's native UI. Opening a furnace publishes one inputs
 * message, and picking a recipe moves the stack and publishes one more on the next update. The
 * test seeds the shared Java item mappings, a furnace screen pack with a confirmed UI context, a
 * two-item rewriter, a server-authoritative inventory, the cooking channels the client listens on,
 * and one furnace recipe from beef to cooked beef. The cookingMessages helper drains the client
 * queue and counts the inputs payloads in it.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeCookingUiStateTest {

    @Test
    void openedFurnaceAndPickedRecipePublishCookingMessages() {
        // The mappings are static, so this Java item stays loaded for any later test in the same
        // run.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:paper", 1));
        final UserConnection user = new UserConnection(null);
        user.addProtocol(new BedrockProtocol());
        user.getProtocolInfo().setState(State.PLAY);
        final InMemoryContent content = new InMemoryContent();
        content.putString("ui/_ui_defs.json", "{\"ui_defs\":[\"ui/furnace_screen.json\"]}");
        content.putString("ui/furnace_screen.json", "{\"namespace\":\"furnace\",\"furnace_screen\":{\"type\":\"screen\"}}");
        final ResourcePackStorage packs = new ResourcePackStorage(List.of(new ResourcePack(content)));
        user.put(packs);
        // The pack is marked as loaded on the Java client before its UI context is set and
        // confirmed.
        packs.setLoadedOnJavaClient();
        packs.setUiContextToken("0".repeat(64));
        // The confirmation repeats the exact 64-character token set just above, paired with 1.
        packs.confirmUiContext(new NativeUiContext.Confirmation(1, "0".repeat(64)));
        // Bedrock ids 10 and 11 are the ids the beef stack and the recipe output below use.
        user.put(new ItemRewriter(user, new ItemEntry[]{new ItemEntry("minecraft:beef", 10, false, ItemVersion.Legacy, null), new ItemEntry("minecraft:cooked_beef", 11, false, ItemVersion.Legacy, null)}));
        user.get(GameSessionStorage.class).setInventoryServerAuthoritative(true);
        // Channel names are separated by NUL, the same layout a register payload uses.
        user.get(ChannelStorage.class).update(true, "viabedrock:native_cooking_inputs_v1\0viabedrock:native_cooking_progress".getBytes(StandardCharsets.UTF_8));
        // One shapeless recipe tagged furnace: one beef (id 10 through its name) gives one cooked
        // beef (id 11).
        user.get(CraftingDataTracker.class).setRecipes(List.of(new CraftingDataTracker.RecipeData(new ShapelessRecipe("beef", List.of(new ItemDescriptor.ItemNameDescriptor("minecraft:beef", 0, 1)),
            List.of(new BedrockItem(11, (short) 0, 1)), "furnace", 0), 1)));
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // Five beef with net id 3 go into slot 0 of the player's inventory, ready to be moved by
        // the recipe pick.
        final BedrockItem beef = new BedrockItem(10, (short) 0, 5);
        beef.setNetId(3);
        inventory.getInventoryContainer().setServerItem(0, beef);
        final FurnaceContainer furnace = new FurnaceContainer(user, (byte) 1, ContainerType.FURNACE, null, null);
        inventory.openContainer(furnace);
        // All three of the furnace's slots start empty.
        furnace.setServerItems(BedrockItem.emptyArray(3));

        NativeCookingUiState.sendOpening(user, new ContainerUi.Title("Furnace", false));
        assertEquals(1, cookingMessages(user));

        final CookingRecipeCatalog catalog = furnace.recipeCatalog();
        // Picking the catalog's first recipe must succeed, send an item stack request to the
        // server and place all five beef in furnace slot 0.
        assertTrue(furnace.handleNativeRecipeSelection(catalog, catalog.recipe(0), false));
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST, user.pollServerbound().type());
        assertEquals(5, furnace.getItem(0).amount());
        // cookingMessages drained the queue at the opening, so this count sees only what the
        // update published.
        NativeCookingUiState.sendUpdate(user);
        assertEquals(1, cookingMessages(user));
    }

    /**
     * Every clientbound packet is polled and dropped, so two calls never count the same message.
     */
    private static int cookingMessages(final UserConnection user) {
        int messages = 0;
        for (UserConnection.Packet packet; (packet = user.pollClientbound()) != null; ) {
            final String payload = new String(packet.data(), StandardCharsets.UTF_8);
            // Offset 1 skips the channel name's VarInt length;
            // "viabedrock:native_cooking_inputs_v1" has 35 characters, so its length fits in one
            // byte.
            if (packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD && payload.startsWith("viabedrock:native_cooking_inputs_v1", 1)) messages++;
        }
        return messages;
    }

}
