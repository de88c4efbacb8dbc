/*
 * Turns the Bedrock server's container packets into Java screens and native container sessions.
 * CONTAINER_OPEN builds a tracked container for the opened type and hands it to open(). Chest-like
 * types wait as a PendingChest stored on the connection until openPendingChest learns the slot
 * count from the contents, or forgetPendingChest drops it when the server closes. open() registers
 * the container with InventoryTracker, then either binds the player inventory or sends
 * OPEN_SCREEN, and finally updates the crafting book, the cooking UI and the native session.
 * CONTAINER_SET_DATA remaps furnace properties onto Java's numbering.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.List;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeContainerActionBackend;
import net.draberia.viabedrock.api.model.container.NativeContainerLegacyActions;
import net.draberia.viabedrock.api.model.container.NativeStorageContainers;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.block.Generic3x3Container;
import net.draberia.viabedrock.api.model.container.block.HopperContainer;
import net.draberia.viabedrock.api.model.container.entity.MerchantContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.NativePlayerRecipeState;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Containers the Bedrock server opens: each becomes its tracked container, a Java screen of the
 * matching menu and, where the client presents it, a native container session.
 */
public final class ContainerPackets {

    /** The native container input channels and codecs, format 1 first. */
    private static final List<String> CHANNELS = List.of(NativeContainerMessage.CHANNEL, NativeContainerMessage.CURRENT_CHANNEL, NativeContainerMessage.FAMILIES_CHANNEL, NativeContainerMessage.WORKSTATIONS_CHANNEL);
    /**
     * Indexed in step with CHANNELS, so format n uses entry n - 1 of both lists; reordering one
     * list without the other would write a message with the wrong codec.
     */
    private static final List<Type<NativeContainerMessage>> TYPES = List.of(NativeContainerMessage.TYPE, NativeContainerMessage.CURRENT_TYPE, NativeContainerMessage.FAMILIES_TYPE, NativeContainerMessage.WORKSTATIONS_TYPE);

    public static void register(final BedrockProtocol protocol) {
        // Container id, container type, block position, unique id of the entity (-1 for a block).
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_OPEN, null, wrapper -> {
            // The Bedrock packet never reaches the Java client as it is; every effect below is
            // sent as a newly built Java packet instead.
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final byte containerId = wrapper.read(Types.BYTE);
            final ContainerType type = ContainerType.getByValue(wrapper.read(Types.BYTE));
            final BlockPosition position = wrapper.read(BedrockTypes.BLOCK_POSITION);
            // The position is kept only when the entity id is -1, meaning a block; an entity's
            // container gets a null position, so no block tag is looked up for it later.
            final BlockPosition block = wrapper.read(BedrockTypes.VAR_LONG) == -1L ? position : null;
            // Any open drops an older chest still waiting for contents, so later contents cannot
            // be taken for the wrong container.
            user.remove(PendingChest.class);
            // A type byte that maps to no ContainerType is treated as NONE, falls into the default
            // branch and is closed again.
            switch (type == null ? ContainerType.NONE : type) {
                case INVENTORY -> open(user, user.get(InventoryTracker.class).getInventoryContainer(), "container.inventory");
                case WORKBENCH -> open(user, new CraftingTableContainer(user, containerId, title(user, "container.crafting"), block), "container.crafting");
                case FURNACE, BLAST_FURNACE, SMOKER -> {
                    // FURNACE gives container.furnace, SMOKER gives container.smoker, and the only
                    // remaining case, BLAST_FURNACE, gives container.blast_furnace.
                    final String key = type == ContainerType.FURNACE ? "container.furnace" : type == ContainerType.SMOKER ? "container.smoker" : "container.blast_furnace";
                    open(user, new FurnaceContainer(user, containerId, type, title(user, key), block), key);
                }
                case DISPENSER, DROPPER -> {
                    final String key = type == ContainerType.DISPENSER ? "container.dispenser" : "container.dropper";
                    open(user, new Generic3x3Container(user, containerId, type, title(user, key), block), key);
                }
                case HOPPER, MINECART_HOPPER -> open(user, new HopperContainer(user, containerId, type, title(user, "container.hopper"), block), "container.hopper");
                // A chest's size is only known from the contents the server sends next.
                case CONTAINER, MINECART_CHEST, CHEST_BOAT -> user.put(new PendingChest(containerId, type, block));
                // A screen the Java client cannot show is closed again, so the server does not wait on it.
                default -> PacketFactory.sendBedrockContainerClose(user, containerId, type == null ? ContainerType.NONE : type);
            }
        });
        // Container id, property, value; furnaces show their progress.
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_SET_DATA, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final byte containerId = wrapper.read(Types.BYTE);
            final int property = wrapper.read(BedrockTypes.VAR_INT);
            final int value = wrapper.read(BedrockTypes.VAR_INT);
            // All three fields are read first, so data for another id, or for a container that is
            // not a furnace, is read and then ignored.
            if (!(user.get(InventoryTracker.class).getCurrentContainer() instanceof final FurnaceContainer furnace) || furnace.containerId() != containerId) return;
            // The raw Bedrock property is stored before the remapping below.
            furnace.setServerData(property, value);
            // Bedrock 0 cooking, 1 burning, 2 burn duration; Java 0 burning, 1 burn duration, 2 cooking, 3 cooking duration.
            switch (property) {
                case 0 -> {
                    javaData(user, furnace, 2, value);
                    // Bedrock sends no cooking duration, so one is supplied: 200 for a furnace,
                    // 100 for a blast furnace or smoker. A cooking value of 100 in a furnace
                    // therefore fills half of the Java arrow.
                    javaData(user, furnace, 3, furnace.type() == ContainerType.FURNACE ? 200 : 100);
                }
                case 1 -> javaData(user, furnace, 0, value);
                case 2 -> javaData(user, furnace, 1, value);
                default -> {
                }
            }
            // Runs after every matched property, unknown ones included, so the native cooking
            // screen sees each stored change.
            NativeCookingUiState.sendUpdate(user);
        });
    }

    /**
     * The chest the server opened last, once its contents give its size: 27 or 54 slots a chest,
     * 5 a hopper-like container, any other size a logical chest. Null when nothing waits for these
     * contents or the size fits no chest; the server is then told it closed.
     */
    static Container openPendingChest(final UserConnection user, final byte containerId, final int size) {
        // Only the latest pending chest is kept, and it only matches contents sent for its own
        // container id.
        final PendingChest pending = user.get(PendingChest.class);
        if (pending == null || pending.containerId() != containerId) return null;
        user.remove(PendingChest.class);
        // The block tag comes from the tracked chunk block state at the recorded position; for an
        // entity's container it stays null, so only the size picks the key.
        final String tag = pending.position() == null ? null : user.get(BlockStateRewriter.class).tag(user.get(ChunkTracker.class).getBlockState(pending.position()));
        // Size 5 wins over any tag, the block tag comes next, and only then does the size choose
        // between chests. For example, a barrel with 27 slots gives container.barrel, and 54 slots
        // on an untagged block give container.chestDouble.
        final String key = size == 5 ? "container.hopper" : "ender_chest".equals(tag) ? "container.enderchest" : "shulker_box".equals(tag) ? "container.shulkerBox"
                : "barrel".equals(tag) ? "container.barrel" : size == 54 ? "container.chestDouble" : "container.chest";
        // Only the plain CONTAINER type may become a hopper or a logical chest. A MINECART_CHEST
        // reporting 5 slots passes neither test and is closed.
        final boolean plain = pending.type() == ContainerType.CONTAINER;
        final Container container;
        if (size == 5 && plain) {
            container = new HopperContainer(user, containerId, pending.type(), title(user, key), pending.position());
        } else if (size == 27 || size == 54) {
            container = new ChestContainer(user, containerId, pending.type(), title(user, key), pending.position(), size);
        } else if (plain && size >= ContainerUi.Kind.MIN_LOGICAL_SLOTS && size <= ContainerUi.Kind.MAX_LOGICAL_SLOTS) {
            // A logical chest gets neither the pending type nor a position; its size must lie
            // within the Kind's logical slot range.
            container = ChestContainer.logical(user, containerId, title(user, key), size);
        } else {
            // No Java screen is opened in this case and the caller receives null.
            PacketFactory.sendBedrockContainerClose(user, containerId, pending.type());
            return null;
        }
        // The key chosen above names both the Java screen and the native title.
        open(user, container, key);
        return container;
    }

    /**
     * Drops a chest still waiting for its contents when the server closes it.
     */
    static void forgetPendingChest(final UserConnection user, final byte containerId) {
        final PendingChest pending = user.get(PendingChest.class);
        // A close for a different container id leaves the pending chest in place.
        if (pending != null && pending.containerId() == containerId) user.remove(PendingChest.class);
    }

    /**
     * Makes the container the open one and shows it: the player's inventory binds the screen the
     * client asked for and replays the clicks made before it opened; any other container opens its
     * Java screen. The player crafting book, the cooking screen and the native container session
     * then follow the new container.
     */
    static void open(final UserConnection user, final Container container, final String titleKey) {
        // Registered first, so the trackers and native state below see this container as the open
        // one.
        user.get(InventoryTracker.class).openContainer(container);
        if (container instanceof InventoryContainer) {
            // The player inventory sends no OPEN_SCREEN of its own; the screen tracker is marked
            // opened, and clicks queued before it are replayed for this container.
            user.get(PlayerInventoryScreenTracker.class).opened();
            user.get(InventoryRequestTracker.class).handleInventoryOpen(container);
        } else {
            final PacketWrapper screen = PacketWrapper.create(ClientboundPackets26_3.OPEN_SCREEN, user);
            screen.write(Types.VAR_INT, (int) container.javaContainerId());
            screen.write(Types.VAR_INT, menuType(container));
            // The title is looked up by key in the resource pack texts and sent as NBT, matching
            // what title() gives the container itself.
            screen.write(Types.TAG, TextUtil.stringToNbt(user.get(ResourcePackStorage.class).getTexts().get(titleKey)));
            screen.send(BedrockProtocol.class);
        }
        user.get(NativePlayerRecipeState.class).containerOpened(container);
        final ContainerUi.Title title = new ContainerUi.Title(titleKey, true);
        NativeCookingUiState.sendOpening(user, title);
        startNativeSession(user, container, title);
    }

    /**
     * Resolves a translation key through the resource pack texts into the TextComponent that
     * container constructors take as their title.
     */
    static TextComponent title(final UserConnection user, final String key) {
        return TextUtil.stringToTextComponent(user.get(ResourcePackStorage.class).getTexts().get(key));
    }

    /**
     * The Java menu type id: generic_9x1 to generic_9x6 are 0 to 5, generic_3x3 6, blast_furnace
     * 10, crafting 12, furnace 14, hopper 16, merchant 19, smoker 22.
     */
    private static int menuType(final Container container) {
        return switch (container) {
            // Rows minus one: 27 slots give 2 (generic_9x3) and 54 give 5 (generic_9x6).
            case final ChestContainer chest -> chest.javaSize() / 9 - 1;
            case final HopperContainer hopper -> 16;
            case final Generic3x3Container dispenser -> 6;
            case final CraftingTableContainer crafting -> 12;
            case final FurnaceContainer furnace -> furnace.type() == ContainerType.BLAST_FURNACE ? 10 : furnace.type() == ContainerType.SMOKER ? 22 : 14;
            case final MerchantContainer merchant -> 19;
            // Any container class without a case here throws, so a new container type passed to
            // open() needs an entry.
            default -> throw new IllegalArgumentException("No Java menu for " + container.type());
        };
    }

    /**
     * Offers a storage container to the client's native screen on the newest input channel it
     * registered for the container's kind; format 1 carries no actions, format 2 always does, and
     * the later formats fall back to none when no action backend binds.
     */
    private static void startNativeSession(final UserConnection user, final Container container, final ContainerUi.Title title) {
        final NativeContainerUiState state = user.get(NativeContainerUiState.class);
        // Actions are cleared first, so a container with no native kind does not keep the previous
        // container's actions.
        state.clearActions();
        final ContainerUi.Kind kind = nativeKind(user, container);
        if (kind == null) return;
        // Tries formats from the newest down to the kind's minimum. With four channels and a
        // minimum of 2, it tries 4, 3 and then 2; the first channel with a nonzero context is
        // used.
        for (int format = CHANNELS.size(); format >= kind.minimumFormat(); format--) {
            final int context = ResourcePackStorage.nativeUiContext(user, CHANNELS.get(format - 1));
            // A zero context means the client has no registration on that channel, so the next
            // lower format is tried.
            if (context == 0) continue;
            final ContainerUi presentation = ContainerUi.forContext(user.get(ResourcePackStorage.class).getJsonUiProgram(), title, format != 1);
            // The byte id is read as unsigned, so -1 becomes 255 rather than a negative menu id.
            final int menu = Byte.toUnsignedInt(container.javaContainerId());
            // The action backend depends on the session: a server-authoritative inventory uses
            // NativeContainerActionBackend, and any other uses NativeContainerLegacyActions.
            NativeContainerMessage message = format == 1 ? null : state.prepareActions(context, menu, kind, container.size(), title, presentation,
                    value -> user.get(GameSessionStorage.class).isInventoryServerAuthoritative() ? NativeContainerActionBackend.create(user, value) : NativeContainerLegacyActions.create(user, value));
            // Formats 1, 3 and 4 fall back to a message without actions; format 2 does not,
            // because its messages always carry actions.
            if (message == null && format != 2) message = state.prepare(context, menu, kind, title, presentation, kind.initialData());
            // A null message ends the attempt here rather than retrying on a lower format.
            if (message == null) return;
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
            packet.write(Types.STRING, CHANNELS.get(format - 1));
            packet.write(TYPES.get(format - 1), message);
            packet.send(BedrockProtocol.class);
            // At most one native message is sent for each open.
            return;
        }
    }

    /**
     * The native screen kind of a storage container; a 27-slot chest by the block it stands in.
     */
    private static ContainerUi.Kind nativeKind(final UserConnection user, final Container container) {
        // Containers that NativeStorageContainers does not support get no native session at all.
        if (!NativeStorageContainers.supported(container)) return null;
        final ContainerUi.Kind kind;
        if (container instanceof final ChestContainer chest && chest.logical()) {
            kind = ContainerUi.Kind.LOGICAL_CHEST;
        } else if (container instanceof HopperContainer) {
            kind = ContainerUi.Kind.HOPPER;
        } else if (container instanceof Generic3x3Container) {
            kind = container.type() == ContainerType.DISPENSER ? ContainerUi.Kind.DISPENSER : ContainerUi.Kind.DROPPER;
        } else if (container.size() == 54) {
            kind = ContainerUi.Kind.CHEST_6_ROWS;
        } else {
            final String tag = container.position() == null ? null : user.get(BlockStateRewriter.class).tag(user.get(ChunkTracker.class).getBlockState(container.position()));
            kind = "ender_chest".equals(tag) ? ContainerUi.Kind.ENDER_CHEST : "shulker_box".equals(tag) ? ContainerUi.Kind.SHULKER_BOX
                    : "barrel".equals(tag) ? ContainerUi.Kind.BARREL : ContainerUi.Kind.CHEST_3_ROWS;
        }
        // The chosen kind must still be accepted for this container; otherwise no native session
        // starts.
        return NativeStorageContainers.matches(container, kind) ? kind : null;
    }

    /**
     * The Java data packet carries the property and the value as shorts, so both ints are narrowed
     * by the casts below.
     */
    private static void javaData(final UserConnection user, final Container container, final int property, final int value) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_SET_DATA, user);
        packet.write(Types.VAR_INT, (int) container.javaContainerId());
        packet.write(Types.SHORT, (short) property);
        packet.write(Types.SHORT, (short) value);
        packet.send(BedrockProtocol.class);
    }

    /**
     * A chest the server opened whose contents have not arrived yet; the position is null for an
     * entity's container.
     */
    record PendingChest(byte containerId, ContainerType type, BlockPosition position) implements StorableObject {
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private ContainerPackets() {
    }

}
