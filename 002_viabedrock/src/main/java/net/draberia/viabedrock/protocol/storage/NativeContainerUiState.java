/*
 * Decides whether a native container UI can be presented for a menu and installs the action
 * backend for it. It then filters client actions, data updates and item snapshots against that
 * menu. Each prepare call first clears the previous presentation, then commits menu id, kind, data
 * and slot count only after the message is built and any backend accepts it. The sequence survives
 * clearActions and grows by one per successful presentation, so actions and item messages are
 * matched to the menu id and sequence last published. publishItems keeps a copied baseline so
 * later calls send only changed slots.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerItems;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Tracks the presentation, menu identity, data snapshot and published items of one native container UI.
 */
public final class NativeContainerUiState implements StorableObject {
    /**
     * Sequence of the last successful presentation; it is never reset, so an action carrying an
     * older sequence is refused by handleAction.
     */
    private long sequence;
    private Actions actions;
    private int menuId = -1;
    /**
     * Set by an ACTIVATE action and cleared by DEACTIVATE, by a backend that is no longer current,
     * or by clearActions; gates auto placement and blocksVanillaClicks.
     */
    private boolean active;
    private ContainerUi.Kind kind;
    private List<Integer> data = List.of();
    private int containerSlots;
    /**
     * Copies of the items last published; null until the first publishItems after a prepare, which
     * makes that call a starting patch.
     */
    private BedrockItem[] published;

    public NativeContainerMessage prepare(final int context, final int menuId, final ContainerUi.Kind kind, final ContainerUi.Title title, final ContainerUi presentation, final List<Integer> initialData) {
        // Plain presentations pass no backend, so prepare refuses a logical kind here; a null kind
        // yields zero slots and is also refused there.
        return this.prepare(context, menuId, kind, kind == null ? 0 : kind.containerSlots(), title, presentation, null, initialData);
    }

    public NativeContainerMessage prepareActions(final int context, final int menuId, final ContainerUi.Kind kind, final ContainerUi.Title title, final ContainerUi presentation, final Function<NativeContainerMessage, Actions> backend) {
        return this.prepareActions(context, menuId, kind, kind == null ? 0 : kind.containerSlots(), title, presentation, backend);
    }

    public NativeContainerMessage prepareActions(final int context, final int menuId, final ContainerUi.Kind kind, final int containerSlots, final ContainerUi.Title title, final ContainerUi presentation, final Function<NativeContainerMessage, Actions> backend) {
        if (backend == null) {
            throw new IllegalArgumentException("Native container action backend is required");
        }
        // The action variant ignores caller data and always takes the kind's initial data, or an
        // empty list for a null kind.
        return this.prepare(context, menuId, kind, containerSlots, title, presentation, backend, kind == null ? List.of() : kind.initialData());
    }

    private NativeContainerMessage prepare(final int context, final int menuId, final ContainerUi.Kind kind, final int containerSlots, final ContainerUi.Title title, final ContainerUi presentation, final Function<NativeContainerMessage, Actions> backend, final List<Integer> initialData) {
        // Clearing first means a rejected presentation leaves no menu tracked, so later actions,
        // data and items for the old menu are ignored.
        this.clearActions();
        // The Long.MAX_VALUE check keeps sequence + 1 from overflowing; logical kinds need a
        // backend, and the presentation must support the kind.
        if (kind == null || presentation == null || title == null || this.sequence == Long.MAX_VALUE
                || kind.logical() && backend == null || !presentation.presents(kind)) {
            return null;
        }
        try {
            // Example: with sequence 4 the message carries 5, but the field only becomes 5 once
            // the message is accepted below.
            final NativeContainerMessage message = new NativeContainerMessage(context, menuId, this.sequence + 1, kind, title.raw(), title.localize(), backend != null, backend != null, initialData, containerSlots);
            // A backend that is not current after installation rejects the presentation.
            final Actions installedActions = backend == null ? null : backend.apply(message);
            if (backend != null && (installedActions == null || !installedActions.current())) {
                return null;
            }
            // State is committed only here, after the message exists and any backend is current,
            // so a rejected attempt never raises the sequence.
            this.actions = installedActions;
            this.menuId = menuId;
            this.sequence = message.sequence();
            this.kind = kind;
            this.data = message.data();
            this.containerSlots = message.containerSlots();
            return message;
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    public boolean handleAction(final NativeContainerAction action) {
        // Actions for another menu or an older sequence are dropped without touching the active
        // flag.
        if (this.actions == null || action.menuId() != this.menuId || action.sequence() != this.sequence) {
            return false;
        }
        if (!this.actions.current()) {
            this.active = false;
            return false;
        }
        try {
            return switch (action.mode()) {
                case ACTIVATE -> {
                    // Clearing before asking the backend keeps the UI inactive if hasActions
                    // throws.
                    this.active = false;
                    this.active = this.actions.hasActions();
                    yield this.active;
                }
                case DEACTIVATE -> {
                    this.active = false;
                    yield true;
                }
                // Auto placement works only after activation; revision and source slot go straight
                // to the backend.
                case AUTO_PLACE_ONE -> this.active && this.actions.autoPlaceOne(action.revision(), action.sourceSlot());
            };
        } catch (final IllegalArgumentException ignored) {
            // Unsupported actions are rejected.
            return false;
        }
    }

    public boolean blocksVanillaClicks() {
        // Vanilla clicks are blocked only while a current backend is active.
        return this.active && this.actions != null && this.actions.current();
    }

    public NativeContainerData updateData(final int menu, final ContainerUi.Kind kind, final List<Integer> datum) {
        // No update is produced for another menu or kind, for kinds without initial data, or when
        // the values equal the cached ones, so repeated values send nothing.
        if (this.menuId != menu || this.kind != kind || kind == null || kind.initialData().isEmpty()
                || this.data.equals(datum)) {
            return null;
        }
        // The update carries the sequence of the current presentation.
        final NativeContainerData update = new NativeContainerData(menu, this.sequence, kind, datum);
        // Cache the update's copy instead of the caller's list.
        this.data = update.data();
        return update;
    }

    /**
     * Produces item deltas for a backend-owned logical container; other containers yield none.
     */
    public List<NativeContainerItems> publishItems(final int menu, final BedrockItem[] items, final IntFunction<Item> convert) {
        if (this.kind == null || !this.kind.logical() || this.menuId != menu
                || this.actions == null || !this.actions.current()) {
            return List.of();
        }
        // The snapshot must cover exactly the slot count fixed when the presentation was prepared.
        if (items.length != this.containerSlots) {
            throw new IllegalArgumentException("Logical container size differs from its presentation");
        }
        final boolean startingPatch = this.published == null;
        final List<NativeContainerItems.Entry> entries = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            // The first publish lists only non-empty slots; later ones list slots whose item
            // differs from the baseline, and convert is called only for listed slots.
            final boolean changed = startingPatch ? !items[slot].isEmpty() : !this.published[slot].equals(items[slot]);
            if (changed) {
                entries.add(new NativeContainerItems.Entry(slot, convert.apply(slot)));
            }
        }
        // Unchanged snapshots publish nothing after the initial reset.
        if (!startingPatch && entries.isEmpty()) {
            return List.of();
        }
        // A starting patch is sent even when every slot is empty, so the client still gets its
        // reset.
        final List<NativeContainerItems> snapshots = NativeContainerItems.messages(
                menu, this.sequence, this.containerSlots, startingPatch, entries);
        // Copies keep the baseline from following later changes to the caller's items.
        final BedrockItem[] baseline = new BedrockItem[items.length];
        for (int slot = 0; slot < items.length; slot++) {
            baseline[slot] = items[slot].copy();
        }
        this.published = baseline;
        return snapshots;
    }

    /**
     * Resets everything tied to the presented menu but keeps sequence, so the next presentation
     * still gets a higher number.
     */
    public void clearActions() {
        this.actions = null;
        this.menuId = -1;
        this.active = false;
        this.kind = null;
        this.data = List.of();
        this.containerSlots = 0;
        this.published = null;
    }

    /**
     * Backend installed per presentation; once current returns false, actions, item publishing and
     * click blocking all stop.
     */
    public interface Actions {
        boolean current();

        boolean hasActions();

        boolean autoPlaceOne(int revision, int sourceSlot);
    }
}
