/*
 * Gives a server-authoritative native container screen its auto-place actions, bound to the exact
 * Java menu, tracker generation and presentation sequence that were current when the message
 * arrived. create is the only entry point; it checks the message against the tracked container and
 * returns null on any mismatch. Every public action first re-checks that binding through
 * current(). The session gets its allowed slots through a supplier, and that supplier returns an
 * empty set once the binding goes stale.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Set;

import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class NativeContainerActionBackend implements NativeContainerUiState.Actions {
    private final UserConnection user;
    private final NativeContainerAutoPlacement.Binding binding;
    private final int menuId;
    private final NativeContainerActionSession actions;

    private NativeContainerActionBackend(final UserConnection user, final NativeContainerAutoPlacement.Binding binding, final NativeContainerMessage message) {
        this.user = user;
        this.binding = binding;
        this.menuId = message.menuId();
        // The UI program is resolved once here, and every later slot lookup for this backend
        // reuses it.
        final ContainerUi program = message.ui(user.get(ResourcePackStorage.class).getJsonUiProgram());
        // The slot set is handed over as a supplier, so it is computed from the menu's state when
        // it is requested rather than at construction.
        this.actions = new NativeContainerActionSession(
            binding,
            this.menuId,
            () -> allowedSlots(user, binding, this.menuId, message.kind(), message.conditionTitle(), program)
        );
    }

    public static NativeContainerActionBackend create(final UserConnection user, final NativeContainerMessage message) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final Container menu = tracker.getCurrentContainer();
        // The menu id is compared as an unsigned byte, so a Java id byte of -2 matches a message
        // menu id of 254. The slot count must also match, so a message built for a 27-slot chest
        // is rejected against a 54-slot menu.
        if (user.get(GameSessionStorage.class).isInventoryServerAuthoritative() && menu != null
            && tracker.currentContainerGeneration() > 0 && NativeContainerAutoPlacement.supported(menu)
            && Byte.toUnsignedInt(menu.javaContainerId()) == message.menuId()
            && NativeStorageContainers.matches(menu, message.kind())
            && menu.size() == message.containerSlots()) {
            return new NativeContainerActionBackend(
                user,
                new NativeContainerAutoPlacement.Binding(menu, tracker.currentContainerGeneration(), message.sequence()),
                message
            );
        }
        // Null tells the caller that no server-authoritative backend applies to this message.
        return null;
    }

    @Override
    public boolean current() {
        final InventoryTracker tracker = this.user.get(InventoryTracker.class);
        return this.user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            && this.binding.current(tracker.getCurrentContainer(), tracker.currentContainerGeneration(), this.binding.presentationSequence());
    }

    @Override
    public boolean hasActions() {
        return this.current() && this.actions.hasActions();
    }

    @Override
    public boolean autoPlaceOne(final int revision, final int sourceSlot) {
        return this.current() && this.actions.autoPlaceOne(
            this.user,
            this.menuId,
            this.binding.presentationSequence(),
            revision,
            sourceSlot
        );
    }

    private static Set<Integer> allowedSlots(final UserConnection user, final NativeContainerAutoPlacement.Binding binding, final int menuId, final ContainerUi.Kind kind, final String title, final ContainerUi program) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        // Repeats the staleness check, so the session's supplier yields no slots once the tracked
        // container or its generation has moved on.
        if (!binding.current(tracker.getCurrentContainer(), tracker.currentContainerGeneration(), binding.presentationSequence())) {
            return Set.of();
        }
        return NativeContainerActionSlots.resolve(user, binding.menu(), menuId, kind, title, program);
    }
}
