/*
 * Ties recipe lookups to one container opening or one player-inventory opening, and makes them
 * fail once that opening is retired. Each factory builds three things: a staleness check, a
 * supplier for the crafting anchor, and an optional acknowledged container. isCurrent passes only
 * while the user still holds the same InventoryTracker instance and the factory's check also
 * passes. Every accessor except workbench calls requireCurrent first; recipeTags is the one
 * exception, and only when an acknowledged container exists.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;

public final class PlayerRecipeContext {
    private final UserConnection user;
    /**
     * The tracker instance is captured once, so isCurrent can notice when the user's tracker has
     * been replaced, not just when its state has changed.
     */
    private final InventoryTracker inventory;
    private final boolean workbench;
    private final BooleanSupplier current;
    /**
     * For container contexts this always yields the fixed owner. For player openings it is
     * evaluated again on each call, so the anchor can change while the context stays current.
     */
    private final Supplier<Container> anchor;
    /**
     * Non-null only for forContainer with a non-null owner. It chooses between craftingSources and
     * playerCraftingSources, and lets recipeTags skip the currency check.
     */
    private final Container acknowledged;

    private PlayerRecipeContext(final UserConnection user, final boolean workbench, final BooleanSupplier current, final Supplier<Container> anchor, final Container acknowledged) {
        this.user = Objects.requireNonNull(user);
        this.inventory = Objects.requireNonNull(user.get(InventoryTracker.class));
        this.workbench = workbench;
        this.current = current;
        this.anchor = anchor;
        this.acknowledged = acknowledged;
    }

    public static PlayerRecipeContext forContainer(final UserConnection user, final Container owner) {
        final InventoryTracker inventory = Objects.requireNonNull(user.get(InventoryTracker.class));
        // The generation is read once, at construction. If the same container object is reopened
        // under a new generation, the context stays stale. A generation of 0, or a null owner,
        // makes the context never current.
        final long generation = inventory.currentContainerGeneration();
        return new PlayerRecipeContext(
                user,
                owner instanceof CraftingTableContainer,
                () -> owner != null && generation != 0L && inventory.getCurrentContainer() == owner && inventory.currentContainerGeneration() == generation,
                () -> owner,
                owner
        );
    }

    /**
     * Current only while the user still holds this exact screens tracker and that tracker owns the
     * given opening. The anchor falls back to the player's inventory container when the opening's
     * acknowledged container is not an InventoryContainer.
     */
    public static PlayerRecipeContext forPlayerOpening(final UserConnection user, final PlayerInventoryScreenTracker screens, final long opening) {
        Objects.requireNonNull(screens);
        final InventoryTracker inventory = Objects.requireNonNull(user.get(InventoryTracker.class));
        return new PlayerRecipeContext(
                user,
                false,
                () -> user.get(PlayerInventoryScreenTracker.class) == screens && screens.ownsPresentation(opening),
                () -> screens.acknowledgedContainer(opening) instanceof InventoryContainer owner ? owner : inventory.getInventoryContainer(),
                null
        );
    }

    public void requireCurrent() {
        if (!this.isCurrent()) {
            throw new IllegalStateException("Player recipe model belongs to a retired inventory opening");
        }
    }

    public boolean isCurrent() {
        // Compares by reference, so an equal but different tracker instance still counts as
        // retired.
        return this.user.get(InventoryTracker.class) == this.inventory && this.current.getAsBoolean();
    }

    public boolean workbench() {
        return this.workbench;
    }

    public Container craftingAnchor() {
        this.requireCurrent();
        return this.anchor.get();
    }

    public List<String> recipeTags(final CraftingDataTracker recipes) {
        // A container context's anchor is fixed, so its tags are returned even when it is stale. A
        // player-opening anchor depends on live screen state, so that case must be current.
        if (this.acknowledged == null) {
            this.requireCurrent();
        }
        return recipes.recipeContexts(this.anchor.get());
    }

    public List<NativeRecipeCounter.Source> sources(final boolean includeCursor) {
        this.requireCurrent();
        // Container contexts draw sources from their acknowledged container, and player openings
        // from the player's own crafting grid.
        return this.acknowledged != null
                ? this.inventory.craftingSources(this.acknowledged, includeCursor)
                : this.inventory.playerCraftingSources(includeCursor);
    }
}
