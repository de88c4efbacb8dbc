/*
 * Owns the single cooking presentation of the current play session and decides which incoming
 * messages may create or update it. Calls are keyed by play session, menu and open id and go
 * through current. current returns the presentation only when the owner matches and the container
 * session confirms the menu. Search text is remembered per cooking family, so a new view of the
 * same family starts with the user's last search. Retiring a presentation also closes the
 * container session, and begin and clear reset all state when the play session changes or ends.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/// Play-session owner for one cooking view and its transient search text.
final class NativeCookingPresentationController<C, M> {
    private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
    private final LongSupplier clock;
    private C owner;
    private NativeCookingPresentation presentation;
    private boolean capabilityAvailable;
    /**
     * Last search text accepted per family. It is restored onto each new or updated presentation
     * of that family.
     */
    private final Map<CookingUi.Family, String> queries =
        new EnumMap<>(CookingUi.Family.class);

    NativeCookingPresentationController() {
        this(System::nanoTime);
    }

    NativeCookingPresentationController(final LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Beginning the same session again is a no-op. A different session drops the presentation, the
     * container session, the stored queries and the capability flag.
     */
    void begin(final C playSession) {
        if (playSession == null) {
            throw new IllegalArgumentException("Cooking play session is required");
        }
        if (owner == playSession) {
            return;
        }
        retirePresentation();
        session.clear();
        owner = playSession;
        queries.clear();
        capabilityAvailable = false;
    }

    /// Returns whether the message became the current sequenced presentation.
    boolean accept(
        final C playSession,
        final M menu,
        final int open,
        final NativeCookingMessage message,
        final Function<Item, ItemStack> decode
    ) {
        if (playSession == null
            || owner != playSession
            || menu == null
            || open != message.menuId()) {
            return false;
        }
        // A matching sequence with a live presentation is an update; otherwise the message must
        // open a strictly newer sequence. For example, with session sequence 4, sequence 4
        // updates, 3 is dropped and 5 builds a new presentation.
        final boolean update = current(playSession, menu, open) != null
            && session.sequence() == message.sequence();
        if (update) {
            final NativeCookingMessage previous = presentation.message();
            if (message.updateSequence() <= previous.updateSequence()
                || message.view().family() != previous.view().family()) {
                return false;
            }
        } else if (message.sequence() <= session.sequence()) {
            return false;
        }
        try {
            final Map<Integer, ItemStack> recipes = new HashMap<>();
            // Each recipe item is copied before decoding, so decode works on a copy rather than on
            // the message's items.
            message.recipeItems().forEach((id, item) -> recipes.put(id, decode.apply(item.copy())));
            if (update) {
                if (!presentation.update(message, recipes)) {
                    return false;
                }
                restoreQuery(presentation);
                return true;
            }
            // The new presentation is built, and its message validated, before the session is
            // asked to accept the sequence.
            final NativeCookingPresentation next =
                new NativeCookingPresentation(message, recipes, clock);
            restoreQuery(next);
            if (!session.accept(playSession, menu, open, message.menuId(), message.sequence())) {
                return false;
            }
            // The previous presentation is retired only after the session has accepted the new
            // sequence.
            if (presentation != null) {
                presentation.retire();
            }
            presentation = next;
            return true;
        } catch (final RuntimeException unsupported) {
            // On failure, the current presentation is retired if this was an update or if the
            // session accepts the failing sequence. The exception is then rethrown to the caller.
            if (update || session.accept(playSession, menu, open, message.menuId(), message.sequence())) {
                retirePresentation();
            }
            throw unsupported;
        }
    }

    private void restoreQuery(final NativeCookingPresentation retained) {
        final String query = queries.get(retained.message().view().family());
        if (query != null) {
            retained.restoreQuery(query);
        }
    }

    boolean query(
        final C playSession,
        final M menu,
        final int open,
        final String query
    ) {
        final NativeCookingPresentation current = current(playSession, menu, open);
        if (current == null || !current.query(query)) {
            return false;
        }
        // Stored only after the presentation accepted the text, so rejected edits are never
        // restored later.
        queries.put(current.message().view().family(), query);
        return true;
    }

    boolean progress(
        final C playSession,
        final M menu,
        final int open,
        final NativeCookingProgress message
    ) {
        final NativeCookingPresentation current = current(playSession, menu, open);
        return current != null && current.update(message);
    }

    NativeCookingPresentation current(
        final C playSession,
        final M menu,
        final int open
    ) {
        // Null unless the caller is the owner and the session confirms this menu and open id.
        return owner == playSession && session.current(playSession, menu, open)
            ? presentation
            : null;
    }

    boolean action(
        final C playSession,
        final M menu,
        final int open,
        final int recipe,
        final NativeCookingAction.Mode mode,
        final int quantity,
        final int phase,
        final Consumer<NativeCookingAction> sender
    ) {
        final NativeCookingPresentation current = current(playSession, menu, open);
        return current != null && current.action(recipe, mode, quantity, phase, sender);
    }

    boolean result(
        final C playSession,
        final M menu,
        final int open,
        final NativeCookingActionResult message
    ) {
        final NativeCookingPresentation current = current(playSession, menu, open);
        return current != null && current.result(message);
    }

    void retire(
        final C playSession,
        final M menu,
        final int open
    ) {
        if (current(playSession, menu, open) != null) {
            retirePresentation();
        }
    }

    /**
     * Only the owner can change the flag. A change from available to unavailable retires the
     * current presentation.
     */
    void capability(final C playSession, final boolean available) {
        if (owner != playSession) {
            return;
        }
        if (capabilityAvailable && !available) {
            retirePresentation();
        }
        capabilityAvailable = available;
    }

    /**
     * Retires when the given menu is no longer current or when the presentation's tracker has
     * expired.
     */
    void tick(
        final C playSession,
        final M menu,
        final int open
    ) {
        if (owner == playSession
            && (current(playSession, menu, open) == null || presentation.expired())) {
            retirePresentation();
        }
    }

    void clear(final C playSession) {
        if (owner != playSession) {
            return;
        }
        retirePresentation();
        session.clear();
        owner = null;
        queries.clear();
        capabilityAvailable = false;
    }

    /**
     * Retires the tracker before dropping the reference. It closes the container session even when
     * there is no presentation.
     */
    private void retirePresentation() {
        if (presentation != null) {
            presentation.retire();
        }
        presentation = null;
        session.close();
    }
}
