/*
 * Shared packet builders for container and inventory work: replaying a held Bedrock packet,
 * filling a Java container window, closing a Bedrock container, and encoding Bedrock item stack
 * requests. sendBedrockInventoryRequest first lets tracked requests capture a prediction from
 * InventoryTracker, then encodes each request into a scratch buffer through writeInventoryRequest,
 * which hands each action to writeAction and each slot reference to writeSlot.
 * writeInventoryRequest is public so other packet writers can reuse the same request encoding.
 */
package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Builds and sends the packets several storages share.
 */
public final class PacketFactory {

    /**
     * Runs a held Bedrock packet through the translator as if it had just arrived.
     */
    public static void replayClientbound(final PacketWrapper wrapper) {
        final UserConnection user = wrapper.user();
        // The start index is taken from the connection's current pipeline, one past
        // BedrockProtocol's position.
        user.transform(wrapper, Direction.CLIENTBOUND, user.protocolIndex(BedrockProtocol.class) + 1);
    }

    /**
     * Resends the whole Java window of a container (its slots, then the player's inventory) with
     * the cursor item.
     */
    public static void sendJavaContainerSetContent(final UserConnection user, final Container container) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_SET_CONTENT, user);
        // Container id and revision are narrowed to int and written as varints.
        packet.write(Types.VAR_INT, (int) container.javaContainerId());
        packet.write(Types.VAR_INT, (int) container.serverRevision());
        // Each stored item passes through ItemRewriter; the array length becomes the slot count,
        // so the window size follows javaItems().
        final Item[] javaItems = Arrays.stream(container.javaItems()).map(items::javaItem).toArray(Item[]::new);
        packet.write(Types.VAR_INT, javaItems.length);
        for (final Item item : javaItems) packet.write(VersionedTypes.V26_3.item, item);
        // The cursor item is slot 0 of the HUD container, written after all window slots.
        packet.write(VersionedTypes.V26_3.item, items.javaItem(user.get(InventoryTracker.class).getHudContainer().getItem(0)));
        packet.send(BedrockProtocol.class);
    }

    /**
     * Container id and type go out as single bytes; the type value is cast to byte, so only its
     * low eight bits are sent.
     */
    public static void sendBedrockContainerClose(final UserConnection user, final byte containerId, final ContainerType type) {
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.CONTAINER_CLOSE, user);
        packet.write(Types.BYTE, containerId);
        packet.write(Types.BYTE, (byte) type.getValue());
        packet.write(Types.BOOLEAN, false); // Server initiated
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * Sends Bedrock ItemStackRequest: each request's id, actions, filter strings and text origin.
     * A tracked request sent without a captured prediction captures the state it predicted now,
     * so its response can be reconciled or rolled back.
     */
    public static void sendBedrockInventoryRequest(final UserConnection user, final ItemStackRequestInfo[] requests) {
        // Predictions are captured before any bytes are written; a request that already holds one
        // keeps it, and an id the tracker does not know is ignored.
        for (final ItemStackRequestInfo request : requests) {
            final InventoryRequestStorage tracked = user.get(InventoryRequestTracker.class).getRequest(request.requestId());
            if (tracked != null && !tracked.hasPrediction()) tracked.capturePrediction(user.get(InventoryTracker.class));
        }
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.ITEM_STACK_REQUEST, user);
        // Only the request count carries a prefix; each request follows as raw bytes with no
        // length of its own.
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, requests.length);
        for (final ItemStackRequestInfo request : requests) {
            // Each request is encoded into its own buffer and copied out; the finally releases the
            // buffer even when encoding throws.
            final ByteBuf data = io.netty.buffer.Unpooled.buffer();
            try {
                writeInventoryRequest(user, data, request);
                final byte[] bytes = new byte[data.readableBytes()];
                data.readBytes(bytes);
                packet.write(Types.REMAINING_BYTES, bytes);
            } finally {
                data.release();
            }
        }
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * One item stack request: its id, actions (each type as an unsigned varint, then again as a
     * byte), filter strings and text origin. The auth input carries one in this form too.
     */
    public static void writeInventoryRequest(final UserConnection user, final ByteBuf buffer, final ItemStackRequestInfo request) {
        // The request id is a signed varint, while the action count is unsigned.
        BedrockTypes.VAR_INT.write(buffer, request.requestId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, request.actions().size());
        for (final ItemStackRequestAction action : request.actions()) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, action.getType().getValue());
            buffer.writeByte(action.getType().getValue());
            writeAction(user, buffer, action);
        }
        BedrockTypes.STRING_ARRAY.write(buffer, request.filterStrings().toArray(String[]::new));
        // The origin value ends the request as a little-endian 32-bit int.
        buffer.writeIntLE(request.origin().getValue());
    }

    /**
     * Each case matches one action record by type and writes its fields in a fixed order;
     * single-byte fields such as counts keep only their low eight bits.
     */
    private static void writeAction(final UserConnection user, final ByteBuf buffer, final ItemStackRequestAction action) {
        switch (action) {
            case ItemStackRequestAction.TakeAction a -> {
                // Take and Place share one layout: count byte, source slot, destination slot.
                buffer.writeByte(a.count());
                writeSlot(buffer, a.source());
                writeSlot(buffer, a.destination());
            }
            case ItemStackRequestAction.PlaceAction a -> {
                buffer.writeByte(a.count());
                writeSlot(buffer, a.source());
                writeSlot(buffer, a.destination());
            }
            case ItemStackRequestAction.SwapAction a -> {
                // A swap has no count, only the two slots.
                writeSlot(buffer, a.source());
                writeSlot(buffer, a.destination());
            }
            case ItemStackRequestAction.DropAction a -> {
                buffer.writeByte(a.count());
                writeSlot(buffer, a.item());
                // The randomly flag follows the slot as one boolean byte.
                buffer.writeBoolean(a.randomly());
            }
            case ItemStackRequestAction.DestroyAction a -> {
                buffer.writeByte(a.count());
                writeSlot(buffer, a.item());
            }
            case ItemStackRequestAction.ConsumeAction a -> {
                buffer.writeByte(a.count());
                writeSlot(buffer, a.item());
            }
            // A create action carries only its result slot as one byte.
            case ItemStackRequestAction.CreateAction a -> buffer.writeByte(a.resultSlot());
            case ItemStackRequestAction.BeaconPaymentAction a -> {
                // Both beacon effects are signed varints.
                BedrockTypes.VAR_INT.write(buffer, a.primaryEvent());
                BedrockTypes.VAR_INT.write(buffer, a.secondaryEvent());
            }
            case ItemStackRequestAction.MineBlockAction a -> {
                BedrockTypes.VAR_INT.write(buffer, a.hotbarSlot());
                BedrockTypes.VAR_INT.write(buffer, a.predictedDurability());
                // The stack network id is a little-endian int, as in writeSlot.
                buffer.writeIntLE(a.stackNetworkId());
            }
            case ItemStackRequestAction.CraftRecipeAction a -> {
                // Recipe network id as an unsigned varint, then the craft count as one byte; the
                // creative craft below has the same shape.
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, a.recipeNetworkId());
                buffer.writeByte(a.numberOfRequestedCrafts());
            }
            case ItemStackRequestAction.CraftCreativeAction a -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, a.creativeItemNetworkId());
                buffer.writeByte(a.numberOfRequestedCrafts());
            }
            case ItemStackRequestAction.CraftRecipeOptionalAction a -> {
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, a.recipeNetworkId());
                // Unlike the other crafts, the second field here is a little-endian int rather
                // than a byte.
                buffer.writeIntLE(a.filteredStringIndex());
            }
            case ItemStackRequestAction.CraftLoomAction a -> {
                // Loom pattern as a string, then the times crafted as one byte.
                BedrockTypes.STRING.write(buffer, a.pattern());
                buffer.writeByte(a.timesCrafted());
            }
            // Each result by name: descriptor kind 1 (0 for air) as an unsigned varint and a byte,
            // name and auxiliary value, then the count, block runtime id and extra data of the stack.
            case ItemStackRequestAction.CraftResultsDeprecatedAction a -> {
                final ItemRewriter items = user.get(ItemRewriter.class);
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, a.resultItems().size());
                for (final BedrockItem item : a.resultItems()) {
                    // Each result is first encoded in the connection's normal item format into a
                    // scratch buffer, whose fields are then read back and rewritten in descriptor
                    // form.
                    final ByteBuf stack = io.netty.buffer.Unpooled.buffer();
                    try {
                        items.itemType().write(stack, item);
                        // The name is looked up before the buffer is read; an empty item has no
                        // name and so becomes kind 0 with neither name nor aux value.
                        final String name = item.isEmpty() ? null : items.getItemRegistry().identifier(item);
                        // These two leading bytes are skipped and not copied to the output.
                        stack.skipBytes(2);
                        final int count = stack.readUnsignedShortLE();
                        // The value read here becomes the aux value written after the name.
                        final int data = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(stack);
                        // The optional varint after the flag is read only to move past it, so it
                        // is dropped from the output.
                        if (stack.readBoolean()) BedrockTypes.VAR_INT.read(stack);
                        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, name == null ? 0 : 1);
                        buffer.writeByte(name == null ? 0 : 1);
                        if (name != null) {
                            BedrockTypes.STRING.write(buffer, name);
                            BedrockTypes.VAR_INT.write(buffer, data);
                        }
                        buffer.writeShortLE(count);
                        // writeBytes copies only the unread rest of the scratch buffer, the part
                        // of the stack after the fields consumed above.
                        buffer.writeBytes(stack);
                    } finally {
                        stack.release();
                    }
                }
                // The times crafted byte follows the whole result list.
                buffer.writeByte(a.timesCrafted());
            }
            // The recipe, the crafts, then each ingredient: its descriptor kind as an unsigned
            // varint and a byte, its fields, then its count as an unsigned short.
            case ItemStackRequestAction.CraftRecipeAutoAction a -> {
                // The recipe id and craft count lead; the ingredient count then states how many
                // descriptors follow.
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, a.recipeNetworkId());
                buffer.writeByte(a.numberOfRequestedCrafts());
                BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, a.ingredients().size());
                for (final ItemDescriptor ingredient : a.ingredients()) {
                    BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, ingredient.getType().getValue());
                    buffer.writeByte(ingredient.getType().getValue());
                    // Each descriptor kind adds its own fields; an invalid descriptor adds none,
                    // so only its kind and amount are written.
                    switch (ingredient) {
                        case ItemDescriptor.ItemNameDescriptor name -> {
                            BedrockTypes.STRING.write(buffer, name.fullName());
                            BedrockTypes.VAR_INT.write(buffer, name.auxValue());
                        }
                        case ItemDescriptor.MolangDescriptor molang -> {
                            BedrockTypes.STRING.write(buffer, molang.tagExpression());
                            // The molang version is a little-endian short after the expression.
                            buffer.writeShortLE(molang.molangVersion());
                        }
                        case ItemDescriptor.ItemTagDescriptor tag -> BedrockTypes.STRING.write(buffer, tag.itemTag());
                        case ItemDescriptor.InvalidDescriptor invalid -> {
                        }
                    }
                    buffer.writeShortLE(ingredient.amount());
                }
            }
        }
    }

    /**
     * Container name, slot, stack network id (a little-endian int).
     */
    private static void writeSlot(final ByteBuf buffer, final ItemStackRequestSlotInfo slot) {
        // The slot index is one byte, so only its low eight bits are sent.
        BedrockTypes.FULL_CONTAINER_NAME.write(buffer, slot.container());
        buffer.writeByte(slot.slot());
        buffer.writeIntLE(slot.netId());
    }

    private PacketFactory() {
    }

}
