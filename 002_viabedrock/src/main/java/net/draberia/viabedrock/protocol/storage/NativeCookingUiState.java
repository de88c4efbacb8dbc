/*
 * Mirrors a Java furnace, blast furnace or smoker menu to the client as a native cooking screen
 * and accepts the client's native inputs for it. sendOpening binds the state to the open
 * furnace-type container through begin, and sendUpdate and after republish through publish.
 * publish sends either a full NativeCookingMessage snapshot on the inputs channel, or a lighter
 * NativeCookingProgress when only the container's data revision moved. Recipe presses, source taps
 * and drags, held-quantity transfers, bundle actions and search queries are accepted only while
 * they match the last published message and carry a request sequence above lastRequestSequence.
 * The publishing and handlingAction flags keep publications and actions from nesting, and clear
 * drops the whole binding.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingControl;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.NativeBundleActionSession;
import net.draberia.viabedrock.api.model.container.NativeBundleInputSession;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingNavigation;
import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeOrder;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.NativeRecipeSearch;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.ItemCookingProperties;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * Stored per user connection; one instance binds at most one cooking menu at a time, identified by
 * container, tracker, generation and sequence together.
 */
public final class NativeCookingUiState extends StoredObject {

    /**
     * Incremented by each successful begin and stamped into every message as its sequence. begin
     * refuses once it reaches Long.MAX_VALUE, so it never wraps. clear keeps it, so sequences keep
     * rising across openings.
     */
    private long sequence;
    /**
     * The InventoryTracker that was current at begin. ownsMenu compares it by identity, so a
     * replaced tracker ends ownership even if the container looks the same.
     */
    private InventoryTracker inventoryOwner;
    private FurnaceContainer container;
    /**
     * Container generation captured at begin. If the same container object is reopened under a new
     * generation, ownsMenu fails and the stale binding is dropped.
     */
    private long generation;
    private ContainerUi.Title title;
    private CookingRecipeCatalog catalog;
    private CookingUi ui;
    private FurnaceOptions options;
    private NativeCookingMessage message;
    /**
     * Copies of station, player and cursor items taken at the last snapshot. currentAuthority
     * compares them with Arrays.equals, catching item changes that did not move a server revision.
     */
    private BedrockItem[] stationItems;
    private BedrockItem[] playerItems;
    private BedrockItem[] cursorItems;
    /**
     * The server data revision last delivered, through either a snapshot or a progress update.
     * update sends progress only when the container's value differs from this.
     */
    private long dataRevision;
    /**
     * Set for the duration of publish; any nested publish is dropped rather than queued.
     */
    private boolean publishing;
    /**
     * Set around every click a handler issues, so publish and flushHeldQuantity stay out while
     * container state is mid-change.
     */
    private boolean handlingAction;
    /**
     * The primary press that placed a recipe. Later phases of the same gesture whose button is in
     * gestureCommands are acknowledged without placing again.
     */
    private NativeCookingAction gesture;
    /**
     * A gamepad primary press seen at phase 1. It lets the following placement run with a
     * non-empty cursor and is cleared by a matching phase 2 release or by the placement itself.
     */
    private NativeCookingAction focus;
    private Set<String> gestureCommands = Set.of();
    /**
     * Request-sequence high-water mark. Every handler rejects a request at or below it, so
     * replayed or reordered requests are ignored. clear resets it to 0.
     */
    private long lastRequestSequence;
    /**
     * Selection the next snapshot should carry; ("", -1) means nothing is selected.
     * publishedSelection is what the last message carried. A mismatch makes currentAuthority
     * false, which forces a new snapshot.
     */
    private CookingUi.Selection selection = new CookingUi.Selection("", -1);
    private CookingUi.Selection publishedSelection;
    /**
     * These flags record whether the matching channel was last registered or unregistered, so a
     * register or unregister payload is sent only when availability changes.
     */
    private boolean actionsAdvertised;
    private boolean queriesAdvertised;
    /**
     * Set by handleQuery so the next update builds a fresh snapshot with the new search text.
     */
    private boolean searchDirty;
    private HeldQuantity heldQuantity;
    private boolean holdsAdvertised;
    private boolean sourcesAdvertised;
    /**
     * The drag action currently drawing. Only a RETIRE action that continues it may end it.
     */
    private NativeCookingSourceAction sourceDrawing;
    private boolean bundlesAdvertised;
    /**
     * Captured from each snapshot. Once it reports it is no longer current, currentAuthority
     * fails.
     */
    private NativeBundleInputSession bundleInputs;
    /**
     * Search text kept per cooking family, so furnace, blast furnace and smoker each keep their
     * own query. A family without an entry reads as "". clear does not touch it.
     */
    private final Map<CookingUi.Family, String> queries = new EnumMap<>(CookingUi.Family.class);

    public NativeCookingUiState(final UserConnection user) {
        super(user);
    }

    /**
     * The base capability needs both channels registered, a nonzero UI context for the inputs
     * channel, the PLAY state and a server-authoritative inventory. Every other capability check
     * builds on this one.
     */
    public static boolean enabled(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return channels != null
                && channels.hasChannel("viabedrock:native_cooking_inputs_v1")
                && channels.hasChannel("viabedrock:native_cooking_progress")
                && ResourcePackStorage.nativeUiContext(user, "viabedrock:native_cooking_inputs_v1") != 0
                && user.getProtocolInfo().getClientState() == State.PLAY
                && user.get(GameSessionStorage.class).isInventoryServerAuthoritative();
    }

    /**
     * Actions additionally need the v5 action-result channel. Queries, holds, sources and bundles
     * each need actions plus their own result channel.
     */
    public static boolean actionsEnabled(final UserConnection user) {
        return enabled(user)
                && user.get(ChannelStorage.class).hasChannel("viabedrock:native_cooking_action_result_v5");
    }

    public static boolean queriesEnabled(final UserConnection user) {
        return actionsEnabled(user)
                && user.get(ChannelStorage.class).hasChannel("viabedrock:native_cooking_query_result_v1");
    }

    public static boolean holdsEnabled(final UserConnection user) {
        return actionsEnabled(user)
                && user.get(ChannelStorage.class).hasChannel("viabedrock:native_cooking_hold_result_v1");
    }

    /**
     * Source actions also need the incremental drag channel, since a source drag is carried out
     * through quick-craft clicks.
     */
    public static boolean sourcesEnabled(final UserConnection user) {
        return actionsEnabled(user)
                && user.get(ChannelStorage.class).hasChannel("viabedrock:native_cooking_source_result_v1")
                && user.get(ChannelStorage.class).hasChannel("viabedrock:incremental_drag_v1");
    }

    /**
     * When sources become unavailable, any drag being drawn is cancelled first, even outside PLAY.
     */
    private void refreshSourceCapability() {
        final boolean available = sourcesEnabled(this.user());
        if (!available) {
            this.clearSourceDrawing();
        }
        // Outside PLAY nothing is sent and the flag is reset, so the next refresh in PLAY
        // registers the channel again.
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.sourcesAdvertised = false;
            return;
        }
        if (available == this.sourcesAdvertised) {
            return;
        }
        // A minecraft:register or minecraft:unregister payload whose body is the channel name
        // tells the client whether this channel is accepted.
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:native_cooking_source_v1".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.sourcesAdvertised = available;
    }

    public static boolean bundlesEnabled(final UserConnection user) {
        return actionsEnabled(user)
                && user.get(ChannelStorage.class).hasChannel("viabedrock:native_cooking_bundle_result_v1");
    }

    /**
     * Unlike the source and hold checks, losing bundle availability cancels nothing here; the flag
     * and the register or unregister payload are all it manages.
     */
    private void refreshBundleCapability() {
        final boolean available = bundlesEnabled(this.user());
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.bundlesAdvertised = false;
            return;
        }
        if (available == this.bundlesAdvertised) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:native_cooking_bundle_v1".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.bundlesAdvertised = available;
    }

    /**
     * Losing hold availability cancels any held quantity, which answers its pending callbacks with
     * false before the unregister is sent.
     */
    private void refreshHoldCapability() {
        final boolean available = holdsEnabled(this.user());
        if (!available) {
            this.cancelHeldQuantity();
        }
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.holdsAdvertised = false;
            return;
        }
        if (available == this.holdsAdvertised) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:native_cooking_hold_v1".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.holdsAdvertised = available;
    }

    private void refreshQueryCapability() {
        final boolean available = queriesEnabled(this.user());
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.queriesAdvertised = false;
            return;
        }
        if (available == this.queriesAdvertised) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:native_cooking_query_v1".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.queriesAdvertised = available;
    }

    /**
     * Each optional capability refreshes itself first, so they stay in step even when the base
     * action capability is unchanged. Leaving PLAY also wipes gesture, focus, hold and drag state.
     */
    public void refreshActionCapability() {
        this.refreshSourceCapability();
        this.refreshBundleCapability();
        this.refreshQueryCapability();
        this.refreshHoldCapability();
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.actionsAdvertised = false;
            this.clearActions();
            return;
        }
        final boolean available = actionsEnabled(this.user());
        if (!available) {
            this.clearActions();
        }
        if (available == this.actionsAdvertised) {
            return;
        }
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "viabedrock:native_cooking_action_v5".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.actionsAdvertised = available;
    }

    /**
     * Cancels a drawing drag and a held quantity, which can click the container or answer
     * callbacks. It leaves lastRequestSequence untouched, so old requests stay rejected.
     */
    private void clearActions() {
        this.clearSourceDrawing();
        this.cancelHeldQuantity();
        this.gesture = null;
        this.focus = null;
        this.gestureCommands = Set.of();
        this.selection = new CookingUi.Selection("", -1);
    }

    /**
     * Capabilities are refreshed before the enabled check, so the client learns its channel set
     * even when no screen is published.
     */
    public static void sendOpening(final UserConnection user, final ContainerUi.Title title) {
        final NativeCookingUiState state = user.get(NativeCookingUiState.class);
        if (state == null) {
            return;
        }
        state.refreshActionCapability();
        if (enabled(user)) {
            state.publish(() -> state.begin(title));
        }
    }

    /**
     * Does nothing unless a menu is bound. If the base capability has gone, the channels are
     * unregistered and the binding is dropped instead of publishing.
     */
    public static void sendUpdate(final UserConnection user) {
        final NativeCookingUiState state = user.get(NativeCookingUiState.class);
        if (state == null || state.container == null) {
            return;
        }

        if (enabled(user)) {
            state.publish(state::update);
        } else {
            state.refreshActionCapability();
            state.clear();
        }
    }

    /**
     * The intercepted packet is sent and then cancelled so it goes out exactly once and ahead of
     * the cooking update that sendUpdate sends afterwards.
     */
    public static void after(final PacketWrapper wrapper) {
        final NativeCookingUiState state = wrapper.user().get(NativeCookingUiState.class);
        if (state == null || state.container == null) {
            return;
        }

        if (!wrapper.isCancelled()) {
            wrapper.send(BedrockProtocol.class);
            wrapper.cancel();
        }
        sendUpdate(wrapper.user());
    }

    /**
     * Nested calls, and calls made while an action is being handled, return at once, so a
     * publication never interleaves with another or with a half-applied click.
     */
    private void publish(final Supplier<Publication> update) {
        if (this.publishing || this.handlingAction) {
            return;
        }

        this.publishing = true;
        try {
            // A null publication means there is nothing new to send.
            final Publication publication = update.get();
            if (publication == null) {
                return;
            }

            final PacketWrapper packet = PacketWrapper.create(
                    ClientboundPackets26_3.CUSTOM_PAYLOAD,
                    this.user()
            );
            // Publication guarantees exactly one of the two is set, so the message goes on the
            // inputs channel and progress goes on the progress channel.
            if (publication.message != null) {
                packet.write(Types.STRING, "viabedrock:native_cooking_inputs_v1");
                packet.write(NativeCookingMessage.TYPE, publication.message);
            } else {
                packet.write(Types.STRING, "viabedrock:native_cooking_progress");
                packet.write(NativeCookingProgress.TYPE, publication.progress);
            }
            packet.send(BedrockProtocol.class);
        } catch (final RuntimeException unsupported) {
            this.clear();
            ViaBedrock.getPlatform().getLogger().log(
                    Level.WARNING,
                    "Unable to publish native cooking presentation",
                    unsupported
            );
        } finally {
            this.publishing = false;
        }
    }

    /**
     * Clears first, so a refused opening leaves the state unbound.
     */
    public Publication begin(final ContainerUi.Title title) {
        this.clear();

        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        // Refuses a non-furnace-type menu, a menu with a close pending, or an exhausted sequence
        // counter.
        if (!(inventory.getCurrentContainer() instanceof final FurnaceContainer cooking)
                || inventory.getPendingCloseContainer() != null
                || this.sequence == Long.MAX_VALUE) {
            return null;
        }

        this.sequence++;
        this.inventoryOwner = inventory;
        this.container = cooking;
        this.generation = inventory.currentContainerGeneration();
        this.title = Objects.requireNonNull(title);
        // The first publication comes from update, which returns null while the container has no
        // server revision yet.
        return this.update();
    }

    /**
     * A pending hold is advanced first, so a queued pickup can finish before the state is
     * compared. Example: with no message yet a full snapshot is built. With the message current
     * and dataRevision 5 against a container value of 6, a progress update carrying 6 is returned.
     * Otherwise null is returned.
     */
    public Publication update() {
        this.flushHeldQuantity();
        if (!this.ownsMenu()) {
            this.clear();
            return null;
        }
        if (this.container.serverRevision() == 0) {
            // Nothing is published before the first server revision arrives.
            return null;
        }
        if (this.message == null || !this.currentAuthority()) {
            // The next snapshot would use updateSequence + 1, so at Long.MAX_VALUE the binding is
            // dropped rather than overflowing.
            if (this.message != null && this.message.updateSequence() == Long.MAX_VALUE) {
                this.clear();
                return null;
            }
            return new Publication(this.snapshot(), null);
        }

        if (this.dataRevision != this.container.serverDataRevision()) {
            this.dataRevision = this.container.serverDataRevision();
            return new Publication(null, new NativeCookingProgress(
                    this.message.menuId(),
                    this.message.sequence(),
                    this.message.updateSequence(),
                    this.dataRevision,
                    CookingUi.Progress.fromProperties(this.container.getData())
            ));
        }
        return null;
    }

    /**
     * Rebuilds the control the current message implies for the given mode and compares the two
     * whole records, so a control from any older message, revision set or menu fails.
     */
    public boolean current(final NativeCookingControl control) {
        return this.message != null
                && this.currentAuthority()
                && NativeCookingControl.forMessage(
                this.message,
                control.mode()
        ).equals(control);
    }

    /**
     * Reduces a recipe action to its identifying fields as an ACTIVATE control, ignoring its
     * recipe, phase and button.
     */
    public boolean current(final NativeCookingAction action) {
        return this.current(new NativeCookingControl(
                action.menuId(),
                action.sequence(),
                action.updateSequence(),
                action.menuRevision(),
                action.inventoryRevision(),
                action.cursorRevision(),
                NativeCookingControl.Mode.ACTIVATE
        ));
    }

    /**
     * Applies a source tap or drag between station slots, or retires the
     * source drag that is currently drawing.
     */
    public boolean handleSourceAction(final NativeCookingSourceAction action) {
        // A new source action must be current; a RETIRE only needs to continue the drawing one.
        // Both share the reentrancy, capability, ownership and request-sequence checks.
        if (this.handlingAction || this.publishing
                || !sourcesEnabled(this.user())
                || !this.ownsMenu()
                || action.requestSequence() <= this.lastRequestSequence) {
            return false;
        }
        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        if (action.kind() == NativeCookingSourceAction.Kind.RETIRE) {
            // Only the gesture that started the drawing may retire it.
            if (!action.continues(this.sourceDrawing)) {
                return false;
            }
            this.sourceDrawing = null;
            this.lastRequestSequence = action.requestSequence();
            // With no drag still selected on the container, retiring only forgets the drawing.
            if (!this.container.hasSelectedSourceDrag()) {
                return true;
            }
            // Quick-craft button 2 is the end stage of a Java drag, sent at slot -999. It is
            // queued while another inventory request is pending and applied at once otherwise.
            if (requests.hasPending()) {
                return requests.queueClick(
                        this.container,
                        0,
                        (short) -999,
                        (byte) 2,
                        ContainerInput.QUICK_CRAFT
                );
            }
            return this.container.handleClick(
                    0,
                    (short) -999,
                    (byte) 2,
                    ContainerInput.QUICK_CRAFT
            );
        }
        // A new tap or drag must match the current message, may not overlap a recipe gesture,
        // focus or hold, and needs the request tracker idle.
        if (!this.current(action.source())
                || this.gesture != null
                || this.focus != null
                || this.heldQuantity != null
                || !requests.canStartRecipePlacement()
                || requests.isPredictingClick()) {
            return false;
        }
        this.handlingAction = true;
        this.lastRequestSequence = action.requestSequence();
        // The binding is captured so the result can confirm the clicks did not close, replace or
        // reopen the menu.
        final FurnaceContainer owner = this.container;
        final long ownerGeneration = this.generation;
        final long expectedSequence = this.sequence;
        try {
            final boolean accepted;
            if (action.kind() == NativeCookingSourceAction.Kind.TAP) {
                accepted = owner.handleNativeSourceTap(
                        0,
                        (short) action.sourceSlot(),
                        (short) action.destinationSlot(),
                        action.quantity()
                );
            } else if (owner.beginNativeSourceDrag(
                    (short) action.sourceSlot(),
                    action.quantity()
            )) {
                // The drawing is recorded before the first add-slot click so that
                // clearSourceDrawing sees it as active and cancels the quick-craft if that click
                // is refused.
                this.sourceDrawing = action;
                // Quick-craft button 1 adds the destination slot to the drag the container just
                // began.
                accepted = owner.handleClick(
                        0,
                        (short) action.destinationSlot(),
                        (byte) 1,
                        ContainerInput.QUICK_CRAFT
                );
                if (!accepted) {
                    this.clearSourceDrawing();
                }
            } else {
                accepted = false;
            }
            // A click accepted by the container still counts as refused if the menu binding
            // changed while it ran.
            return accepted
                    && this.ownsMenu()
                    && this.container == owner
                    && this.generation == ownerGeneration
                    && this.sequence == expectedSequence;
        } finally {
            this.handlingAction = false;
        }
    }

    /**
     * The container's quick-craft is cancelled only when this state had a drag drawing and still
     * owns a menu that holds a selected drag.
     */
    private void clearSourceDrawing() {
        final boolean active = this.sourceDrawing != null;
        this.sourceDrawing = null;
        if (active && this.ownsMenu() && this.container.hasSelectedSourceDrag()) {
            this.container.cancelQuickCraft();
        }
    }

    /**
     * Starts, retires or completes a held quantity transfer between a station
     * slot and the cursor. Every action is answered through the reply callback.
     */
    public void handleHoldAction(
            final NativeCookingHoldAction action,
            final Consumer<NativeCookingHoldResult> reply
    ) {
        // Each path answers through reply or a callback stored for later, and most paths answer at
        // once.
        Objects.requireNonNull(reply);
        if (this.handlingAction
                || this.publishing
                || !holdsEnabled(this.user())
                || !this.ownsMenu()
                || action.requestSequence() <= this.lastRequestSequence) {
            reply.accept(new NativeCookingHoldResult(action, false));
            return;
        }
        if (action.phase() != NativeCookingHoldAction.Phase.START) {
            final HeldQuantity held = this.heldQuantity;
            // A continuation must match the started hold and request no more than the source and
            // cursor held together at the start. Example: 10 in the slot and 6 on the cursor allow
            // up to 16, so 17 is refused. A second COMPLETE is refused while one is still queued.
            if (held == null
                    || !action.continues(held.start)
                    || action.quantity() > held.sourceBefore.amount() + held.cursorBefore.amount()
                    || action.phase() == NativeCookingHoldAction.Phase.COMPLETE
                    && held.completion() != null) {
                reply.accept(new NativeCookingHoldResult(action, false));
                return;
            }
            this.lastRequestSequence = action.requestSequence();
            // Retiring cancels the hold, which answers the unacknowledged start and any queued
            // completion with false, and then the retire itself is answered true.
            if (action.phase() == NativeCookingHoldAction.Phase.RETIRE) {
                this.cancelHeldQuantity();
                reply.accept(new NativeCookingHoldResult(action, true));
                return;
            }
            // The completion is answered from flushHeldQuantity, possibly on a later update if the
            // request tracker is busy now.
            held.queueCompletion(action, reply);
            this.flushHeldQuantity();
            return;
        }

        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        // A hold starts only with no other hold, gesture or focus active, from the current
        // message, and with no click prediction running.
        if (this.heldQuantity != null
                || this.gesture != null
                || this.focus != null
                || !this.current(action.source())
                || requests.isPredictingClick()) {
            reply.accept(new NativeCookingHoldResult(action, false));
            return;
        }
        final BedrockItem source = this.container.getItemInJavaSlot((short) action.slot());
        final BedrockItem cursor = this.inventoryOwner.getHudContainer().getItem(0);
        // A hold starts from a stack on the cursor; an empty cursor or a missing slot item refuses
        // it.
        if (source == null || cursor.isEmpty()) {
            reply.accept(new NativeCookingHoldResult(action, false));
            return;
        }
        // The start is answered inside flushHeldQuantity once the cursor return has been applied,
        // or with false if the hold is cancelled first.
        this.heldQuantity = new HeldQuantity(action, source, cursor, reply);
        this.lastRequestSequence = action.requestSequence();
        this.flushHeldQuantity();
    }

    /**
     * Advances the current hold once no inventory request or click prediction
     * is outstanding: first returns the cursor to the slot, then picks up the
     * completed quantity.
     */
    private void flushHeldQuantity() {
        final HeldQuantity held = this.heldQuantity;
        // Skipped while an action is being handled, which includes this method's own clicks.
        if (held == null || this.handlingAction) {
            return;
        }
        // The hold is dropped once holds are disabled, the menu is no longer owned, or the open
        // menu's sequence or id differs from the one the hold started on.
        if (!holdsEnabled(this.user())
                || !this.ownsMenu()
                || this.sequence != held.start.source().sequence()
                || Byte.toUnsignedInt(this.container.javaContainerId()) != held.start.source().menuId()) {
            this.cancelHeldQuantity();
            return;
        }
        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        // Otherwise the hold simply waits; update calls this again on the next change.
        if (!requests.canStartRecipePlacement() || requests.isPredictingClick()) {
            return;
        }

        // Step one: the slot and cursor must still equal the snapshots taken at start, and then
        // the cursor stack is returned into the slot.
        if (held.item == null) {
            final BedrockItem source = this.container.getItemInJavaSlot((short) held.start.slot());
            final BedrockItem cursor = this.inventoryOwner.getHudContainer().getItem(0);
            if (!this.matchesHeldItem(source, held.sourceBefore)
                    || !this.matchesHeldItem(cursor, held.cursorBefore)) {
                this.cancelHeldQuantity();
                return;
            }
            final boolean accepted;
            this.handlingAction = true;
            try {
                accepted = this.container.handleNativeCursorReturn(0, (short) held.start.slot());
            } finally {
                this.handlingAction = false;
            }
            if (!accepted) {
                this.cancelHeldQuantity();
                return;
            }
            // If the hold was dropped during the click, cancelHeldQuantity has already answered
            // it.
            if (this.heldQuantity != held) {
                return;
            }
            // The merged slot stack becomes the baseline the later pickup is checked against, and
            // only then is the start acknowledged.
            held.item = this.container.getItemInJavaSlot((short) held.start.slot());
            final Consumer<NativeCookingHoldResult> startReply = held.startReply;
            held.startReply = null;
            startReply.accept(new NativeCookingHoldResult(held.start, true));
            return;
        }
        // Step two waits until a COMPLETE has been queued.
        if (held.completion() == null) {
            return;
        }

        final BedrockItem item = this.container.getItemInJavaSlot((short) held.start.slot());
        final BedrockItem cursor = this.inventoryOwner.getHudContainer().getItem(0);
        // The hold is detached before the pickup, so the completion is answered exactly once
        // whatever the click does.
        this.heldQuantity = null;
        boolean accepted = false;
        // The pickup only proceeds if the slot still holds the returned stack and the cursor is empty.
        if (item != null
                && !item.isEmpty()
                && item.amount() == held.item.amount()
                && this.user().get(ItemRewriter.class).canMerge(item, held.item)
                && cursor.isEmpty()) {
            this.handlingAction = true;
            try {
                accepted = this.container.handleNativeQuantityPickup(
                        0,
                        (short) held.start.slot(),
                        held.completion().quantity()
                );
            } finally {
                this.handlingAction = false;
            }
        }
        // Answers the queued completion, with false when the checks or the pickup failed.
        held.reply(accepted);
    }

    /**
     * Detaches the hold before answering, so callbacks that re-enter see no hold. It answers the
     * start if it is still unacknowledged and then any queued completion, both with false.
     */
    private void cancelHeldQuantity() {
        final HeldQuantity held = this.heldQuantity;
        this.heldQuantity = null;
        if (held == null) {
            return;
        }
        if (held.startReply != null) {
            held.startReply.accept(new NativeCookingHoldResult(held.start, false));
        }
        held.reply(false);
    }

    /**
     * Matches when both are empty, or both are non-empty with equal amounts and mergeable items. A
     * null current never matches. Example: 4 coal against a snapshot of 4 coal matches, while 3
     * coal does not.
     */
    private boolean matchesHeldItem(final BedrockItem current, final BedrockItem expected) {
        return current != null
                && (current.isEmpty()
                ? expected.isEmpty()
                : !expected.isEmpty()
                && current.amount() == expected.amount()
                && this.user().get(ItemRewriter.class).canMerge(current, expected));
    }

    /**
     * Runs applyAction with handlingAction set, so clicks it makes cannot trigger a nested
     * publication.
     */
    public boolean handleAction(final NativeCookingAction action) {
        if (this.handlingAction || this.publishing) {
            return false;
        }
        this.handlingAction = true;
        try {
            return this.applyAction(action);
        } finally {
            this.handlingAction = false;
        }
    }

    /**
     * Returns null for a refused action. The request sequence advances once these checks pass,
     * even when the bundle session returns no outcome.
     */
    public NativeBundleActionSession.Outcome handleBundleAction(final NativeCookingBundleAction action) {
        if (this.handlingAction
                || this.publishing
                || !bundlesEnabled(this.user())
                || !this.current(action.source())
                || action.requestSequence() <= this.lastRequestSequence
                || this.gesture != null
                || this.focus != null
                || this.heldQuantity != null) {
            return null;
        }
        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        if (!requests.canStartRecipePlacement() || requests.isPredictingClick()) {
            return null;
        }
        this.handlingAction = true;
        this.lastRequestSequence = action.requestSequence();
        try {
            final NativeBundleActionSession.Outcome outcome = this.bundleInputs == null
                    ? null
                    : this.bundleInputs.execute(action);
            if (outcome == null) {
                return null;
            }
            // After a bundle outcome, the full contents of both the station and the player
            // inventory are sent back to the client.
            final InventoryTracker inventory = this.user().get(InventoryTracker.class);
            PacketFactory.sendJavaContainerSetContent(this.user(), this.container);
            PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getInventoryContainer());
            return outcome;
        } finally {
            this.handlingAction = false;
        }
    }

    /**
     * A query passes the same checks as other actions. It only records text; the snapshot built on
     * the next update applies it.
     */
    public boolean handleQuery(final NativeCookingQuery query) {
        if (this.handlingAction
                || this.publishing
                || !queriesEnabled(this.user())
                || !this.current(query.source())
                || query.requestSequence() <= this.lastRequestSequence
                || this.gesture != null
                || this.focus != null
                || this.heldQuantity != null) {
            return false;
        }
        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        if (!requests.canStartRecipePlacement() || requests.isPredictingClick()) {
            return false;
        }
        // The text is stored for the open family. Gesture, focus, hold and selection are dropped
        // because the filtered list they referred to is about to change.
        this.queries.put(this.family(), query.text());
        this.searchDirty = true;
        this.clearActions();
        this.lastRequestSequence = query.requestSequence();
        return true;
    }

    /**
     * Once held quantities, inventory authority, ownership and request order have been checked,
     * event phases are handled in order. A phase 2 primary release of the focus clears it. A later
     * phase of the placed gesture is acknowledged. Anything else must match the current message
     * and have its button allowed for the recipe.
     */
    private boolean applyAction(final NativeCookingAction action) {
        if (this.heldQuantity != null
                || !this.user().get(GameSessionStorage.class).isInventoryServerAuthoritative()
                || !this.ownsMenu()
                || action.requestSequence() <= this.lastRequestSequence) {
            return false;
        }

        if (action.eventPhase() == 2
                && this.focus != null
                && action.mode() == NativeCookingAction.Mode.PRIMARY) {
            // A release from a different gesture while a focus exists is refused and leaves the
            // focus in place.
            if (!sameGesture(this.focus, action)) {
                return false;
            }
            this.focus = null;
            this.lastRequestSequence = action.requestSequence();
            return true;
        }
        if (action.eventPhase() != 0
                && this.gesture != null
                && sameGesture(this.gesture, action)
                && this.gestureCommands.contains(action.mode().button())) {
            this.lastRequestSequence = action.requestSequence();
            // A phase 2 event with any mode but TERTIARY ends the placed gesture and clears the
            // selection, which forces a new snapshot.
            if (action.eventPhase() == 2 && action.mode() != NativeCookingAction.Mode.TERTIARY) {
                this.gesture = null;
                this.gestureCommands = Set.of();
                this.selection = new CookingUi.Selection("", -1);
            }
            return true;
        }

        if (!this.current(action)) {
            return false;
        }

        final CookingUi.MenuView view = this.message.view();
        // The buttons each recipe allows come from the UI resolved for the published view together
        // with its book.
        final CookingUi.RecipeActionScope scope = CookingUi.actionScope(this.ui.resolve(view), view.book());
        if (!scope.actions().getOrDefault(action.recipeId(), Set.of()).contains(action.mode().button())) {
            return false;
        }
        final InventoryRequestTracker requests = this.user().get(InventoryRequestTracker.class);
        if (!requests.canStartRecipePlacement() || requests.isPredictingClick()) {
            return false;
        }

        // Only a phase 0 primary press places a recipe; other allowed events are just
        // acknowledged. A gamepad primary at phase 1 (controllerInputMode 2) with nothing active
        // becomes the focus.
        if (action.mode() != NativeCookingAction.Mode.PRIMARY || action.eventPhase() != 0) {
            if (this.gesture == null
                    && this.focus == null
                    && action.mode() == NativeCookingAction.Mode.PRIMARY
                    && action.controllerInputMode() == 2
                    && action.eventPhase() == 1) {
                this.focus = action;
            }
            this.lastRequestSequence = action.requestSequence();
            return true;
        }

        // Without a focused gamepad press, a recipe is only placed while the cursor is empty.
        if (this.focus == null
                && !this.user().get(InventoryTracker.class).getHudContainer().getItem(0).isEmpty()) {
            return false;
        }
        // The binding is captured to confirm that the recipe placement clicks left the menu in
        // place.
        final FurnaceContainer expectedContainer = this.container;
        final long expectedGeneration = this.generation;
        final long expectedSequence = this.sequence;
        // A placed gesture blocks a second placement until it ends. The focus flag is passed on to
        // the container's recipe selection.
        if (this.gesture != null
                || !this.container.handleNativeRecipeSelection(
                this.catalog,
                this.catalog.recipe(action.recipeId()),
                this.focus != null
        )) {
            return false;
        }
        if (!this.ownsMenu()
                || this.container != expectedContainer
                || this.generation != expectedGeneration
                || this.sequence != expectedSequence) {
            return false;
        }

        // The selection index counts only recipes the book shows, in the book's list order. It
        // differs from publishedSelection, so the next update builds a new snapshot.
        final List<CookingUi.Recipe> visible = view.book().recipes().stream()
                .filter(recipe -> view.book().visibleRecipes().contains(recipe.id()))
                .toList();
        for (int index = 0; index < visible.size(); index++) {
            if (visible.get(index).id() == action.recipeId()) {
                this.selection = new CookingUi.Selection("recipe_book", index);
                break;
            }
        }
        this.focus = null;
        this.gesture = action;
        // Later phases of this gesture are limited to the buttons the scope allowed for its
        // recipe.
        this.gestureCommands = scope.actions().get(action.recipeId());
        this.lastRequestSequence = action.requestSequence();
        return true;
    }

    private static boolean sameGesture(
            final NativeCookingAction original,
            final NativeCookingAction action
    ) {
        // Mode, phase and request sequence are left out, so different buttons and phases of one
        // press compare as the same gesture.
        return original.menuId() == action.menuId()
                && original.sequence() == action.sequence()
                && original.updateSequence() == action.updateSequence()
                && original.menuRevision() == action.menuRevision()
                && original.inventoryRevision() == action.inventoryRevision()
                && original.cursorRevision() == action.cursorRevision()
                && original.recipeId() == action.recipeId()
                && original.controllerInputMode() == action.controllerInputMode();
    }

    /**
     * The menu is owned only while the same tracker still shows the same container under the same
     * generation and no close is pending.
     */
    private boolean ownsMenu() {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        return this.container != null
                && inventory == this.inventoryOwner
                && inventory.getCurrentContainer() == this.container
                && inventory.currentContainerGeneration() == this.generation
                && inventory.getPendingCloseContainer() == null;
    }

    /**
     * The published message stays authoritative only while the catalog is current, no search
     * change is pending, the bundle session is current, and every revision, item array, search
     * text, selection, option set and UI object equals what it described.
     */
    private boolean currentAuthority() {
        if (!this.ownsMenu()
                || this.catalog == null
                || !this.catalog.current(this.user().get(CraftingDataTracker.class))) {
            return false;
        }
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        return !this.searchDirty
                && (this.bundleInputs == null || this.bundleInputs.current())
                && this.container.serverRevision() == this.message.menuRevision()
                && inventory.getInventoryContainer().serverRevision() == this.message.inventoryRevision()
                && inventory.getHudContainer().serverRevision() == this.message.cursorRevision()
                && Arrays.equals(this.stationItems, this.container.getItems())
                && Arrays.equals(this.playerItems, inventory.getInventoryContainer().getItems())
                && Arrays.equals(this.cursorItems, inventory.getHudContainer().getItems())
                && Objects.equals(this.message.view().book().searchText(), this.queries.getOrDefault(this.family(), ""))
                && Objects.equals(this.publishedSelection, this.selection)
                && Objects.equals(this.options, this.preferences())
                && this.ui == this.user().get(ResourcePackStorage.class).getCookingUi();
    }

    /**
     * Everything the message depends on is captured before item conversion. The message is then
     * built, the captures are checked again, and fields are committed only if nothing moved.
     */
    private NativeCookingMessage snapshot() {
        final FurnaceContainer expectedContainer = this.container;
        final long expectedGeneration = this.generation;
        final long expectedSequence = this.sequence;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        final CookingRecipeCatalog catalog = this.container.recipeCatalog();
        final CookingUi ui = this.user().get(ResourcePackStorage.class).getCookingUi();
        final FurnaceOptions options = this.preferences();
        final String query = this.queries.getOrDefault(this.family(), "");
        final NativeRecipeSearch search = new NativeRecipeSearch(query, NativeRecipeSearch.Mode.COOKING);
        final CookingUi.Selection selectionBefore = this.selection;
        final NativeCookingAction gesture = this.gesture;
        final BedrockItem[] stationItems = copy(this.container.getItems());
        final BedrockItem[] playerItems = copy(inventory.getInventoryContainer().getItems());
        final BedrockItem[] cursorItems = copy(inventory.getHudContainer().getItems());
        final long menuRevision = this.container.serverRevision();
        final long inventoryRevision = inventory.getInventoryContainer().serverRevision();
        final long cursorRevision = inventory.getHudContainer().serverRevision();
        final boolean filtering = options != null && options.filtering();

        final List<CookingUi.Recipe> recipes = new ArrayList<>();
        final Map<Integer, Item> previews = new HashMap<>();
        final Map<Integer, ItemCookingProperties.Category> categories = new HashMap<>();
        final Map<Integer, BedrockItem> outputs = new HashMap<>();
        for (final CraftingDataTracker.CatalogEntry entry : catalog.entries()) {
            // Each catalog entry is read as a shapeless recipe whose first result is the output.
            final ShapelessRecipe recipe = (ShapelessRecipe) entry.data().recipe();
            final BedrockItem output = recipe.getResults().getFirst();
            final String identifier = items.getItemRegistry().definition(output).identifier();
            final int evaluation = this.container.recipeAvailability(
                    catalog,
                    entry.data(),
                    filtering,
                    true
            );
            // The output name drops the namespace prefix, so "minecraft:iron_ingot" becomes
            // "iron_ingot". The availability value is also bound to the item background property.
            recipes.add(new CookingUi.Recipe(
                    entry.id(),
                    recipe.getUniqueId(),
                    recipe.getPriority(),
                    entry.unlocked(),
                    identifier.substring(identifier.indexOf(':') + 1),
                    evaluation,
                    Map.of("#container_item_background", new JsonPrimitive(evaluation))
            ));
            previews.put(entry.id(), items.javaItem(output.copy()));
            categories.put(entry.id(), items.cookingProperties(output).category());
            outputs.put(entry.id(), output);
        }
        final List<CookingUi.Recipe> ordered = CookingRecipeOrder.bookOrder(
                recipes,
                CookingUi.Recipe::uniqueId,
                CookingUi.Recipe::unlocked,
                CookingUi.Recipe::outputName,
                CookingUi.Recipe::priority
        );
        final int food = count(ordered, categories, ItemCookingProperties.Category.FOOD);
        final int ordinary = count(ordered, categories, ItemCookingProperties.Category.ITEMS);
        final int blocks = count(ordered, categories, ItemCookingProperties.Category.BLOCKS);
        final CookingUi.Family family = this.family();
        // A stored left tab of 0 means no choice has been made. A furnace then opens on the first
        // tab navigation offers for its category counts, while the other families open on tab 4.
        int tab = options == null ? 0 : options.leftTab();
        if (tab == 0) {
            tab = family == CookingUi.Family.FURNACE
                    ? CookingNavigation.tabs(false, food, ordinary, blocks).getFirst()
                    : 4;
        }

        final Set<Integer> visible = new HashSet<>();
        for (final CookingUi.Recipe recipe : ordered) {
            // Tab 4 keeps recipes whose output's primary name or secondary description matches the
            // search; both are supplied lazily as UTF-8 bytes. Tabs 1 to 3 keep one category each,
            // so tab 2 shows only ITEMS recipes.
            final boolean include = tab == 4
                    ? search.matches(
                    () -> items.itemPrimaryName(outputs.get(recipe.id()))
                            .getBytes(StandardCharsets.UTF_8),
                    () -> items.itemSecondaryDescription(outputs.get(recipe.id()))
                            .getBytes(StandardCharsets.UTF_8)
            )
                    : tab >= 1 && tab <= 3 && categoryTab(categories.get(recipe.id())) == tab;
            if (include) {
                visible.add(recipe.id());
            }
        }
        // The display order comes from the filtering-aware visible order restricted to the visible
        // ids, and the gesture's selection index is taken from it.
        final List<CookingUi.Recipe> displayed = CookingRecipeOrder.visibleOrder(
                ordered,
                CookingUi.Recipe::evaluation,
                filtering
        ).stream().filter(recipe -> visible.contains(recipe.id())).toList();
        CookingUi.Selection selection = new CookingUi.Selection("", -1);
        if (gesture != null) {
            for (int index = 0; index < displayed.size(); index++) {
                if (displayed.get(index).id() == gesture.recipeId()) {
                    selection = new CookingUi.Selection("recipe_book", index);
                    break;
                }
            }
        }
        final CookingUi.Book book = new CookingUi.Book(
                options == null ? 2 : options.layout(),
                false,
                tab,
                filtering,
                food,
                ordinary,
                blocks,
                CookingNavigation.tabLabel(tab, family, filtering),
                query,
                selection,
                recipes,
                visible
        );

        final List<ContainerUi.Slot> slots = new ArrayList<>(39);
        // Slots 0 to 2 are the station's three slots.
        for (int slot = 0; slot < 3; slot++) {
            slots.add(new ContainerUi.Slot(slot, count(stationItems[slot], false)));
        }
        // UI slots 3 to 38 list the 27 main inventory items (indices 9 to 35) first and the 9
        // hotbar items (indices 0 to 8) last. Example: loop slot 0 becomes UI slot 3 from index 9,
        // and loop slot 27 becomes UI slot 30 from index 0.
        for (int slot = 0; slot < 36; slot++) {
            slots.add(new ContainerUi.Slot(
                    slot + 3,
                    count(playerItems[slot < 27 ? slot + 9 : slot - 27], false)
            ));
        }
        final CookingUi.MenuView view = new CookingUi.MenuView(
                Byte.toUnsignedInt(this.container.javaContainerId()),
                family,
                this.title,
                slots,
                count(cursorItems[0], true),
                CookingUi.Progress.fromProperties(this.container.getData()),
                book
        );
        // The update sequence is 1 for the first message of a binding and the previous value plus
        // one afterwards.
        final NativeCookingMessage next = NativeCookingMessage.create(
                this.user().get(ResourcePackStorage.class).getUiContextGeneration(),
                ui,
                view,
                expectedSequence,
                this.message == null ? 1 : this.message.updateSequence() + 1,
                menuRevision,
                inventoryRevision,
                cursorRevision,
                previews
        );
        // Item conversion can run outside code; if any captured input changed meanwhile, the build
        // is abandoned and publish drops the binding.
        if (this.container != expectedContainer
                || this.generation != expectedGeneration
                || this.sequence != expectedSequence
                || !this.ownsMenu()
                || !catalog.current(this.user().get(CraftingDataTracker.class))
                || menuRevision != this.container.serverRevision()
                || inventoryRevision != inventory.getInventoryContainer().serverRevision()
                || cursorRevision != inventory.getHudContainer().serverRevision()
                || !Arrays.equals(stationItems, this.container.getItems())
                || !Arrays.equals(playerItems, inventory.getInventoryContainer().getItems())
                || !Arrays.equals(cursorItems, inventory.getHudContainer().getItems())
                || !Objects.equals(options, this.preferences())
                || !query.equals(this.queries.getOrDefault(this.family(), ""))
                || gesture != this.gesture
                || !selectionBefore.equals(this.selection)
                || ui != this.user().get(ResourcePackStorage.class).getCookingUi()) {
            throw new IllegalStateException("Cooking authority changed during item conversion");
        }
        this.stationItems = stationItems;
        this.catalog = catalog;
        this.ui = ui;
        this.options = options;
        this.selection = selection;
        this.publishedSelection = selection;
        this.playerItems = playerItems;
        this.cursorItems = cursorItems;
        // Recording the data revision here stops update from sending a redundant progress update
        // right after the snapshot.
        this.dataRevision = this.container.serverDataRevision();
        this.message = next;
        // The bundle session is captured against the new message, and the pending search is marked
        // as applied.
        this.bundleInputs = NativeBundleInputSession.capture(this.user(), next);
        this.searchDirty = false;
        return next;
    }

    /**
     * Options are kept per station type under index 1 for furnace, 2 for blast furnace and 3 for
     * smoker.
     */
    private FurnaceOptions preferences() {
        return this.user().get(InventoryOptionsStorage.class).options(switch (this.family()) {
            case FURNACE -> 1;
            case BLAST_FURNACE -> 2;
            case SMOKER -> 3;
        });
    }

    /**
     * Any other container type throws, and publish turns that into a cleared binding.
     */
    private CookingUi.Family family() {
        return switch (this.container.type()) {
            case FURNACE -> CookingUi.Family.FURNACE;
            case BLAST_FURNACE -> CookingUi.Family.BLAST_FURNACE;
            case SMOKER -> CookingUi.Family.SMOKER;
            default -> throw new IllegalStateException("Not a cooking menu");
        };
    }

    /**
     * Copies each element so the stored arrays are separate from the containers' live arrays.
     */
    private static BedrockItem[] copy(final BedrockItem[] items) {
        return Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
    }

    private static int categoryTab(final ItemCookingProperties.Category category) {
        return switch (category) {
            case FOOD -> 1;
            case ITEMS -> 2;
            case BLOCKS -> 3;
        };
    }

    private static int count(
            final List<CookingUi.Recipe> recipes,
            final Map<Integer, ItemCookingProperties.Category> categories,
            final ItemCookingProperties.Category category
    ) {
        return (int) recipes.stream().filter(recipe -> categories.get(recipe.id()) == category).count();
    }

    /**
     * Builds the count binding for one slot; the cursor uses its own selected-stack key.
     */
    private static Map<String, JsonElement> count(final BedrockItem item, final boolean cursor) {
        return Map.of(
                cursor ? "#inventory_selected_item_stack_count" : "#inventory_stack_count",
                new JsonPrimitive(item.amount())
        );
    }

    /**
     * Unbinds the menu and drops all action state. sequence, the advertised flags, the per-family
     * queries and dataRevision are kept.
     */
    public void clear() {
        this.clearSourceDrawing();
        this.inventoryOwner = null;
        this.container = null;
        this.title = null;
        this.catalog = null;
        this.ui = null;
        this.options = null;
        this.message = null;
        this.bundleInputs = null;
        this.stationItems = null;
        this.playerItems = null;
        this.cursorItems = null;
        this.clearActions();
        this.lastRequestSequence = 0;
        this.publishedSelection = null;
        this.searchDirty = false;
    }

    public record Publication(NativeCookingMessage message, NativeCookingProgress progress) {
        public Publication {
            // Exactly one of message and progress must be set; both or neither throws.
            if ((message == null) == (progress == null)) {
                throw new IllegalArgumentException("Cooking publication requires exactly one update");
            }
        }
    }

    /**
     * One held transfer. item stays null until the cursor has been returned to the slot.
     * startReply is nulled once the start is answered. completion and reply hold the queued
     * COMPLETE and its callback.
     */
    private static final class HeldQuantity {
        private final NativeCookingHoldAction start;
        private final BedrockItem sourceBefore;
        private final BedrockItem cursorBefore;
        private BedrockItem item;
        private Consumer<NativeCookingHoldResult> startReply;
        private NativeCookingHoldAction completion;
        private Consumer<NativeCookingHoldResult> reply;

        private NativeCookingHoldAction completion() {
            return this.completion;
        }

        private void queueCompletion(
                final NativeCookingHoldAction action,
                final Consumer<NativeCookingHoldResult> callback
        ) {
            this.completion = action;
            this.reply = callback;
        }

        /**
         * Both fields are cleared before the callback runs, so a completion is answered at most
         * once. With nothing queued, nothing is sent.
         */
        private void reply(final boolean accepted) {
            final Consumer<NativeCookingHoldResult> callback = this.reply;
            final NativeCookingHoldAction action = this.completion;
            this.reply = null;
            this.completion = null;
            if (callback != null) {
                callback.accept(new NativeCookingHoldResult(action, accepted));
            }
        }

        private HeldQuantity(
                final NativeCookingHoldAction start,
                final BedrockItem source,
                final BedrockItem cursor,
                final Consumer<NativeCookingHoldResult> reply
        ) {
            this.start = start;
            // The slot and cursor are copied at start so that later container changes show up in
            // matchesHeldItem.
            this.sourceBefore = source.copy();
            this.cursorBefore = cursor.copy();
            this.startReply = reply;
        }
    }
}
