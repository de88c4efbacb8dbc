/*
 * Tracks the three cooking slots and the server's progress properties, and turns the native
 * cooking screen's gestures into item stack requests. Recipe book queries go through a
 * CookingRecipeCatalog chosen by furnace type and are counted with NativeRecipeCounter. Selecting
 * a recipe builds one request that may first clear a wrong ingredient and then fill slot 0. The
 * tap, drag, cursor return and pickup gestures resolve Java slot numbers through resolveJavaSlot
 * and send a single move each, doing nothing when a slot does not resolve.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.CookingRecipeCatalog;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A furnace, blast furnace or smoker: ingredient in slot 0, fuel in 1, result in 2, and the
 * progress values the server sends. Also carries the gestures of the native cooking screen.
 */
public class FurnaceContainer extends Container {

    /**
     * Last value per property id; a repeated property overwrites the older value.
     */
    private final Map<Integer, Integer> data = new HashMap<>();

    public FurnaceContainer(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition position) {
        // Three slots: ingredient, fuel and result.
        super(user, containerId, type, title, position, 3, "furnace", "blast_furnace", "smoker");
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(switch (slot) {
            // The ingredient slot name depends on the furnace type and the fuel name is shared;
            // slot 2 and any other index fall to the result name.
            case 0 -> this.type() == ContainerType.BLAST_FURNACE ? ContainerEnumName.BlastFurnaceIngredientContainer
                : this.type() == ContainerType.SMOKER ? ContainerEnumName.SmokerIngredientContainer : ContainerEnumName.FurnaceIngredientContainer;
            case 1 -> ContainerEnumName.FurnaceFuelContainer;
            default -> ContainerEnumName.FurnaceResultContainer;
        }, null);
    }

    @Override
    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        // The result slot accepts no placement.
        return slot != 2 && super.canPlaceItem(slot, item, count);
    }

    @Override
    protected List<SlotRef> quickMoveTargets(final InventoryTracker inventory, final SlotRef source) {
        // Stacks from outside always target the ingredient slot alone, never the fuel slot; stacks
        // already inside use the inherited targets.
        return source.container() == this ? super.quickMoveTargets(inventory, source) : List.of(new SlotRef(this, 0));
    }

    /**
     * Cooking progress by data property; each value the server sends is a new data revision.
     */
    public Map<Integer, Integer> getData() {
        // An unmodifiable snapshot, so later server updates do not show through it.
        return Map.copyOf(this.data);
    }

    public void setServerData(final int property, final int value) {
        this.data.put(property, value);
        // Each call marks new server data, even when the value is unchanged.
        this.markServerData();
    }

    /**
     * The recipes this kind of furnace cooks.
     */
    public CookingRecipeCatalog recipeCatalog() {
        // Blast furnace and smoker have their own catalogs; every other type uses the furnace one.
        return CookingRecipeCatalog.create(this.user.get(CraftingDataTracker.class), switch (this.type()) {
            case BLAST_FURNACE -> "blast_furnace";
            case SMOKER -> "smoker";
            default -> "furnace";
        });
    }

    /**
     * How a recipe shows in the book against the player's items: 0 or 1 cookable (0 while filtering),
     * 2 partly present, 3 absent.
     */
    public int recipeAvailability(final CookingRecipeCatalog catalog, final CraftingDataTracker.RecipeData recipe, final boolean filtering, final boolean includeCursor) {
        final CraftingDataTracker recipes = this.user.get(CraftingDataTracker.class);
        final ItemRewriter items = this.user.get(ItemRewriter.class);
        // A catalog that no longer matches the tracked recipes reports the recipe as absent.
        if (!catalog.current(recipes)) return 3;
        // A single candidate for this recipe, at its own priority, is counted against the crafting
        // sources, including the cursor when includeCursor is set. Stacks are keyed by their
        // recipe descriptor hash, or 0 when they have no recipe key.
        return NativeRecipeCounter.availability(true, true, filtering,
            List.of(new NativeRecipeCounter.Candidate(recipe.priority(), false, recipes.counterRecipe(recipe))),
            () -> this.user.get(InventoryTracker.class).craftingSources(this, includeCursor),
            item -> {
                final ItemRecipeKey key = items.recipeKey(item);
                return key == null ? 0 : key.descriptorHash();
            },
            () -> false);
    }

    /**
     * Fills the ingredient slot from the inventory with what the recipe cooks: one item with focus,
     * otherwise as much as a stack holds. A different ingredient goes back first.
     */
    public boolean handleNativeRecipeSelection(final CookingRecipeCatalog catalog, final CraftingDataTracker.CatalogEntry recipe, final boolean focus) {
        final CraftingDataTracker recipes = this.user.get(CraftingDataTracker.class);
        if (recipe == null || !catalog.current(recipes)) return false;
        // Placement into a one-cell layout must give exactly one non-null ingredient; otherwise
        // nothing is placed.
        final List<CraftingDataTracker.Ingredient> cells = recipes.placement(recipe.data(), 1);
        if (cells == null || cells.size() != 1 || cells.getFirst() == null) return false;
        final CraftingDataTracker.Ingredient ingredient = cells.getFirst();
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final SlotRef input = new SlotRef(this, 0);
        final Request request = new Request();
        final List<SlotRef> player = playerTargets(inventory, true, true);
        // If the ingredient slot holds something that doesn't match, it has to be spread fully
        // over the player slots within the same request; if any of it stays, nothing is sent.
        if (!input.item().isEmpty() && !ingredient.matches(input.item()) && !(request.distribute(input, input.item().amount(), player) && request.item(input).isEmpty())) {
            return false;
        }
        final ItemRewriter items = this.user.get(ItemRewriter.class);
        for (final SlotRef source : player) {
            // request.item reads each slot as the pending request leaves it, so moves made earlier
            // in the loop count.
            final BedrockItem item = request.item(source);
            final BedrockItem current = request.item(input);
            // Skips empty or unmatched sources. Once slot 0 holds something, focus skips every
            // source, and a full fill skips sources that can't merge.
            if (item.isEmpty() || !ingredient.matches(item) || !current.isEmpty() && (focus || !items.canMerge(item, current))) continue;
            // With a limit of 64 and 10 already in slot 0, the room is 54: a source of 20 moves
            // all 20, and the next source moves up to 34. Focus moves exactly one.
            final int room = focus ? 1 : items.maxStackSize(item) - current.amount();
            if (room > 0) request.move(source, input, Math.min(room, item.amount()));
            // Focus stops after the first usable source.
            if (focus) break;
        }
        // Sent with revision 0; an empty request, as when nothing in the inventory matches,
        // returns false.
        return !request.isEmpty() && request.send(0);
    }

    /**
     * Moves quantity items from one Java slot to another.
     */
    public boolean handleNativeSourceTap(final int revision, final short source, final short destination, final int quantity) {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // Both Java slots are resolved first; if either is null, nothing is moved.
        final SlotRef from = this.resolveJavaSlot(inventory, source);
        final SlotRef to = this.resolveJavaSlot(inventory, destination);
        final Request request = new Request();
        return from != null && to != null && request.move(from, to, quantity) && request.send(revision);
    }

    public boolean beginNativeSourceDrag(final short source, final int quantity) {
        // A slot that does not resolve is passed on to beginSourceDrag as null.
        return this.beginSourceDrag(this.resolveJavaSlot(this.user.get(InventoryTracker.class), source), quantity);
    }

    public boolean hasSelectedSourceDrag() {
        return this.hasSourceDrag();
    }

    /**
     * Puts the whole cursor stack into a Java slot.
     */
    public boolean handleNativeCursorReturn(final int revision, final short slot) {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // The cursor is slot 0 of the HUD container.
        final SlotRef cursor = new SlotRef(inventory.getHudContainer(), 0);
        final SlotRef target = this.resolveJavaSlot(inventory, slot);
        final Request request = new Request();
        // Moves the cursor's full amount; fails when the slot doesn't resolve or the move is
        // refused.
        return target != null && request.move(cursor, target, cursor.item().amount()) && request.send(revision);
    }

    /**
     * Picks quantity items from a Java slot onto the cursor.
     */
    public boolean handleNativeQuantityPickup(final int revision, final short slot, final int quantity) {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final SlotRef source = this.resolveJavaSlot(inventory, slot);
        final Request request = new Request();
        // The quantity goes onto the HUD cursor slot, and whether it fits is left to the move.
        return source != null && request.move(source, new SlotRef(inventory.getHudContainer(), 0), quantity) && request.send(revision);
    }

}
