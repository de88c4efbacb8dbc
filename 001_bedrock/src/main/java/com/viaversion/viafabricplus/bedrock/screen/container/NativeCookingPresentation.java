/*
 * Holds the client-side state of one open cooking menu and turns it into render frames. Server
 * messages enter through replace and the two update methods. These check menu id, sequence and
 * update order before swapping in the view, recipe previews and progress. Local edits to search
 * text, selected source, selected item and quantity are kept here, and resolve uses them in place
 * of the server's values. Recipe, hold, source, bundle and query requests are gated here and then
 * passed to NativeCookingActions, which also decides expiry. State changes increment revision, so
 * callers can compare revision() to decide when to resolve again.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/// Presentation cluster that pairs a validated cooking view with its recipe previews.
final class NativeCookingPresentation implements NativeInventoryPresentation {
    /**
     * Tracks in-flight requests and expiry. It is created only after the first replace call, so
     * replace must cope with it being null.
     */
    private final NativeCookingActions actions;
    /**
     * Help topics are looked up lazily through the current program field, so the lambda always
     * uses whatever program the latest replace installed.
     */
    private final NativeInventoryHelp help =
        new NativeInventoryHelp(topic -> this.program.help(topic));
    private NativeCookingMessage message;
    private CookingUi program;
    private CookingUi.MenuView view;
    private Map<Integer, ItemStack> recipes;
    private CookingUi.Progress progress;
    private CookingUi.Selection selection;
    /**
     * Last applied progress data revision. -1 means none since the last full view, so the first
     * progress message with any non-negative revision is accepted.
     */
    private long dataRevision = -1L;
    /**
     * Local change counter, incremented on each local or server state change; revision() combines
     * it with help's counter.
     */
    private long revision;
    /**
     * Search text shown in the book. It may differ from the server's text while an edit is unsent
     * or its query is still pending.
     */
    private String query;
    /**
     * True while query holds text the server has not been sent or has rejected. Most other
     * requests are blocked until flushQuery clears it.
     */
    private boolean queryDirty;
    private boolean searchAvailable;
    private boolean holdsAvailable;
    private boolean sourcesAvailable;
    private boolean bundlesAvailable;
    private boolean holdInput;
    private CookingUi.QuantitySelection quantity = CookingUi.QuantitySelection.inactive();
    private ContainerUi.SelectedItem selectedItem;

    NativeCookingPresentation(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        this(message, recipes, System::nanoTime);
    }

    NativeCookingPresentation(
        final NativeCookingMessage message,
        final Map<Integer, ItemStack> recipes,
        final LongSupplier clock
    ) {
        // replace runs first and validates the message, so an inconsistent message throws before
        // any action tracker exists.
        replace(message, recipes);
        actions = new NativeCookingActions(message, clock);
    }

    /**
     * Accepts only a newer update of the same menu, sequence and family. For example, with stored
     * updateSequence 5, a message with 5 is rejected and one with 6 is applied. On rejection it
     * returns false and changes nothing.
     */
    boolean update(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        final CookingUi.MenuView nextView = message.view();
        if (message.menuId() != this.message.menuId()
            || message.sequence() != this.message.sequence()
            || message.updateSequence() <= this.message.updateSequence()
            || nextView.family() != view.family()) {
            return false;
        }
        replace(message, recipes);
        actions.update(message);
        return true;
    }

    /**
     * Checks everything before assigning any field, so a message that throws leaves the previous
     * state intact. The preview map must have exactly the keys of message.recipeItems and no empty
     * stacks.
     */
    private void replace(final NativeCookingMessage message, final Map<Integer, ItemStack> recipes) {
        if (!recipes.keySet().equals(message.recipeItems().keySet())
            || recipes.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Cooking previews differ from the authoritative catalog");
        }
        final JsonUiProgram context = BedrockUiContext.program(message.context());
        if (context == null) {
            throw new IllegalArgumentException("Cooking belongs to another UI program");
        }
        final CookingUi.MenuView nextView = message.view();
        // A fresh UI program is built on first use, on a context change or on a family change.
        // Otherwise the existing program is kept and only the title is replaced.
        final CookingUi nextProgram = this.message == null
            || this.message.context() != message.context()
            || view.family() != nextView.family()
            ? message.ui(context)
            : program.withTitle(nextView.title());
        final Map<Integer, ItemStack> nextRecipes = new HashMap<>();
        // Each stack is copied, so later changes to the caller's stacks do not reach this
        // presentation.
        recipes.forEach((id, stack) -> nextRecipes.put(id, stack.copy()));
        // The server's selection replaces the local one only when the server's own selection
        // changed. A local pick therefore survives updates that repeat the same server selection.
        if (view == null || !view.book().selection().equals(nextView.book().selection())) {
            selection = nextView.book().selection();
        }
        // Server search text is adopted only when no local edit is unsent and no query is awaiting
        // its result. actions is null during the constructor's call, which counts as nothing
        // pending.
        if (query == null || (!queryDirty && (actions == null || !actions.queryPending()))) {
            query = nextView.book().searchText();
        }
        this.message = message;
        program = nextProgram;
        view = nextView;
        this.recipes = Map.copyOf(nextRecipes);
        progress = nextView.progress();
        // A new view restarts progress ordering, so the next progress message is accepted whatever
        // data revisions came before.
        dataRevision = -1L;
        ++revision;
    }

    /**
     * Progress applies only to the exact current update, meaning an equal updateSequence. It must
     * also carry a strictly higher data revision than the last one applied.
     */
    boolean update(final NativeCookingProgress message) {
        if (message.menuId() != this.message.menuId()
            || message.sequence() != this.message.sequence()
            || message.updateSequence() != this.message.updateSequence()
            || message.dataRevision() <= dataRevision) {
            return false;
        }
        progress = message.progress();
        dataRevision = message.dataRevision();
        ++revision;
        return true;
    }

    NativeInventoryHelp help() {
        return help;
    }

    /**
     * Does nothing once the action tracker has expired.
     */
    void openHelp() {
        if (!expired()) {
            help.open(31);
        }
    }

    NativeCookingMessage message() {
        return message;
    }

    CookingUi.Selection selectedSource() {
        return selection;
    }

    /**
     * Relies on selection being non-null, which replace guarantees from the first message on.
     */
    void selectedSource(final CookingUi.Selection next) {
        if (!selection.equals(next)) {
            selection = next;
            ++revision;
        }
    }

    void selectedItem(final ContainerUi.SelectedItem next) {
        if (!Objects.equals(selectedItem, next)) {
            selectedItem = next;
            ++revision;
        }
    }

    boolean resetRecipe(final Consumer<NativeCookingAction> sender) {
        return actions.reset(sender);
    }

    /**
     * Idle only when hold input is off, no search edit is unsent and the action tracker reports
     * nothing outstanding.
     */
    boolean idle() {
        return !holdInput && !queryDirty && actions.idle();
    }

    boolean searchAvailable() {
        return searchAvailable;
    }

    boolean bundlesAvailable() {
        return bundlesAvailable;
    }

    boolean bundlePending() {
        return actions.bundlePending();
    }

    /**
     * Losing the capability while a bundle request is pending retires the whole presentation.
     */
    void bundleCapability(final boolean present) {
        if (bundlesAvailable && !present && actions.bundlePending()) {
            retire();
        }
        bundlesAvailable = present;
    }

    /**
     * Refused when the capability is absent, hold input is active or a search edit is unsent.
     */
    boolean bundle(
        final String collection,
        final int slot,
        final NativeBundleAction.Kind kind,
        final int referenceTarget,
        final int referenceIndex,
        final Consumer<NativeCookingBundleAction> sender
    ) {
        return bundlesAvailable && !holdInput && !queryDirty
            && actions.bundle(collection, slot, kind, referenceTarget, referenceIndex, sender);
    }

    /**
     * The sound callback runs only for results the tracker accepted, and only when the sound is
     * not NONE.
     */
    boolean result(
        final NativeCookingBundleResult result,
        final Consumer<NativeBundleResult.Sound> sound
    ) {
        if (!actions.result(result)) {
            return false;
        }
        if (result.sound() != NativeBundleResult.Sound.NONE) {
            sound.accept(result.sound());
        }
        return true;
    }

    boolean holdsAvailable() {
        return holdsAvailable;
    }

    boolean sourcesAvailable() {
        return sourcesAvailable;
    }

    /**
     * Withdrawal retires the presentation if a source request is pending or a source drawing is in
     * progress.
     */
    void sourceCapability(final boolean present) {
        if (sourcesAvailable && !present && (actions.sourcePending() || actions.sourceDrawing())) {
            retire();
        }
        sourcesAvailable = present;
    }

    boolean source(
        final int cursor,
        final int target,
        final int count,
        final NativeCookingSourceAction.Kind kind,
        final Consumer<NativeCookingSourceAction> sender
    ) {
        return sourcesAvailable && !holdInput && !queryDirty
            && actions.source(cursor, target, count, kind, sender);
    }

    boolean sourcePending() {
        return actions.sourcePending();
    }

    boolean sourceDrawing() {
        return actions.sourceDrawing();
    }

    boolean sourceAdmitted() {
        return actions.sourceAdmitted();
    }

    void finishSourceDrawing() {
        actions.finishSourceDrawing();
    }

    boolean result(final NativeCookingSourceResult result) {
        return actions.result(result);
    }

    void holdInput(final boolean active) {
        holdInput = active;
    }

    /**
     * Withdrawal retires the presentation if a hold is active or a hold request is pending.
     */
    void holdCapability(final boolean present) {
        if (holdsAvailable && !present && (actions.holding() || actions.holdPending())) {
            retire();
        }
        holdsAvailable = present;
    }

    boolean holding() {
        return actions.holding();
    }

    boolean holdPending() {
        return actions.holdPending();
    }

    boolean holdRejected() {
        return actions.holdRejected();
    }

    boolean hold(
        final int context,
        final NativeCookingHoldAction.Phase phase,
        final int value,
        final Consumer<NativeCookingHoldAction> sender
    ) {
        // Unlike the other requests, holds are not blocked by holdInput, only by an unsent search
        // edit.
        return holdsAvailable && !queryDirty && actions.hold(context, phase, value, sender);
    }

    boolean result(final NativeCookingHoldResult result) {
        return actions.result(result);
    }

    void quantity(final CookingUi.QuantitySelection active) {
        if (!quantity.equals(active)) {
            quantity = active;
            ++revision;
        }
    }

    /**
     * No-op when the value is unchanged. Losing search while an edit is unsent or a query is
     * pending retires the presentation.
     */
    void searchCapability(final boolean present) {
        if (searchAvailable == present) {
            return;
        }
        if (!present && (queryDirty || actions.queryPending())) {
            retire();
        }
        searchAvailable = present;
        ++revision;
    }

    String query() {
        return query;
    }

    /**
     * Reapplies search text the controller kept from an earlier view. It is marked dirty only when
     * it differs from the server's current search text: for example, retained "iron" against a
     * different server text must be sent again, while text equal to the server's is not.
     */
    void restoreQuery(final String retained) {
        if (query.equals(retained)) {
            return;
        }
        query = retained;
        queryDirty = !retained.equals(message.view().book().searchText());
        ++revision;
    }

    /**
     * Rejects the edit when search is unavailable, hold input is active, the tracker has expired
     * or the text exceeds 8192 characters. Accepted text is sent only later, by flushQuery.
     */
    boolean query(final String value) {
        if (!searchAvailable || holdInput || expired()
            || value.length() > 8192) {
            return false;
        }
        query = value;
        queryDirty = true;
        ++revision;
        return true;
    }

    boolean flushQuery(final Consumer<NativeCookingQuery> sender) {
        if (!searchAvailable || holdInput || !queryDirty) {
            return false;
        }
        // Cleared before handing the query to the tracker and restored below if the tracker
        // refuses it, so a refused edit stays pending for the next flush.
        queryDirty = false;
        if (actions.query(query, sender)) {
            return true;
        }
        queryDirty = true;
        return false;
    }

    /**
     * A rejected query marks the text dirty so it is sent again. An accepted one resets the
     * selection to an empty source with index -1.
     */
    boolean result(final NativeCookingQueryResult result) {
        if (!actions.result(result)) {
            return false;
        }
        if (!result.accepted()) {
            queryDirty = true;
        } else {
            selection = new CookingUi.Selection("", -1);
            ++revision;
        }
        return true;
    }

    boolean forcedRecipeBookLayout() {
        return view.book().forcedRecipeBookLayout();
    }

    boolean action(
        final int recipe,
        final NativeCookingAction.Mode mode,
        final int amount,
        final int phase,
        final Consumer<NativeCookingAction> sender
    ) {
        // Recipe actions are blocked while hold input is active. An unsent search edit blocks them
        // too, except for phase 2.
        return !holdInput && (!queryDirty || phase == 2)
            && actions.send(recipe, mode, amount, phase, sender);
    }

    boolean result(final NativeCookingActionResult result) {
        return actions.result(result);
    }

    boolean expired() {
        return actions.expired();
    }

    void retire() {
        actions.retire();
    }

    boolean cancel(final Consumer<NativeCookingAction> sender) {
        return actions.cancel(sender);
    }

    boolean cancel(
        final Consumer<NativeCookingAction> recipeSender,
        final Consumer<NativeCookingHoldAction> holdSender
    ) {
        return actions.cancel(recipeSender, holdSender);
    }

    boolean cancel(
        final Consumer<NativeCookingAction> recipeSender,
        final Consumer<NativeCookingHoldAction> holdSender,
        final Consumer<NativeCookingSourceAction> sourceSender
    ) {
        return actions.cancel(recipeSender, holdSender, sourceSender);
    }

    /**
     * Sums the local and help counters, so a change in either one changes the reported value.
     */
    @Override
    public long revision() {
        return revision + help.revision();
    }

    @Override
    public NativeInventoryPresentation.Frame resolve(
        final int menu,
        final String title,
        final List<ContainerUi.Slot> slots,
        final Map<String, JsonElement> attributes,
        final Boolean filtering,
        final BundleTooltipUi.View bundleTooltip
    ) {
        // Frames are built only for this presentation's own menu id.
        if (menu != message.menuId()) {
            throw new IllegalArgumentException("Cooking view belongs to another menu");
        }
        // While help is open, the help frame replaces the cooking view and carries no recipe
        // previews or actions.
        if (help.active()) {
            return new NativeInventoryPresentation.Frame(help.resolve(), 3, Map.of(), Map.of());
        }
        final CookingUi.Book source = view.book();
        final List<CookingUi.Recipe> entries = source.catalog().stream()
            .map(recipe -> {
                // Item preview values go in first and the recipe's own presentation entries are
                // added on top, so on a key clash the recipe entry wins.
                final Map<String, JsonElement> preview =
                    new HashMap<>(NativeInventoryItemPresentation.values(recipes.get(recipe.id()), false, filtering));
                preview.putAll(recipe.presentation());
                return new CookingUi.Recipe(
                    recipe.id(),
                    recipe.uniqueId(),
                    recipe.priority(),
                    recipe.unlocked(),
                    recipe.outputName(),
                    recipe.evaluation(),
                    preview
                );
            })
            .toList();
        // Rebuilds the server's book but substitutes the local query, the local selection and the
        // enriched recipe entries.
        final CookingUi.Book book = new CookingUi.Book(
            source.layout(),
            source.forcedRecipeBookLayout(),
            source.tab(),
            source.filtering(),
            source.foodCount(),
            source.itemCount(),
            source.blockCount(),
            source.tabLabel(),
            query,
            selection,
            entries,
            source.visibleRecipes()
        );
        final JsonObject resolved = program.resolve(
            new CookingUi.MenuView(
                menu,
                view.family(),
                view.title(),
                slots,
                attributes,
                progress,
                book
            ),
            bundleTooltip,
            quantity,
            selectedItem
        );
        // The action scope derived from the resolved UI is recorded with the tracker through
        // presented, and its actions list goes into the returned frame.
        final CookingUi.RecipeActionScope actionScope = CookingUi.actionScope(resolved, book);
        actions.presented(message, actionScope);
        return new NativeInventoryPresentation.Frame(resolved, 3, recipes, actionScope.actions());
    }
}
