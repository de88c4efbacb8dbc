/*
 * Provides auto-place actions for native container screens when the inventory is not
 * server-authoritative, by sending a normal inventory transaction and updating the tracked items
 * itself. create binds to the tracked current container only for non-logical kinds whose id and
 * storage kind match the message, and returns null otherwise. Action slots are not cached: each
 * check resolves them again through NativeContainerActionSlots, and they are empty whenever
 * current() fails. A successful placement sends the transaction, updates both containers locally,
 * then pushes their full contents to the Java client.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryActionData;
import net.draberia.viabedrock.protocol.model.inventory.InventorySource;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class NativeContainerLegacyActions implements NativeContainerUiState.Actions {
    private final UserConnection user;
    private final Container menu;
    private final int menuId;
    private final ContainerUi.Kind kind;
    private final String title;
    private final ContainerUi program;

    private NativeContainerLegacyActions(final UserConnection user, final Container menu, final NativeContainerMessage message) {
        this.user = user;
        this.menu = menu;
        this.menuId = message.menuId();
        this.kind = message.kind();
        this.title = message.conditionTitle();
        this.program = message.ui(user.get(ResourcePackStorage.class).getJsonUiProgram());
    }

    public static NativeContainerLegacyActions create(final UserConnection user, final NativeContainerMessage message) {
        final Container menu = user.get(InventoryTracker.class).getCurrentContainer();
        return !user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            && !message.kind().logical()
            && NativeStorageContainers.matches(menu, message.kind())
            && Byte.toUnsignedInt(menu.javaContainerId()) == message.menuId() ? new NativeContainerLegacyActions(user, menu, message) : null;
    }

    @Override
    public boolean current() {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        return !this.user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            && inventory.getCurrentContainer() == this.menu && inventory.getPendingCloseContainer() == null;
    }

    private Set<Integer> actionSlots() {
        return this.current() ? NativeContainerActionSlots.resolve(this.user, this.menu, this.menuId, this.kind, this.title, this.program) : Set.of();
    }

    @Override
    public boolean hasActions() {
        return !this.actionSlots().isEmpty();
    }

    @Override
    public boolean autoPlaceOne(final int revision, final int sourceSlot) {
        // Stack limits and merge rules come from the session's ItemRewriter. The sender lambda
        // wraps the transaction in a serverbound INVENTORY_TRANSACTION packet, using the
        // rewriter's transaction type.
        final boolean sent = this.autoPlaceOne(
            sourceSlot,
            this.user.get(ItemRewriter.class)::maxStackSize,
            this.user.get(ItemRewriter.class)::canMerge,
            transaction -> {
                final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, this.user);
                packet.write(this.user.get(InventoryTransactionRewriter.class).getInventoryTransactionType(), transaction);
                packet.sendToServer(BedrockProtocol.class);
            }
        );
        if (sent) {
            // Both containers are resent because the overload below changed one menu slot and one
            // inventory slot locally, and the Java client's copies must follow those changes.
            PacketFactory.sendJavaContainerSetContent(this.user, this.menu);
            PacketFactory.sendJavaContainerSetContent(this.user, this.user.get(InventoryTracker.class).getInventoryContainer());
        }
        return sent;
    }

    /**
     * Takes stack size, merge rule and sending as parameters; the public overload wires them to
     * the ItemRewriter and a packet send.
     */
    boolean autoPlaceOne(
        final int sourceSlot,
        final ToIntFunction<BedrockItem> maximumStackSize,
        final BiPredicate<BedrockItem, BedrockItem> canMerge,
        final Consumer<BedrockInventoryTransaction> sender
    ) {
        // Rejects any slot the resolved UI does not offer for action, and any index outside the
        // menu.
        if (!this.actionSlots().contains(sourceSlot) || sourceSlot < 0 || sourceSlot >= this.menu.size()) return false;
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem source = this.menu.getItem(sourceSlot);
        // The final predicate accepts every inventory slot, so the plan may pick any of them as
        // the destination. A null plan aborts with nothing sent and nothing changed.
        final var plan = NativeContainerTransfer.plan(source, inventory.getItems(), maximumStackSize.applyAsInt(source), canMerge, slot -> true);
        if (plan == null) return false;
        // The transaction pairs two actions: the menu slot moving from sourceBefore to
        // sourceAfter, and the chosen inventory slot moving from destinationBefore to
        // destinationAfter.
        final BedrockInventoryTransaction transaction = new BedrockInventoryTransaction(
            0,
            List.of(),
            List.of(
                new InventoryActionData(source(this.menu), sourceSlot, plan.sourceBefore(), plan.sourceAfter()),
                new InventoryActionData(source(inventory), plan.destinationSlot(), plan.destinationBefore(), plan.destinationAfter())
            ),
            ComplexInventoryTransaction_Type.NormalTransaction,
            new InventoryTransactionData.NormalTransactionData()
        );
        // The packet is sent before the local items change, so the before-states it carries are
        // the same items the tracker held when the plan was made.
        sender.accept(transaction);
        this.menu.setItem(sourceSlot, plan.sourceAfter());
        inventory.setItem(plan.destinationSlot(), plan.destinationAfter());
        return true;
    }

    private static InventorySource source(final Container container) {
        // Both sides of the transfer use the container's own id as a Container_Inventory source
        // with no flags.
        return new InventorySource(InventorySourceType.Container_Inventory, container.containerId(), InventorySourceFlags.No_Flag);
    }

}
