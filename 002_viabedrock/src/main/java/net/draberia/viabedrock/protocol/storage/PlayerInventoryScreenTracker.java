/*
 * Tracks a client's request to show the player inventory screen over custom-payload channels and
 * drives the server-side open to match it. request() records openings by increasing id. service()
 * then binds an already open InventoryContainer, sends an OpenInventory interact, or retires the
 * request. opened() and closed() are called as the native container comes and goes. An opening id
 * moves through latestOpening/requested (client wants it), inFlight (open sent, awaiting opened())
 * and nativeOpening with its tracker and generation (container confirmed). Close, ready and
 * register/unregister messages go to the client, and tick() drives the timeout.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenReady;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class PlayerInventoryScreenTracker extends StoredObject {

    /**
     * Five seconds, compared against differences of System.nanoTime() in tick(); a request not
     * bound to a native container within this span is retired.
     */
    private static final long OPEN_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5L);

    /**
     * Highest opening id accepted from the client; request() ignores any id that is not newer, so
     * each new opening needs a larger id.
     */
    private long latestOpening;
    private boolean requested;
    /**
     * Opening id whose OpenInventory interact has been started but not yet confirmed by opened();
     * zero means nothing is in flight.
     */
    private long inFlight;
    private long requestedSince;
    /**
     * Opening id the native container was bound to; together with the tracker instance and
     * container generation captured at that time, acknowledgedContainer() requires all three to
     * still match. Zero means unbound.
     */
    private long nativeOpening;
    private long nativeGeneration;
    private InventoryTracker nativeInventory;
    /**
     * Last registration state sent for the request and ack channels, so register or unregister is
     * sent only when a capability flips.
     */
    private boolean advertised;
    private boolean deferredAdvertised;
    /**
     * Whether the current request asked for a ready notice once its container is confirmed.
     */
    private boolean deferred;
    /**
     * Opening id the last ready notice was sent for, which keeps a second notice for the same
     * opening from going out.
     */
    private long readyOpening;

    public PlayerInventoryScreenTracker(final UserConnection user) {
        super(user);
    }

    public boolean enabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        return channels != null && channels.hasChannel("viabedrock:player_inventory_screen_close_v1") && this.user().getProtocolInfo().getClientState() == State.PLAY;
    }

    /**
     * Outside PLAY all in-flight and advertised state is reset and the request retired. In PLAY,
     * losing the ack capability retires a deferred request, because ready() would no longer send
     * its notice.
     */
    public void refreshCapability() {
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.advertised = false;
            this.deferredAdvertised = false;
            this.inFlight = 0L;
            this.retire();
            return;
        }
        final boolean enabled = this.enabled();
        if (enabled != this.advertised) {
            this.advertised = enabled;
            this.advertise("viabedrock:player_inventory_screen_request_v1", enabled);
        }
        final boolean deferred = this.deferredEnabled();
        if (deferred != this.deferredAdvertised) {
            this.deferredAdvertised = deferred;
            this.advertise("viabedrock:player_inventory_screen_request_ack_v1", deferred);
            if (!deferred && this.deferred) this.retire();
        }
        if (!enabled) this.retire();
    }

    public void request(final PlayerInventoryScreenRequest request) {
        this.request(request, false);
    }

    private void advertise(final String channel, final boolean enabled) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, enabled ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, channel.getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
    }

    /**
     * enabled() is checked first and requires a non-null ChannelStorage, so channels cannot be
     * null when hasChannel runs.
     */
    public boolean deferredEnabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        return this.enabled() && channels.hasChannel("viabedrock:player_inventory_screen_ready_v1");
    }

    /**
     * For an open, an id that is not newer than latestOpening is dropped, except a repeated
     * deferred request for the opening still in flight, which resends the interact. For a close,
     * only the currently requested opening counts. Both paths end in service().
     */
    public void request(final PlayerInventoryScreenRequest request, final boolean deferred) {
        if (!this.enabled() || deferred && !this.deferredEnabled()) return;
        if (request.open()) {
            if (request.opening() <= this.latestOpening) {
                if (deferred && this.deferred && this.requested && request.opening() == this.latestOpening && this.inFlight == this.latestOpening) this.sendOpen();
                return;
            }
            // While a drag close is pending the open is refused at once with a close for that id;
            // latestOpening still advances, so the same id is not accepted later.
            if (this.requests().isWaitingForDragClose()) {
                this.latestOpening = request.opening();
                this.sendClose(this.latestOpening);
                return;
            }
            this.requests().clearQueuedScreenInteractions();
            this.latestOpening = request.opening();
            this.requested = true;
            this.deferred = deferred;
            // retire() here sends a close for the new id because requested has just been set to
            // true.
            if (this.inventory().getPendingCloseContainer() != null) {
                this.retire();
                return;
            }
            // Start time read by tick() for the five-second timeout.
            this.requestedSince = System.nanoTime();
            final NativePlayerRecipeState presentation = this.user().get(NativePlayerRecipeState.class);
            if (presentation != null) presentation.openPlayer(this.latestOpening);
        } else {
            if (request.opening() != this.latestOpening || !this.requested) return;
            final InventoryContainer owner = this.acknowledgedContainer(request.opening());
            this.requested = false;
            this.closePresentation();
            // The container bound to this opening, if any, goes to deferDragClose with service()
            // as the callback; when it declines, queued screen interactions are dropped at once
            // instead.
            if (!this.requests().deferDragClose(owner, this::service)) this.requests().clearQueuedScreenInteractions();
        }
        this.service();
    }

    public boolean ownsClose() {
        return this.requested || this.inFlight != 0L || this.nativeOpening != 0L;
    }

    public boolean hasPendingOpen() {
        return this.inFlight != 0L;
    }

    /**
     * Clicks pass only while requested, and only if the latest opening is in flight or its
     * container is confirmed. For example, after opened() for opening 3 a click passes, but not
     * while the binding still belongs to opening 2.
     */
    public boolean acceptsClicks() {
        return this.requested && (this.inFlight == this.latestOpening || this.acknowledgedContainer(this.latestOpening) != null);
    }

    public boolean ownsPresentation(final long opening) {
        final InventoryTracker inventory = this.inventory();
        return opening > 0L && this.requested && opening == this.latestOpening && this.enabled() && !inventory.isNonInventoryScreenOpen() && (inventory.getCurrentContainer() == null || inventory.getCurrentContainer() instanceof InventoryContainer);
    }

    /**
     * Yields the current InventoryContainer only if it is still the one bound to this opening.
     * That means the same non-zero opening, a non-zero generation, the same tracker instance and
     * an unchanged generation; a changed generation gives null.
     */
    public InventoryContainer acknowledgedContainer(final long opening) {
        final InventoryTracker inventory = this.inventory();
        return opening == 0L || this.nativeOpening != opening || this.nativeGeneration == 0L || inventory != this.nativeInventory || inventory.currentContainerGeneration() != this.nativeGeneration || !(inventory.getCurrentContainer() instanceof InventoryContainer owner) ? null : owner;
    }

    /**
     * Moves the in-flight id to the native binding. If the client still wants that opening, the
     * container is kept open and ready is sent; otherwise it is opened as temporary, and service()
     * later closes it when idle.
     */
    public void opened() {
        if (this.inFlight == 0L) return;
        final long opening = this.inFlight;
        this.inFlight = 0L;
        this.nativeOpening = opening;
        this.nativeInventory = this.inventory();
        this.nativeGeneration = this.nativeInventory.currentContainerGeneration();
        if (this.enabled() && this.requested && opening == this.latestOpening) {
            this.requests().keepPlayerInventoryOpen();
            this.ready();
        } else {
            this.requests().openPlayerInventoryTemporarily();
        }
    }

    /**
     * The binding is cleared on every close; only a server-initiated close of the current opening
     * retires the request, which sends the client a close notice.
     */
    public void closed(final boolean serverInitiated) {
        final long opening = this.nativeOpening;
        this.nativeOpening = 0L;
        this.nativeGeneration = 0L;
        this.nativeInventory = null;
        if (serverInitiated && opening != 0L && opening == this.latestOpening) this.retire();
        this.service();
    }

    /**
     * requested is cleared before service() runs, so the nested service() returns at its requested
     * check and cannot call retire() again. Queued interactions are cleared even when nothing was
     * requested.
     */
    public void retire() {
        if (this.requested) {
            this.requested = false;
            this.closePresentation();
            if (this.enabled()) this.sendClose(this.latestOpening);
        }
        this.requests().clearQueuedScreenInteractions();
        this.service();
    }

    /**
     * The binding is cleared only after retire(), so the service() inside retire() still sees any
     * native container left open and treats it as temporary.
     */
    public void recovering() {
        this.retire();
        this.nativeOpening = 0L;
        this.nativeGeneration = 0L;
        this.nativeInventory = null;
    }

    public void tick(final long now) {
        // Times out only when the latest opening is not bound or no container is open. For
        // example, requestedSince at 1s and now at 6.2s gives 5.2s >= 5s, so inFlight is dropped
        // and the request retired.
        if (this.requested && (this.nativeOpening != this.latestOpening || this.inventory().getCurrentContainer() == null) && now - this.requestedSince >= OPEN_TIMEOUT_NANOS) {
            this.inFlight = 0L;
            this.retire();
        }
        this.service();
    }

    private void sendClose(final long opening) {
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:player_inventory_screen_close_v1");
        packet.write(PlayerInventoryScreenClose.TYPE, new PlayerInventoryScreenClose(opening));
        packet.send(BedrockProtocol.class);
    }

    /**
     * Steps run in order. A pending drag close blocks everything, and a native container from
     * another opening is closed first. A live request with no open in flight and no pending close
     * is then retired, bound to an open inventory, or opened with a new interact.
     */
    private void service() {
        if (this.requests().isWaitingForDragClose()) {
            return;
        }
        final InventoryTracker inventory = this.inventory();
        if (this.nativeOpening != 0L && inventory.getCurrentContainer() instanceof InventoryContainer && (!this.requested || this.nativeOpening != this.latestOpening)) {
            this.requests().openPlayerInventoryTemporarily();
            this.requests().closeTemporaryInventoryIfIdle();
            return;
        }
        if (!this.requested || this.inFlight != 0L || inventory.getPendingCloseContainer() != null) return;
        if (!this.enabled() || this.requests().isRecovering()) {
            this.retire();
            return;
        }
        if (inventory.isNonInventoryScreenOpen() || inventory.getCurrentContainer() != null && !(inventory.getCurrentContainer() instanceof InventoryContainer)) {
            this.retire();
            return;
        }
        this.requests().keepPlayerInventoryOpen();
        if (inventory.getCurrentContainer() instanceof InventoryContainer) {
            this.nativeOpening = this.latestOpening;
            this.nativeInventory = inventory;
            this.nativeGeneration = inventory.currentContainerGeneration();
            this.ready();
            return;
        }
        // inFlight is set even when beginInventoryOpen() says not to send, so service() does not
        // start another open until opened(), tick() or refreshCapability() clears it.
        final boolean send = this.requests().beginInventoryOpen();
        this.inFlight = this.latestOpening;
        if (send) this.sendOpen();
    }

    private void sendOpen() {
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
        packet.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
        // Targets the client player's runtime id; the optional position is written as absent.
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
        packet.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
        packet.sendToServer(BedrockProtocol.class);
    }

    private void ready() {
        // Sent at most once per opening and only for deferred requests while the ready channel is
        // registered.
        if (!this.deferred || this.readyOpening == this.latestOpening || !this.deferredEnabled()) return;
        this.readyOpening = this.latestOpening;
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:player_inventory_screen_ready_v1");
        packet.write(PlayerInventoryScreenReady.TYPE, new PlayerInventoryScreenReady(this.latestOpening));
        packet.send(BedrockProtocol.class);
    }

    private void closePresentation() {
        final NativePlayerRecipeState presentation = this.user().get(NativePlayerRecipeState.class);
        if (presentation != null) presentation.closePlayer(this.latestOpening);
    }

    private InventoryTracker inventory() {
        return this.user().get(InventoryTracker.class);
    }

    private InventoryRequestTracker requests() {
        return this.user().get(InventoryRequestTracker.class);
    }
}
