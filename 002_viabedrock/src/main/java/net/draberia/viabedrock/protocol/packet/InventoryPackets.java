/*
 * Translates Bedrock item, inventory and recipe packets into per-connection tracker state and Java
 * window updates, and turns Java recipe-book changes, clicks, closes and creative edits into
 * Bedrock packets. Clientbound handlers cancel their packet, read every field in wire order, store
 * the result in connection storages, then resend the affected Java window through PacketFactory.
 * The item registry must be handled first, because every later item read asks the stored
 * ItemRewriter for its item type. Serverbound clicks and creative edits are queued while an
 * earlier request is pending or a legacy offhand transfer is awaited, and otherwise translated at
 * once. When translation fails, the Java window is resent so the client's prediction is
 * overwritten.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeContainerItems;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryActionData;
import net.draberia.viabedrock.protocol.model.inventory.InventorySource;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryOptionsStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The item registry, creative catalog, inventory contents, item-stack responses and recipe-book
 * options from Bedrock, and the Java clicks that become item-stack requests or legacy
 * transactions.
 */
public final class InventoryPackets {

    /** The Java slot of the offhand in the player's window. */
    private static final short JAVA_OFFHAND_SLOT = 45;
    /**
     * The recipe kinds of the crafting data's lists, in their order: shaped (1), shapeless (0),
     * multi (4), shulker box (5), shapeless and shaped chemistry (6, 7), smithing transform and
     * trim (8, 9).
     */
    private static final int[] RECIPE_KINDS = {1, 0, 4, 5, 6, 7, 8, 9};

    /**
     * Every handler must read each field in the exact wire order, even fields it discards, because
     * a skipped read misaligns everything after it.
     */
    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.ITEM_REGISTRY, null, wrapper -> {
            // The registry is consumed here rather than forwarded; the ItemRewriter put on the
            // connection is what every later handler's get returns.
            wrapper.cancel();
            wrapper.user().put(new ItemRewriter(wrapper.user(), wrapper.read(ItemRewriter.ITEM_ENTRIES)));
        });
        // Groups (category, name, icon), then entries (creative net id, item, group index).
        protocol.registerClientbound(ClientboundBedrockPackets.CREATIVE_CONTENT, null, wrapper -> {
            wrapper.cancel();
            // Needs the ItemRewriter stored by the item registry handler, so a creative content
            // packet arriving before the registry has no item type to read with.
            final ItemRewriter items = wrapper.user().get(ItemRewriter.class);
            // Creative icons and entries, like crafting data, are read with the instance form of
            // the item type, while inventory content and slot packets use the plain type.
            final Type<BedrockItem> item = BedrockTypes.itemInstance(items.itemType());
            final List<CreativeCatalog.Group> groups = new ArrayList<>();
            // Each count is read once when the loop starts, so a count of 0 reads nothing more and
            // the next list's count follows directly.
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                // Java evaluates constructor arguments left to right, which keeps the reads in
                // wire order: category, then name, then icon.
                groups.add(new CreativeCatalog.Group(wrapper.read(Types.UNSIGNED_BYTE), wrapper.read(BedrockTypes.STRING), wrapper.read(item)));
            }
            final List<CreativeCatalog.Entry> entries = new ArrayList<>();
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                // The last value is an index into the groups list read above.
                entries.add(new CreativeCatalog.Entry(wrapper.read(BedrockTypes.UNSIGNED_VAR_INT), wrapper.read(item), wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)));
            }
            // handleCreativeSlot later searches this catalog to turn a Java creative item into a
            // Bedrock craft.
            items.updateCreativeCatalog(groups, entries);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, null, wrapper -> {
            wrapper.cancel();
            final InventoryRequestTracker requests = wrapper.user().get(InventoryRequestTracker.class);
            // Responses are handled in the order received, and the native cooking screen is
            // refreshed once after all of them rather than once per response.
            for (final ItemStackResponseInfo response : wrapper.read(BedrockTypes.ITEM_STACK_RESPONSES)) requests.handleResponse(response);
            NativeCookingUiState.sendUpdate(wrapper.user());
        });
        // Container id, items, container name, storage item.
        protocol.registerClientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, null, wrapper -> {
            wrapper.cancel();
            final Type<BedrockItem> item = wrapper.user().get(ItemRewriter.class).itemType();
            final int containerId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // The item array comes before the container name on the wire, so it is read before
            // container() reads the name and storage item.
            final BedrockItem[] items = wrapper.read(BedrockTypes.array(item, BedrockItem[]::new));
            // Passing the array length (never negative) makes container() read the required name
            // and storage fields and allows it to start a bundle container.
            Container container = container(wrapper, containerId, item, items.length);
            // A container id matching no tracked container may still open a chest that is waiting
            // for its contents; the id is narrowed to a byte for that lookup.
            if (container == null) container = ContainerPackets.openPendingChest(wrapper.user(), (byte) containerId, items.length);
            // The packet is already consumed, so an unknown container just drops the contents.
            if (container == null) return;
            container.setServerItems(items);
            // -1 marks a whole-content update, so authoritativeUpdate settles the content wait
            // instead of a single slot.
            authoritativeUpdate(wrapper, container, -1);
        });
        // Container id, slot, container name, storage item, item.
        protocol.registerClientbound(ClientboundBedrockPackets.INVENTORY_SLOT, null, wrapper -> {
            wrapper.cancel();
            final Type<BedrockItem> item = wrapper.user().get(ItemRewriter.class).itemType();
            final int containerId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final int slot = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            // Size -1 makes container() read the name and storage item as optional fields, and the
            // lookup must happen here because those fields sit between the slot and the item.
            final Container container = container(wrapper, containerId, item, -1);
            // The item is read before the checks. A slot past the container's size, such as slot
            // 36 in a 36-slot container, is then dropped without touching any state.
            final BedrockItem value = wrapper.read(item);
            if (container == null || slot >= container.size()) return;
            container.setServerItem(slot, value);
            // A non-negative slot makes authoritativeUpdate settle only that slot's wait.
            authoritativeUpdate(wrapper, container, slot);
        });
        // The dynamic containers (a bundle's contents) the server no longer keeps.
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_REGISTRY_CLEANUP, null, wrapper -> {
            wrapper.cancel();
            final InventoryTracker inventory = wrapper.user().get(InventoryTracker.class);
            // Each listed name removes its dynamic container from the tracker, so later packets
            // naming it find nothing.
            for (final FullContainerName name : wrapper.read(BedrockTypes.array(BedrockTypes.FULL_CONTAINER_NAME, FullContainerName[]::new))) inventory.removeDynamicContainer(name);
        });
        // The recipes of each kind in turn, potion mixes, container mixes, material reducers, then
        // whether the recipes replace the known ones; crafting recipes are kept.
        protocol.registerClientbound(ClientboundBedrockPackets.CRAFTING_DATA, null, wrapper -> {
            wrapper.cancel();
            final ItemRewriter items = wrapper.user().get(ItemRewriter.class);
            final Type<BedrockItem> item = BedrockTypes.itemInstance(items.itemType());
            final List<CraftingDataTracker.RecipeData> recipes = new ArrayList<>();
            // Each kind in RECIPE_KINDS has its own count-prefixed list, read in the array's
            // order.
            for (final int type : RECIPE_KINDS) {
                for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                    final CraftingDataTracker.RecipeData recipe = recipe(wrapper, type, item);
                    // Multi and smithing entries give null and are only read past.
                    if (recipe != null) recipes.add(recipe);
                }
            }
            // Potion mixes carry six var ints each and are discarded.
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                for (int j = 0; j < 6; j++) wrapper.read(BedrockTypes.VAR_INT); // Input, reagent and output ids and metadata
            }
            // Container mixes carry three var ints each and are discarded.
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                for (int j = 0; j < 3; j++) wrapper.read(BedrockTypes.VAR_INT); // Input, reagent, output
            }
            // Material reducers have one input value, then a counted list of output id and count
            // pairs, all discarded.
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
                wrapper.read(BedrockTypes.VAR_INT); // Input id and metadata
                for (int j = 0, outputs = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); j < outputs; j++) {
                    wrapper.read(BedrockTypes.VAR_INT); // Output id
                    wrapper.read(BedrockTypes.VAR_INT); // Count
                }
            }
            final CraftingDataTracker tracker = wrapper.user().get(CraftingDataTracker.class);
            // False keeps the known recipes and puts them ahead of the new ones: known [A, B] plus
            // new [C] becomes [A, B, C]. True leaves only [C].
            if (!wrapper.read(Types.BOOLEAN)) recipes.addAll(0, tracker.recipes());
            tracker.setRecipes(recipes);
        });
        // Unlock type (1 the initial list, 2 new unlocks, 3 removed ones, 4 all removed), recipe ids.
        protocol.registerClientbound(ClientboundBedrockPackets.UNLOCKED_RECIPES, null, wrapper -> {
            wrapper.cancel();
            // The unlock type is a little-endian int, unlike the var ints used elsewhere.
            final int type = wrapper.read(BedrockTypes.INT_LE);
            final List<String> ids = List.of(wrapper.read(BedrockTypes.STRING_ARRAY));
            final CraftingDataTracker recipes = wrapper.user().get(CraftingDataTracker.class);
            switch (type) {
                // The flag is true only for type 1, the initial list, and false for new unlocks;
                // type 4 passes an empty list with the same flag. Any other type is read and
                // ignored.
                case 1, 2 -> recipes.unlockRecipes(ids, type == 1);
                case 3 -> recipes.lockRecipes(ids);
                case 4 -> recipes.unlockRecipes(List.of(), true);
                default -> {
                }
            }
        });
        // The server's recipe-book options become the Java book settings.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, null, wrapper -> {
            wrapper.cancel();
            final InventoryOptionsStorage options = wrapper.user().get(InventoryOptionsStorage.class);
            // Whether a crafting table is open is passed along with the options, and the Java
            // settings are sent from the updated storage right after.
            options.applyInventory(wrapper.read(BedrockTypes.INVENTORY_OPTIONS), crafting(wrapper.user()));
            options.sendJavaSettings(wrapper.user());
        });
        // Java book 0 is the inventory book, 1 to 3 the furnace books.
        protocol.registerServerbound(ServerboundPackets26_3.RECIPE_BOOK_CHANGE_SETTINGS, ServerboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, wrapper -> {
            // Java sends the book id, then whether it is open, then whether filtering is on.
            final int book = wrapper.read(Types.VAR_INT);
            final boolean open = wrapper.read(Types.BOOLEAN);
            final boolean filtering = wrapper.read(Types.BOOLEAN);
            final InventoryOptionsStorage options = wrapper.user().get(InventoryOptionsStorage.class);
            if (book == 0) {
                // Book 0 keeps this packet, rewritten in place as the Bedrock inventory options,
                // built by the storage from the Java change.
                wrapper.write(BedrockTypes.INVENTORY_OPTIONS, options.changeJavaInventoryBook(crafting(wrapper.user()), open, filtering));
                return;
            }
            // A furnace book goes to the server as furnace options; the native furnace screen gets them too.
            wrapper.cancel();
            final FurnaceOptions furnace = options.changeJavaFurnaceBook(book, open, filtering);
            // A null result leaves nothing to send to the server or the native screen.
            if (furnace == null) return;
            // The server gets the furnace options first, then the native furnace screen is updated
            // with the same values.
            sendFurnaceOptions(wrapper.user(), furnace);
            InventoryOptionsStorage.sendNativeUpdate(wrapper.user(), furnace);
        });
        // Window id, state id, slot, button, click type; the client's predicted slots are not used.
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_CLICK, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // The Java window id is a var int narrowed to a byte, matching the byte container ids
            // tracked for Bedrock.
            final byte windowId = (byte) (int) wrapper.read(Types.VAR_INT);
            final int revision = wrapper.read(Types.VAR_INT);
            final short slot = wrapper.read(Types.SHORT);
            final byte button = wrapper.read(Types.BYTE);
            // An unknown click type value gives null.
            final ContainerInput action = ContainerInput.getByValue(wrapper.read(Types.VAR_INT));
            final Container container = user.get(InventoryTracker.class).getContainerServerbound(windowId);
            // A null click type or an unknown window returns without resending contents, unlike an
            // unhandled click below.
            if (action == null || container == null) return;
            final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
            final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
            final boolean handled;
            // A native screen's active backend, or a player inventory screen whose opening no
            // longer takes clicks, leaves vanilla clicks untranslated.
            if (container != user.get(InventoryTracker.class).getInventoryContainer() && user.get(NativeContainerUiState.class).blocksVanillaClicks()
                    || container instanceof InventoryContainer && screens.ownsClose() && !screens.acceptsClicks()) {
                // Leaving the click unhandled makes the code below resend the window, so the
                // client's own prediction is reverted.
                handled = false;
            } else if (requests.isWaitingForInventoryOpen()) {
                // While the inventory is still opening, the click is kept without a container and
                // replayed once the opening finishes.
                handled = requests.queueInventoryOpenClick(revision, slot, button, action);
            } else if (requests.hasPending() || requests.isWaitingForLegacyOffhand()) {
                // While a request or a legacy offhand transfer is outstanding, clicks are queued
                // so they apply in order. A rejected click clears the whole queue so later clicks
                // are not replayed on a stale state.
                handled = requests.queueClick(container, revision, slot, button, action);
                if (!handled) requests.clearQueuedInteractions();
            } else {
                // A legacy offhand or cursor transfer is tried first; only when it does not apply
                // does the container translate the click itself.
                handled = handleLegacyOffhandClick(user, container, slot, button, action) || container.handleClick(revision, slot, button, action);
            }
            // Any click left unhandled resends the full window contents, replacing the Java
            // client's predicted slots.
            if (!handled) PacketFactory.sendJavaContainerSetContent(user, container);
        });
        // Container id, container type, whether the server closed it.
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final byte containerId = wrapper.read(Types.BYTE);
            // The container type is read past and not used.
            wrapper.read(Types.BYTE); // Container type
            final boolean serverInitiated = wrapper.read(Types.BOOLEAN);
            // A pending chest with this id is forgotten even when the close matches no open
            // container.
            ContainerPackets.forgetPendingChest(user, containerId);
            final InventoryTracker inventory = user.get(InventoryTracker.class);
            // A container already closing from the Java side is matched before the current one, so
            // the server's answer to that close is recognised.
            final Container container = inventory.getPendingCloseContainer() != null ? inventory.getPendingCloseContainer() : inventory.getCurrentContainer();
            // A close for another container id, or with nothing open, changes no state.
            if (container == null || container.containerId() != containerId) return;
            inventory.closeContainer();
            user.get(PlayerInventoryScreenTracker.class).closed(serverInitiated);
            // Java is only told when the server closed the container; a close the client started
            // has already closed its screen.
            if (serverInitiated) {
                final PacketWrapper close = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_CLOSE, user);
                // The Java packet carries the container's Java window id, not the Bedrock id read
                // above.
                close.write(Types.VAR_INT, (int) container.javaContainerId());
                close.send(BedrockProtocol.class);
            }
            NativeCookingUiState.sendUpdate(user);
        });
        // The Java screen closed: the open container closes once its inputs are back, after a
        // running drag has ended.
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_CLOSE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final InventoryTracker inventory = user.get(InventoryTracker.class);
            // The Java window id is narrowed to a byte to look up the tracked container.
            final Container container = inventory.getContainerServerbound((byte) (int) wrapper.read(Types.VAR_INT));
            // Closes for a window other than the current one, or while another close is already
            // pending, are ignored.
            if (container == null || container != inventory.getCurrentContainer() || inventory.getPendingCloseContainer() != null) return;
            // When a drag is running, beginClose is handed to the tracker to run after it ends;
            // otherwise the close starts now.
            if (!user.get(InventoryRequestTracker.class).deferDragClose(container, container::beginClose)) container.beginClose();
        });
        // Slot and item of a creative inventory edit.
        protocol.registerServerbound(ServerboundPackets26_3.SET_CREATIVE_MODE_SLOT, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final short slot = wrapper.read(Types.SHORT);
            // The slot is a Java player-window slot, resolved to a Bedrock container slot by
            // handleCreativeSlot or the queue.
            final Item item = wrapper.read(VersionedTypes.V26_3.item);
            final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
            final InventoryContainer inventory = user.get(InventoryTracker.class).getInventoryContainer();
            // Creative edits follow the same queuing rule as clicks, so they are not sent while an
            // earlier request is unanswered.
            final boolean handled = requests.hasPending() || requests.isWaitingForLegacyOffhand()
                    ? requests.queueCreativeSlot(inventory, slot, item)
                    : handleCreativeSlot(user, slot, item);
            // A rejected edit resends the player inventory, undoing the creative client's change.
            if (!handled) PacketFactory.sendJavaContainerSetContent(user, inventory);
        });
    }

    /**
     * The container name and storage item follow the ids (each optional in a slot update, of
     * negative size); the name picks a dynamic container. The full contents (size not negative)
     * of a storage item's container not tracked yet start it.
     */
    private static Container container(final PacketWrapper wrapper, final int containerId, final Type<BedrockItem> item, final int size) {
        // A negative size means a slot update, where the name and the storage item are optional on
        // the wire.
        final FullContainerName name = wrapper.read(size < 0 ? BedrockTypes.optional(BedrockTypes.FULL_CONTAINER_NAME) : BedrockTypes.FULL_CONTAINER_NAME);
        final BedrockItem storageItem = wrapper.read(size < 0 ? BedrockTypes.optional(item) : item);
        final InventoryTracker inventory = wrapper.user().get(InventoryTracker.class);
        // The tracker picks the container from the byte-narrowed id, the name and the storage
        // item; the result can be null.
        final Container container = inventory.getContainerClientbound((byte) containerId, name, storageItem);
        // A new bundle starts only from a full-contents packet for the registry container id, with
        // a name that has a dynamic id and a non-empty storage item. Any other case returns the
        // lookup result, null included.
        if (container != null || size < 0 || containerId != ContainerID.CONTAINER_ID_REGISTRY.getValue() || name.dynamicId() == null || storageItem.isEmpty()) return container;
        // The new container is sized from the content array, and the one the tracker then holds is
        // returned.
        inventory.addDynamicContainer(new BundleContainer(wrapper.user(), name, size));
        return inventory.getDynamicContainer(name);
    }

    /**
     * One crafting data entry of a kind: shapeless, shulker box and chemistry recipes (kinds 0, 5,
     * 6) and shaped ones (1, 7) with their unlock requirement read past. Multi (4) and smithing
     * (8, 9) recipes are read past and give null.
     */
    private static CraftingDataTracker.RecipeData recipe(final PacketWrapper wrapper, final int type, final Type<BedrockItem> item) {
        switch (type) {
            case 0, 1, 5, 6, 7 -> {
                // The id arrives as a byte array and is decoded one character per byte.
                final String id = new String(wrapper.read(BedrockTypes.BYTE_ARRAY), StandardCharsets.ISO_8859_1);
                final boolean shaped = type == 1 || type == 7;
                // Only shaped kinds (1 and 7) carry a width and a height; shapeless recipes keep 0
                // for both.
                final int width = shaped ? wrapper.read(BedrockTypes.VAR_INT) : 0;
                final int height = shaped ? wrapper.read(BedrockTypes.VAR_INT) : 0;
                final List<ItemDescriptor> ingredients = new ArrayList<>();
                for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) ingredients.add(ingredient(wrapper));
                // Results are a counted array of items read with the instance item type.
                final List<BedrockItem> results = List.of(wrapper.read(BedrockTypes.array(item, BedrockItem[]::new)));
                // The recipe UUID is read past.
                wrapper.read(BedrockTypes.UUID);
                final String tag = wrapper.read(BedrockTypes.STRING);
                final int priority = wrapper.read(BedrockTypes.VAR_INT);
                if (shaped) wrapper.read(Types.BOOLEAN); // Assume symmetry
                // The unlock requirement is read completely so that the network id after it lines
                // up, but it is not kept.
                if (wrapper.read(Types.BOOLEAN)) { // Unlocking requirement: context, optional ingredients
                    wrapper.read(BedrockTypes.VAR_INT);
                    if (wrapper.read(Types.BOOLEAN)) for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) ingredient(wrapper);
                }
                // The network id is stored next to the recipe in the RecipeData.
                final int networkId = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
                return new CraftingDataTracker.RecipeData(shaped ? new ShapedRecipe(id, width, height, ingredients, results, tag, priority)
                        : new ShapelessRecipe(id, ingredients, results, tag, priority), networkId);
            }
            // A multi recipe is only a UUID and a network id, both read past.
            case 4 -> {
                wrapper.read(BedrockTypes.UUID);
                wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Network id
            }
            case 8, 9 -> {
                wrapper.read(BedrockTypes.STRING); // Id
                for (int i = 0; i < 3; i++) ingredient(wrapper); // Template, base, addition
                // Only the smithing transform (8) has a result item; trim (9) goes straight to its
                // tag.
                if (type == 8) wrapper.read(item); // Result
                wrapper.read(BedrockTypes.STRING); // Tag
                wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Network id
            }
            // RECIPE_KINDS holds only the handled kinds, so this is reached only if that array
            // gains a value with no case here.
            default -> throw new IllegalArgumentException("Unknown recipe type " + type);
        }
        // Kinds 4, 8 and 9 end their cases here and give null, which the crafting data handler
        // drops.
        return null;
    }

    /**
     * A recipe ingredient: 0 for none, or 1 and the descriptor kind by name, then the kind's
     * fields (a metadata value, a name and metadata, a Molang expression and version, or a tag and
     * metadata), then the count. None and an empty descriptor are no item.
     */
    private static ItemDescriptor ingredient(final PacketWrapper wrapper) {
        // A first value of 0 means no descriptor, treated as "invalid" with no kind string read.
        final String kind = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT) == 0 ? "invalid" : wrapper.read(BedrockTypes.STRING);
        final String name = switch (kind) {
            // Only name, Molang and tag descriptors carry a string: the item name, the expression,
            // or the tag.
            case "name", "molang", "item_tag" -> wrapper.read(BedrockTypes.STRING);
            default -> null;
        };
        final int metadata = switch (kind) {
            // Invalid, empty, name and tag descriptors carry a var int metadata value.
            case "invalid", "empty", "name", "item_tag" -> wrapper.read(BedrockTypes.VAR_INT);
            // The Molang version is an unsigned little-endian short cast to a signed short, so
            // 65535 becomes -1.
            case "molang" -> (short) (int) wrapper.read(BedrockTypes.UNSIGNED_SHORT_LE);
            default -> 0;
        };
        // Every descriptor ends with a count, read whatever the kind.
        final int count = wrapper.read(BedrockTypes.VAR_INT);
        return switch (kind) {
            case "name" -> new ItemDescriptor.ItemNameDescriptor(name, metadata, count);
            case "molang" -> new ItemDescriptor.MolangDescriptor(name, metadata, count);
            // A tag descriptor's metadata is read but not kept.
            case "item_tag" -> new ItemDescriptor.ItemTagDescriptor(name, count);
            // Invalid, empty and any unrecognised kind become an invalid descriptor with only the
            // count; an unrecognised kind reads no fields before its count.
            default -> new ItemDescriptor.InvalidDescriptor(count);
        };
    }

    /**
     * Settles a legacy transfer or an authoritative wait, then shows the window to Java.
     */
    private static void authoritativeUpdate(final PacketWrapper wrapper, final Container container, final int slot) {
        final UserConnection user = wrapper.user();
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        // A cursor placement is only checked when the update did not settle a legacy offhand
        // transfer.
        if (!requests.handleLegacyOffhandUpdate(container)) requests.handleLegacyCursorPlacementUpdate(container);
        // A negative slot marks a whole-content update; otherwise only the given slot's wait is
        // settled.
        if (slot < 0) requests.handleAuthoritativeContent(container);
        else requests.handleAuthoritativeSlot(container, slot);
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // A logical chest's native screen shows every slot, past the Java window's 54; it reads
        // them when the Java contents arrive, so they go first.
        if (container == inventory.getCurrentContainer() && user.get(ChannelStorage.class).hasChannel(NativeContainerItems.CHANNEL)) {
            final ItemRewriter items = user.get(ItemRewriter.class);
            // The Java window id is read as unsigned, and each index is turned into a Java item
            // only when the message builder asks for it.
            for (final NativeContainerItems message : user.get(NativeContainerUiState.class).publishItems(Byte.toUnsignedInt(container.javaContainerId()), container.getItems(), index -> items.javaItem(container.getItem(index)))) {
                final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
                packet.write(Types.STRING, NativeContainerItems.CHANNEL);
                packet.write(NativeContainerItems.TYPE, message);
                packet.send(BedrockProtocol.class);
            }
        }
        // The Java window is the open container, or the player inventory when nothing is open.
        final Container window = inventory.getCurrentContainer() != null ? inventory.getCurrentContainer() : inventory.getInventoryContainer();
        // The window is also resent when the updated container has the player inventory's Java id,
        // even if a different container is open.
        if (container == window || container.javaContainerId() == InventoryContainer.CONTAINER_ID) {
            PacketFactory.sendJavaContainerSetContent(user, window);
        }
        // Runs the cooking screen's follow-up for this packet once the Java window is up to date.
        NativeCookingUiState.after(wrapper);
    }

    /**
     * Bedrock SET_PLAYER_FURNACE_OPTIONS: the furnace type, then its tab, filtering and layout.
     */
    static void sendFurnaceOptions(final UserConnection user, final FurnaceOptions options) {
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.SET_PLAYER_FURNACE_OPTIONS, user);
        // The furnace type is narrowed to a short because an unsigned byte is written from a short
        // value.
        packet.write(Types.UNSIGNED_BYTE, (short) options.furnaceType());
        packet.write(BedrockTypes.VAR_INT, options.leftTab());
        packet.write(Types.BOOLEAN, options.filtering());
        packet.write(BedrockTypes.VAR_INT, options.layout());
        // The options go to the Bedrock server.
        packet.sendToServer(BedrockProtocol.class);
    }

    private static boolean crafting(final UserConnection user) {
        // True only while the open container is a crafting table; it selects which recipe-book
        // state the options storage uses.
        return user.get(InventoryTracker.class).getCurrentContainer() instanceof CraftingTableContainer;
    }

    /**
     * True when the click was a legacy offhand or cursor transfer and has been sent. Without a
     * server-authoritative inventory, a plain click on the offhand slot places the cursor there or
     * takes the offhand item, and a cursor taken that way goes back into an empty inventory slot;
     * each is one normal inventory transaction whose result the server's slot update confirms.
     */
    public static boolean handleLegacyOffhandClick(final UserConnection user, final Container container, final short slot, final byte button, final ContainerInput action) {
        // Only a plain left-click pickup in the player inventory is handled, and only when the
        // server does not keep the inventory authoritative.
        if (action != ContainerInput.PICKUP || button != 0 || !(container instanceof InventoryContainer)
                || user.get(GameSessionStorage.class).isInventoryServerAuthoritative()) {
            return false;
        }
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        final Container hud = inventory.getHudContainer();
        // Slot 0 of the HUD container holds the cursor item.
        final BedrockItem cursor = hud.getItem(0);
        if (slot == JAVA_OFFHAND_SLOT) {
            final Container offhand = inventory.getOffhandContainer();
            final BedrockItem held = offhand.getItem(0);
            // A held cursor over an empty offhand is moved whole into the offhand.
            if (!cursor.isEmpty() && held.isEmpty()) {
                // If the offhand refuses the whole cursor amount, the click falls back to the
                // container's own handling.
                if (!offhand.canPlaceItem(0, cursor, cursor.amount())) return false;
                sendTransfer(user, hud, 0, offhand, 0, cursor);
                // The expected item is recorded so that the server's slot update settles this
                // transfer.
                requests.awaitLegacyOffhand(cursor);
                return true;
            }
            // An empty cursor over a held offhand takes the whole offhand stack onto the cursor.
            if (cursor.isEmpty() && !held.isEmpty()) {
                sendTransfer(user, offhand, 0, hud, 0, held);
                requests.awaitLegacyOffhandTake(held);
                return true;
            }
            // When both are empty or both hold items, the click is left to the container.
            return false;
        }
        final Container.SlotRef target = container.resolveJavaSlot(inventory, slot);
        // After a legacy take, the cursor may only be put into an empty slot of the main
        // inventory; every other target is left to the container.
        if (!requests.hasLegacyOffhandCursor() || cursor.isEmpty() || target == null
                || target.container() != inventory.getInventoryContainer() || !target.item().isEmpty()) {
            return false;
        }
        sendTransfer(user, hud, 0, target.container(), target.bedrockSlot(), cursor);
        // The placement is awaited at its Bedrock slot, so the matching slot update settles it.
        requests.awaitLegacyCursorPlacement(cursor, target.bedrockSlot());
        return true;
    }

    /**
     * Moves a whole stack from an empty destination's view: the source slot empties, the
     * destination slot receives it.
     */
    private static void sendTransfer(final UserConnection user, final Container from, final int fromSlot, final Container to, final int toSlot, final BedrockItem item) {
        // A legacy transaction with request id 0: one action empties the source slot and the other
        // fills the empty destination with the same stack, each holding its own copy.
        final BedrockInventoryTransaction transaction = new BedrockInventoryTransaction(0, List.of(), List.of(
                new InventoryActionData(source(from), fromSlot, item.copy(), BedrockItem.empty()),
                new InventoryActionData(source(to), toSlot, BedrockItem.empty(), item.copy())
        ), ComplexInventoryTransaction_Type.NormalTransaction, new InventoryTransactionData.NormalTransactionData());
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, user);
        // The transaction is written with the type held by the connection's transaction rewriter.
        packet.write(user.get(InventoryTransactionRewriter.class).getInventoryTransactionType(), transaction);
        packet.sendToServer(BedrockProtocol.class);
    }

    private static InventorySource source(final Container container) {
        // Both sides of a transfer are plain container sources addressed by the Bedrock container
        // id, with no flags.
        return new InventorySource(InventorySourceType.Container_Inventory, container.containerId(), InventorySourceFlags.No_Flag);
    }

    /**
     * True when the creative slot change was sent to the server: an empty item destroys the slot's
     * stack, any other item is crafted from the creative catalog entry whose Java item matches and
     * placed into the slot, replacing what was there.
     */
    public static boolean handleCreativeSlot(final UserConnection user, final int javaSlot, final Item item) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // A Java slot that resolves to no Bedrock slot rejects the edit.
        final Container.SlotRef target = inventory.getInventoryContainer().resolveJavaSlot(inventory, (short) javaSlot);
        if (target == null) return false;
        final Container container = target.container();
        final int slot = target.bedrockSlot();
        final BedrockItem previous = container.getItem(slot);
        final ItemRewriter items = user.get(ItemRewriter.class);
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        // The request id is taken up front because the place action below names it as the source
        // of the created item.
        final int id = requests.nextRequestId();
        final List<ItemStackRequestAction> actions = new ArrayList<>();
        if (!previous.isEmpty()) {
            // An occupied slot whose item has no net id cannot be named in a request, so the edit
            // is rejected.
            if (previous.netId() == null) return false;
            // The whole existing stack is destroyed before anything is placed.
            actions.add(new ItemStackRequestAction.DestroyAction(previous.amount(), container.requestSlotInfo(slot, previous.netId())));
        }
        BedrockItem result = BedrockItem.empty();
        // A null item or an amount of 0 only clears the slot.
        if (item != null && item.amount() > 0) {
            // The first catalog entry whose Java item identifier equals the requested one is used,
            // so duplicates resolve to the earliest entry.
            final CreativeCatalog.Entry entry = items.creativeCatalog().searchEntries().stream()
                    .filter(candidate -> items.javaItem(candidate.bedrockItem()).identifier() == item.identifier()).findFirst().orElse(null);
            if (entry == null) return false;
            result = entry.bedrockItem().copy();
            // The amount is capped at the stack limit: 99 requested of a 64-stack item gives 64.
            result.setAmount(Math.min(item.amount(), items.maxStackSize(result)));
            if (!container.canPlaceItem(slot, result, result.amount())) return false;
            // One creative craft, its result, then a place from the created output into the target
            // slot by that amount.
            actions.add(new ItemStackRequestAction.CraftCreativeAction(entry.netId(), 1));
            actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(entry.bedrockItem().copy()), 1));
            actions.add(new ItemStackRequestAction.PlaceAction(result.amount(), new ItemStackRequestSlotInfo(
                    new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, id), container.requestSlotInfo(slot, 0)));
        }
        // An empty slot set to nothing needs no request and counts as handled.
        if (actions.isEmpty()) return true;
        final ItemStackRequestInfo request = new ItemStackRequestInfo(id, actions, List.of(), TextProcessingEventOrigin.unknown);
        // The HUD and container copies are taken before the predicted change below, so they hold
        // the state from before the request.
        requests.addRequest(new InventoryRequestStorage(request, 0, inventory.getHudContainer().copy(), List.of(container.copy())));
        // The predicting flag covers only the local setItem, and finally clears it even if setItem
        // throws.
        requests.setPredictingClick(true);
        try {
            container.setItem(slot, result);
        } finally {
            requests.setPredictingClick(false);
        }
        // The request is sent after the local slot already shows the predicted result.
        PacketFactory.sendBedrockInventoryRequest(user, new ItemStackRequestInfo[]{request});
        return true;
    }

    /**
     * Only static members exist, so no instance is made.
     */
    private InventoryPackets() {
    }

}
