/*
 * Replaces an ordinary container screen with a native inventory UI built from a JSON scene, while
 * sharing that screen's menu so vanilla clicks, quick-craft drags and tooltips keep working. Each
 * refresh snapshots the slots, lets the presentation resolve a scene, parses and lays it out,
 * turns the layout into draws and hit-test geometry, and validates that every authored control is
 * one this screen can honour. Pointer and keyboard input go through a NativeContainerInput, whose
 * events become slot clicks, network payloads, search edits or presentation changes. Almost every
 * entry point first checks the currentOwner supplier, and any RuntimeException goes to fallback,
 * which logs it and restores the ordinary screen. Closing runs in two steps: onClose starts the
 * exit animation, and containerTick finishes the close once that animation completes; removed then
 * releases the renderer and images.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimationLifecycle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCollectionWindow;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiCursorPlacement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiRenderer;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScissor;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.HashedStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;

/**
 * The menu passed to super is the ordinary screen's menu, so both screens read and click the same
 * slots; NativeUiScreen adds the player-hurt close query.
 */
public final class BedrockNativeContainerScreen extends AbstractContainerScreen<AbstractContainerMenu> implements NativeUiScreen {
    /**
     * Custom renderer names the scene parser accepts; extractContents picks its drawing path from
     * several of these same strings.
     */
    static final Set<String> RENDERERS = Set.of(
        "inventory_item_renderer",
        "hover_text_renderer",
        "progress_bar_renderer",
        "flying_item_renderer",
        "live_horse_renderer",
        "live_player_renderer",
        "bundle_tooltip_renderer"
    );
    /**
     * Maps authored slot button ids to the vanilla click type and button number used with
     * slotClicked. Both auto_place and auto_destroy map to QUICK_MOVE 0; slotClicked tells them
     * apart by reading the clicked slot node's mappings. cookingSlotInput keeps only the PICKUP
     * entries.
     */
    private static final Map<String, SlotInput> PLAYER_SLOT_INPUTS = Map.of(
        "button.container_take_all_place_all", new SlotInput(ContainerInput.PICKUP, 0),
        "button.container_take_half_place_one", new SlotInput(ContainerInput.PICKUP, 1),
        "button.container_auto_place", new SlotInput(ContainerInput.QUICK_MOVE, 0),
        "button.container_auto_destroy", new SlotInput(ContainerInput.QUICK_MOVE, 0),
        "button.crafting_output_primary", new SlotInput(ContainerInput.PICKUP, 0),
        "button.crafting_output_secondary", new SlotInput(ContainerInput.PICKUP, 1),
        "button.crafting_output_tertiary", new SlotInput(ContainerInput.QUICK_MOVE, 0),
        "button.drop_one", new SlotInput(ContainerInput.THROW, 0),
        "button.drop_all", new SlotInput(ContainerInput.THROW, 1)
    );
    /**
     * Symbol computed once; presses of it on slot nodes are swallowed without any click in both
     * mouseClicked and keyboardEvents.
     */
    private static final int COALESCE_STACK = NativeUiInput.symbol("button.coalesce_stack");
    /**
     * Number of menu slots that come before the player's 36 inventory slots when logical contents
     * are used; zero without them.
     */
    private final int logicalJavaSlots;
    private final ClientPacketListener owner;
    /**
     * Screen that fallback restores; the constructor unwraps a native screen so nested wrapping
     * never chains.
     */
    private final AbstractContainerScreen<?> ordinary;
    /**
     * Index space for every inventory_slot value in the scene; it is the menu's own slot list
     * unless logical contents are present.
     */
    private final List<Slot> sceneSlots;
    private final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    private final NativeInventoryPresentation presentation;
    /**
     * Enables action-scope computation from the scene and the activation and auto-place payloads.
     */
    private final boolean nativeActions;
    /**
     * Compared with incoming data and status updates so that replies meant for an earlier screen
     * on the same menu are ignored.
     */
    private final long sequence;
    /**
     * Time source in nanoseconds (System::nanoTime unless a test clock is injected), used for
     * animations, input timing and timeouts.
     */
    private final LongSupplier clock;
    private final NativeCookingHold cookingHold;
    private final NativeCookingSourceInput sourceInput;
    /**
     * Fixed at construction: 1 unless cooking control settings supply another mode; inputMode()
     * forces 1 while help is shown. Mode 2 turns on the touch-style source input paths.
     */
    private final int inventoryInputMode;
    /**
     * Non-null while a quick-craft drag is streamed to the server slot by slot instead of using
     * vanilla's local drag.
     */
    private DragInput dragInput;
    /**
     * When this turns false the screen no longer drives the menu; most handlers then return false
     * or fall back.
     */
    private final BooleanSupplier currentOwner;
    /**
     * Recomputed on each scene resolve; a subset scope means only the listed slots act, through
     * activation payloads, and ordinary clicks and drags are suppressed.
     */
    private ContainerUi.ActionScope actionScope = new ContainerUi.ActionScope(false, Set.of(), Set.of());
    /**
     * Activation handshake: pending is set when ACTIVATE is sent, and activated once the server
     * accepts; containerTick falls back after 100 pending ticks.
     */
    private boolean activated;
    private boolean activationPending;
    private int activationTicks;
    private final NativeUiImages images = new NativeUiImages();
    private NativeUiRenderer renderer;
    private NativeUiScene.Node scene;
    private NativeUiAnimationLifecycle lifecycle;
    private long animationStarted;
    private boolean exitFinished;
    /**
     * Revisions captured at the end of layout; extractContents compares them each frame to decide
     * whether to lay out again.
     */
    private long layoutRevision;
    private long nativeInputRevision;
    private NativeUiLayout.Box root;
    /**
     * Root and focus last passed to updateWindows, so the player's collection windows are
     * recomputed only when either one changes.
     */
    private NativeUiLayout.Box windowRoot;
    private NativeUiScene.Node windowFocus;
    private NativeContainerGeometry geometry;
    private List<NativeUiPresentation.Draw> draws = List.of();
    private final NativeContainerDraws presentationDraws = new NativeContainerDraws();
    /**
     * Starts at -1 so the first tick sees a changed revision unless refresh has already stored the
     * real one.
     */
    private long previousPresentationRevision = -1L;
    private Map<Integer, ItemStack> recipePreviews = Map.of();
    private Map<Integer, ItemStack> craftingPreview = Map.of();
    private Map<Integer, Set<String>> recipeActions = Map.of();
    /**
     * Mouse button to the authored source chosen at press time, so the release is routed with the
     * same source even if modifier keys changed in between.
     */
    private final Map<Integer, String> pointerSources = new HashMap<>();
    /**
     * Key to drop source chosen at press time (drop_all with control held, otherwise drop), so the
     * release sends the matching source.
     */
    private final Map<Integer, String> dropSources = new HashMap<>();
    /**
     * Update sequence of the cooking message that produced the current scene; preference and
     * navigation input applies only while the message is still that one, and -1 for other
     * presentations.
     */
    private long cookingUpdate = -1L;
    private double pointerX = -1.0D;
    private double pointerY = -1.0D;
    /**
     * Pointer used by the last layout; if a node was placed at the cursor, a pointer move away
     * from this position forces a new layout.
     */
    private double layoutPointerX = -1.0D;
    private double layoutPointerY = -1.0D;
    /**
     * Set during layout when any node was positioned at the cursor.
     */
    private boolean cursorPlacement;
    private final NativeInventorySourceState tooltipSources = new NativeInventorySourceState();
    private Map<NativeInventorySourceState.Source, Integer> tooltipSlots = Map.of();
    private long tooltipRevision;
    /**
     * Single-entry cache for bundle tooltip data keyed by the item and its count; see tooltipData.
     */
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private NativeInventoryItemPresentation.BundleTooltip tooltipData;
    private NativeInventoryItemPresentation.BundleTooltip renderedBundle;
    /**
     * Buttons whose press was taken by a recipe control, or pressed while another capture was
     * active; their release completes the capture instead of reaching vanilla.
     */
    private final Set<Integer> capturedButtons = new HashSet<>();
    /**
     * Buttons whose press was handled by native controls; their drags and releases are swallowed.
     */
    private final Set<Integer> nativeButtons = new HashSet<>();
    private final NativeContainerInput inventoryInput = new NativeContainerInput(this::revealFocus);
    /**
     * Points at inventoryInput normally and at a fresh input while help is shown, so help focus
     * never disturbs inventory focus.
     */
    private NativeContainerInput nativeInput = inventoryInput;
    private boolean helpView;
    /**
     * Inventory animation lifecycle and start time saved while help is shown, restored when help
     * closes.
     */
    private NativeUiAnimationLifecycle inventoryLifecycle;
    private long inventoryAnimationStarted;
    /**
     * Set by presses of keys 40 or 44; makes the matching key release report itself consumed.
     */
    private boolean keyboardPressed;
    /**
     * Buttons whose next release must not reach vanilla handling, because the press was handled
     * here.
     */
    private final Set<Integer> consumedReleases = new HashSet<>();
    /**
     * Recipe action begun with phase 0 that still needs its phase 2 on release; button -1 marks a
     * keyboard press.
     */
    private RecipePress recipePress;
    /**
     * Outstanding furnace preference request; while waitingForPreference is true most input is
     * blocked.
     */
    private PreferenceChange preferenceChange;

    /**
     * Button -1 means the press came from the keyboard and is ended by keyReleased.
     */
    private record RecipePress(int button, int recipe, NativeCookingAction.Mode mode) {
    }

    /**
     * Update sequence when sent, send time on the clock, and the options the server is expected to
     * echo.
     */
    private record PreferenceChange(long update, long sentAt, FurnaceOptions expected) {
    }

    /**
     * Identity comparison, so only this exact presentation instance matches.
     */
    boolean presents(final NativeInventoryPresentation candidate) {
        return this.presentation == candidate;
    }

    AbstractContainerScreen<?> original() {
        return this.ordinary;
    }

    /**
     * Copies of slot items at the last refresh, compared in containerTick for changes and fed to
     * flights; empty until the first refresh.
     */
    private List<ItemStack> previous = List.of();
    private ItemStack previousCarried = ItemStack.EMPTY;
    /**
     * Guards fallback against re-entry from errors raised while it is unwinding.
     */
    private boolean fallingBack;
    private final NativeContainerScroll scroll = new NativeContainerScroll();
    private final NativeInventoryFlights flights = new NativeInventoryFlights();
    /**
     * State of a streamed quick-craft drag: the button that began it, a copy of the carried item,
     * and scene indices already sent.
     */
    private static final class DragInput {
        private final int button;
        private final ItemStack item;
        private final Set<Integer> slots = new HashSet<>();

        private DragInput(final int button, final ItemStack item) {
            this.button = button;
            this.item = item;
        }

        /**
         * Button 3 selects drag mode 1 and any other button mode 0; the mode is shifted into the
         * upper bits of the quick-craft button byte.
         */
        private int mode() {
            return this.button == 3 ? 1 : 0;
        }
    }

    /**
     * Cleared each frame and filled with the stack and count actually drawn per scene slot, so
     * count labels and durability bars match the drawn item.
     */
    private final Map<Integer, Preview> previews = new HashMap<>();
    /**
     * Scene slot to the top-left position and 16-pixel scale of its first sized box inside a
     * collection; flights animate between these points.
     */
    private final Map<Integer, NativeInventoryFlights.Anchor> anchors = new HashMap<>();
    /**
     * Only the first flying_item_renderer node in layout order draws flights, so they appear once
     * even if several nodes use that renderer.
     */
    private NativeUiScene.Node flightOwner;
    /**
     * Nodes that follow the cursor without belonging to a selected item; drawing skips them
     * because the carried item is drawn by extractCarriedItem. Identity sets are used because
     * nodes are matched by reference.
     */
    private final Set<NativeUiScene.Node> vanillaCursor = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<NativeUiScene.Node> selectedCursorRoots = Collections.newSetFromMap(new IdentityHashMap<>());
    private SelectedPreview selectedPreview;
    /**
     * Set only while super.extractSlot runs, so nativeDecorations can tell which slot its stack
     * belongs to.
     */
    private Slot drawingSlot;
    private EditBox search;
    private boolean searchInput;
    private boolean searchTextInput;
    private NativeUiLayout.Box searchBox;
    /**
     * True while the EditBox value is set programmatically, so its responder does not send the
     * value back as a new query.
     */
    private boolean synchronizingSearch;
    private long imageRevision;
    /**
     * Null when the showTags game rule cannot be read; compared each tick to refresh when it
     * changes.
     */
    private Boolean showTags;

    /**
     * Uses System::nanoTime as the clock.
     */
    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory inventory,
        final Component title,
        final ContainerUi program,
        final ContainerUi.Kind kind,
        final boolean nativeActions,
        final long sequence,
        final List<Integer> data
    ) {
        this(owner, ordinary, inventory, title, program, kind, nativeActions, sequence, data, System::nanoTime);
    }

    /**
     * Builds a container presentation with an explicit container slot count and takes its
     * ownership check from BedrockNativeContainers.current for the ordinary menu.
     */
    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory inventory,
        final Component title,
        final ContainerUi program,
        final ContainerUi.Kind kind,
        final boolean nativeActions,
        final long sequence,
        final List<Integer> data,
        final int containerSlots,
        final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical
    ) {
        this(
            owner,
            ordinary,
            inventory,
            title,
            new NativeContainerPresentation(program, kind, containerSlots, data),
            nativeActions,
            sequence,
            System::nanoTime,
            () -> BedrockNativeContainers.current(owner, ordinary.getMenu()),
            logical
        );
    }

    /**
     * Injects the clock, for example so tests can control time.
     */
    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory inventory,
        final Component title,
        final ContainerUi program,
        final ContainerUi.Kind kind,
        final boolean nativeActions,
        final long sequence,
        final List<Integer> data,
        final LongSupplier clock
    ) {
        this(owner, ordinary, inventory, title, new NativeContainerPresentation(program, kind, data), nativeActions, sequence, clock);
    }

    /**
     * Defaults the ownership check to BedrockNativeContainers.current for the ordinary menu.
     */
    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory inventory,
        final Component title,
        final NativeInventoryPresentation presentation,
        final boolean nativeActions,
        final long sequence,
        final LongSupplier clock
    ) {
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock, () -> BedrockNativeContainers.current(owner, ordinary.getMenu()));
    }

    /**
     * No logical contents: the scene uses the menu's own slots.
     */
    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory inventory,
        final Component title,
        final NativeInventoryPresentation presentation,
        final boolean nativeActions,
        final long sequence,
        final LongSupplier clock,
        final BooleanSupplier currentOwner
    ) {
        this(owner, ordinary, inventory, title, presentation, nativeActions, sequence, clock, currentOwner, null);
    }

    /**
     * Main constructor; throws IllegalArgumentException when logical contents do not match the
     * menu.
     */
    BedrockNativeContainerScreen(
        final ClientPacketListener owner,
        final AbstractContainerScreen<?> ordinary,
        final Inventory inventory,
        final Component title,
        final NativeInventoryPresentation presentation,
        final boolean nativeActions,
        final long sequence,
        final LongSupplier clock,
        final BooleanSupplier currentOwner,
        final NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical
    ) {
        // Shares the ordinary screen's menu rather than creating one.
        super(ordinary.getMenu(), inventory, title);
        // Computes how many Java menu slots a logical chest of this size occupies; zero without
        // logical contents.
        this.logicalJavaSlots = logical == null ? 0 : ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(logical.size());
        // Logical contents require native actions and a menu made of exactly those chest slots
        // plus the player's 36 inventory slots.
        if (logical != null && (!nativeActions || this.menu.slots.size() != this.logicalJavaSlots + 36)) {
            throw new IllegalArgumentException("Logical native inventory needs native actions and matching chest rows");
        }
        this.logical = logical;
        if (logical == null) {
            this.sceneSlots = this.menu.slots;
        } else {
            // Logical slots first, followed by the player's 36 inventory slots.
            final List<Slot> slots = new ArrayList<>(logical.slots());
            // Adds the 36 player slots that follow the logical chest slots in the menu;
            // List.copyOf makes the scene list unmodifiable.
            slots.addAll(this.menu.slots.subList(this.logicalJavaSlots, this.logicalJavaSlots + 36));
            this.sceneSlots = List.copyOf(slots);
        }
        // Always keeps the underlying vanilla screen, so fallback never restores another native
        // screen.
        this.ordinary = ordinary instanceof final BedrockNativeContainerScreen nativeScreen ? nativeScreen.original() : ordinary;
        this.owner = owner;
        this.presentation = presentation;
        this.nativeActions = nativeActions;
        this.sequence = sequence;
        this.clock = clock;
        // The hold starts from the clock's current reading so its later timing is relative to
        // screen creation.
        this.cookingHold = new NativeCookingHold(clock.getAsLong());
        this.currentOwner = currentOwner;
        // Cooking control settings are read only for cooking presentations; other presentations
        // get input mode 1.
        final EnumSetting<NativeCookingControlStyle> controls = presentation instanceof NativeCookingPresentation
            ? ViaFabricPlusBedrock.impl().settings().nativeCookingControls()
            : null;
        this.inventoryInputMode = controls == null || controls.value() == null ? 1 : controls.value().inputMode();
        this.tooltipSources.inputMode(this.inventoryInputMode);
        // Only cooking presentations get source input; the Transport bridges it to the
        // presentation, the network and this screen's click helpers.
        this.sourceInput = presentation instanceof final NativeCookingPresentation cooking
            ? new NativeCookingSourceInput(this.tooltipSources, this::sourceCell, new NativeCookingSourceInput.Transport() {
                @Override
                public boolean available() {
                    return cooking.idle() && cooking.sourcesAvailable();
                }

                @Override
                public boolean drawing() {
                    // Drawing stays on only while the presentation reports it and the cooking
                    // message has not expired.
                    return cooking.sourceDrawing() && !cooking.expired();
                }

                @Override
                public boolean start(final int source, final int destination, final int quantity, final NativeCookingSourceAction.Kind kind) {
                    // The presentation decides whether to start; it sends the resulting action as
                    // a payload through the callback.
                    return cooking.source(source, destination, quantity, kind, action -> ClientPlayNetworking.send(new NativeCookingSourcePayload(action)));
                }

                @Override
                public void visit(final int slot) {
                    // Quick-craft button 1 is mode 0, phase 1, which adds this slot to the drag.
                    BedrockNativeContainerScreen.this.sendDragInput(slot, 1);
                }

                @Override
                public void pickup(final int slot, final int button) {
                    BedrockNativeContainerScreen.this.slotClicked(BedrockNativeContainerScreen.this.menu.getSlot(slot), slot, button, ContainerInput.PICKUP);
                }

                @Override
                public void finish() {
                    // Ends the quick-craft drag (slot -999, phase 2) only while this screen still
                    // owns the menu, but always tells the presentation that source drawing ended.
                    if (BedrockNativeContainerScreen.this.current()) {
                        BedrockNativeContainerScreen.this.sendDragInput(-999, 2);
                    }
                    cooking.finishSourceDrawing();
                }
            })
            : null;
    }

    /**
     * Accepts a data update only when owner, ownership, menu id, sequence and container kind all
     * match; false tells the caller this screen did not take it.
     */
    boolean updateData(final ClientPacketListener owner, final NativeContainerData update) {
        if (owner != this.owner
            || !this.current()
            || update.menuId() != this.menu.containerId
            || update.sequence() != this.sequence
            || !(this.presentation instanceof final NativeContainerPresentation container)
            || update.kind() != container.kind()) {
            return false;
        }
        container.data(update.data());
        return true;
    }

    /**
     * Sets size without running init; closes the previous renderer before replacing it so its
     * resources are freed.
     */
    void prepare(final Font font, final int width, final int height) {
        this.width = width;
        this.height = height;
        if (this.renderer != null) this.renderer.close();
        this.renderer = new NativeUiRenderer(font, this.images);
        this.refresh();
    }

    /**
     * Left and top stay at zero because the native layout places boxes in absolute screen
     * coordinates.
     */
    @Override
    protected void init() {
        super.init();
        this.leftPos = 0;
        this.topPos = 0;
        if (this.renderer != null) this.renderer.close();
        this.renderer = new NativeUiRenderer(this.font, this.images);
        this.refresh();
    }

    /**
     * Authored controllers manage focus through their own input, so vanilla initial focus is
     * skipped for them.
     */
    @Override
    protected void setInitialFocus() {
        if (!this.authoredController()) super.setInitialFocus();
    }

    /**
     * Repositioning reruns init and may drop focus, so search focus is noted before and restored
     * after; unsupported scenes fall back.
     */
    @Override
    protected void repositionElements() {
        final boolean focused = this.search != null && this.getFocused() == this.search;
        try {
            super.repositionElements();
            if (focused && this.searchInput && this.search.visible && this.search.active && this.current() && !this.closing()) {
                this.focusSearch();
            }
        } catch (final RuntimeException unsupported) {
            this.fallback(unsupported);
        }
    }

    /**
     * Focus must be set before synchronizing, because the sync reads searchInput to report text
     * input as active.
     */
    private void focusSearch() {
        this.searchInput = true;
        this.setFocused(this.search);
        this.synchronizeSearchInput();
    }

    /**
     * The search counts as hovered only when the editor box node reports the search_bar_hovered
     * button state.
     */
    private boolean searchHovered() {
        return this.search != null
            && this.search.visible
            && this.search.active
            && this.searchBox != null
            && this.nativeInput.hovered(this.searchBox.node(), NativeUiInput.symbol("button.search_bar_hovered"));
    }

    /**
     * Reports text input focus to the client while active, and once more when it turns inactive;
     * when both are off it does nothing.
     */
    private void synchronizeSearchInput() {
        final boolean active = this.current()
            && !this.closing()
            && this.search != null
            && this.search.visible
            && this.search.active
            && (this.searchInput || this.searchHovered());
        if (!active && !this.searchTextInput) return;
        this.searchTextInput = active;
        this.minecraft.onTextInputFocusChange(this, active);
    }

    /**
     * Clears focus only if the search held it, and sends the off notification only if text input
     * was on.
     */
    private void releaseSearch() {
        this.searchInput = false;
        if (this.getFocused() == this.search) this.setFocused(null);
        if (this.searchTextInput) {
            this.searchTextInput = false;
            this.minecraft.onTextInputFocusChange(this, false);
        }
    }

    /**
     * Only player and cooking presentations have help; null for others.
     */
    private NativeInventoryHelp help() {
        if (this.presentation instanceof final NativePlayerPresentation player) return player.help();
        if (this.presentation instanceof final NativeCookingPresentation cooking) return cooking.help();
        return null;
    }

    private boolean helping() {
        return this.help() != null && this.help().active();
    }

    private void openHelp() {
        if (this.presentation instanceof final NativePlayerPresentation player) player.openHelp();
        else if (this.presentation instanceof final NativeCookingPresentation cooking) cooking.openHelp();
    }

    /**
     * True for cooking and player presentations, and for container presentations with local
     * controls; these use the native input instead of vanilla slot handling.
     */
    private boolean authoredController() {
        return this.presentation instanceof NativeCookingPresentation
            || this.presentation instanceof NativePlayerPresentation
            || this.presentation instanceof final NativeContainerPresentation container && container.localControls();
    }

    private boolean current() {
        return this.currentOwner.getAsBoolean();
    }

    /**
     * Throws instead of falling back; callers outside the constructor path use refreshSafely, and
     * exceptions from the validation below also reach fallback there.
     */
    private void refresh() {
        if (!this.current()) throw new IllegalStateException("Native inventory no longer owns the current menu");
        if (this.logical != null && !this.logical.received()) throw new IllegalStateException("Logical native inventory contents are unavailable");
        this.renderer.reset();
        // Cached so containerTick can detect a change of the game rule.
        this.showTags = this.showTags();
        // Authored controllers only warm the bundle cache for the cursor; other screens reject
        // carried items whose tooltip they cannot present.
        if (this.authoredController()) this.tooltipData(NativeInventorySourceState.CURSOR);
        else NativeInventoryItemPresentation.requireTooltip(this.menu.getCarried());
        // Slot values use the hold preview, so a slot being drained by a cooking hold shows its
        // previewed stack.
        final List<ContainerUi.Slot> slots = new ArrayList<>();
        for (int index = 0; index < this.sceneSlots.size(); index++) {
            slots.add(new ContainerUi.Slot(
                index,
                NativeInventoryItemPresentation.values(this.cookingHold.preview(index, this.sceneSlots.get(index).getItem()), false, this.showTags)
            ));
        }
        // One instant serves every resolve pass so animations agree across passes.
        final long instant = this.clock.getAsLong();
        // updateWindows returns true when the player's collection windows changed, which needs
        // another resolve. Passes 0, 1 and 2 each resolve; if windows still change after pass 2,
        // the scene is rejected, so at most three resolves happen.
        for (int pass = 0; ; pass++) {
            this.refreshScene(slots, instant);
            if (!this.updateWindows()) break;
            if (pass >= 2) throw new IllegalArgumentException("Native inventory collection windows did not converge");
        }
        for (final NativeUiPresentation.Draw draw : this.draws) {
            final NativeUiScene.Node node = draw.box().node();
            // Outside help, cooking scenes may not contain sliders, edit boxes other than the
            // search editor, or button-mapped nodes other than buttons, toggles, navigation hosts
            // and the search editor.
            if (this.presentation instanceof NativeCookingPresentation
                && !this.helping()
                && (
                Set.of("slider", "slider_box").contains(node.type())
                    || (node.type().equals("edit_box") && !this.cookingSearchEditor(node))
                    || (
                    !Set.of("button", "toggle").contains(node.type())
                        && node.properties().has("button_mappings")
                        && !NativeCookingNavigation.host(node)
                        && !this.cookingSearchEditor(node)
                )
            )) {
                throw new IllegalArgumentException("Unsupported native cooking control");
            }
            // Every enabled menu_ok mapping must be one this screen can act on from the keyboard;
            // supportsKeyboardInput decides.
            if (this.authoredController() && draw.enabled()) {
                for (final NativeUiInput.Mapping mapping : NativeUiInput.parse(node.properties()).mappings()) {
                    if (mapping.source() == NativeUiInput.symbol("button.menu_ok") && !this.supportsKeyboardInput(node, mapping)) {
                        throw new IllegalArgumentException("Unsupported native inventory keyboard action on " + node.name() + ": " + mapping.target());
                    }
                }
            }
            // A search clear mapping is only allowed when the cooking presentation offers search.
            if (this.presentation instanceof final NativeCookingPresentation cooking
                && (
                !cooking.searchAvailable() && NativeUiInput.parse(node.properties()).mappings().stream()
                    .anyMatch(candidate -> candidate.target() == NativeUiInput.symbol("button.search_bar_clear"))
            )) {
                throw new IllegalArgumentException("Native cooking search is unavailable");
            }
            final String custom = node.string("renderer", "");
            // The computed quads are discarded; the call only makes unsupported progress bars
            // throw here rather than during drawing.
            if (custom.equals("progress_bar_renderer")) {
                NativeInventoryProgress.quads(draw.box(), draw.alpha(), 1.0F);
            }
        }
        final List<ItemStack> current = this.sceneSlots.stream().map(slot -> slot.getItem().copy()).toList();
        // No flights on the first refresh, because previous is still empty.
        if (!this.previous.isEmpty()) this.flights.update(this.previous, current, this.anchors, this.clock.getAsLong());
        this.previous = this.sceneSlots.stream().map(slot -> slot.getItem().copy()).toList();
        this.previousCarried = this.menu.getCarried().copy();
        this.previousPresentationRevision = this.presentation.revision();
        this.imageRevision = this.images.revision();
        // Once activated, the server accepted a subset scope, so a new scene must stay a subset
        // unless help is shown.
        if (this.activated && !this.helping() && !this.actionScope.subset()) {
            throw new IllegalArgumentException("Native inventory action scope changed");
        }
        // Logical contents work only through the subset action scope.
        if (this.logical != null && !this.actionScope.subset()) {
            throw new IllegalArgumentException("Logical native inventory needs a count-one action scope");
        }
        this.requireSubsetCursor();
        if (this.authoredController()) this.nativeInput.initialize();
    }

    /**
     * Only for a player presentation outside help; returns whether the player's windows changed.
     */
    private boolean updateWindows() {
        if (!(this.presentation instanceof final NativePlayerPresentation player) || player.helping()) return false;
        final NativeUiScene.Node focused = this.nativeInput.focused();
        if (this.windowRoot == this.root && this.windowFocus == focused) return false;
        this.windowRoot = this.root;
        this.windowFocus = focused;
        return player.windows(NativeUiCollectionWindow.visible(this.root, focused));
    }

    /**
     * The selected cooking source is pulled in before the tooltip refresh and pushed back after
     * it, so both sides agree on the selection the frame resolves with.
     */
    private void refreshScene(final List<ContainerUi.Slot> slots, final long instant) {
        this.retainSelectedSource();
        this.tooltipSources.refresh(source -> this.tooltipData(source) != null);
        this.publishSelectedSource();
        final NativeInventorySourceState.Source source = this.tooltipSources.bundle();
        final NativeInventoryItemPresentation.BundleTooltip bundle = this.tooltipData(source);
        // The cursor value also uses the hold preview, so the carried stack shows the held
        // quantity.
        final NativeInventoryPresentation.Frame frame = this.presentation.resolve(
            this.menu.containerId,
            this.title.getString(),
            slots,
            NativeInventoryItemPresentation.values(this.cookingHold.cursor(this.menu.getCarried()), true, this.showTags),
            this.showTags,
            this.tooltipSources.view(retained -> bundle, this.showTags)
        );
        this.renderedBundle = bundle;
        final JsonObject resolved = frame.scene();
        this.recipePreviews = frame.recipes();
        this.craftingPreview = frame.craftingPreview();
        this.recipeActions = frame.recipeActions();
        this.cookingUpdate = this.presentation instanceof final NativeCookingPresentation cooking ? cooking.message().updateSequence() : -1L;
        // Without native actions the scope is empty and not a subset, so ordinary clicks stay
        // enabled.
        this.actionScope = this.nativeActions
            ? ContainerUi.actionScope(resolved, frame.containerSlots())
            : new ContainerUi.ActionScope(false, Set.of(), Set.of());
        if (this.nativeActions) {
            // Each slot the scope references must carry a #hover_text value, or the scene is
            // rejected.
            for (final int slot : this.actionScope.referencedSlots()) {
                if (!slots.get(slot).presentation().containsKey("#hover_text")) {
                    throw new IllegalArgumentException("Unsupported native manual item description");
                }
            }
        }
        final boolean help = this.helping();
        final boolean enteringHelp = help && !this.helpView;
        // Help text placeholders are replaced with the player's key bindings before parsing.
        if (help) NativeInventoryHelpText.resolve(resolved, this::nativeHelpKey);
        this.scene = NativeUiScene.parse(resolved.toString(), RENDERERS).root();
        final Map<NativeInventorySourceState.Source, Integer> sourceSlots = new HashMap<>();
        this.tooltipSlots(this.scene, sourceSlots);
        this.tooltipSlots = Map.copyOf(sourceSlots);
        this.tooltipRevision = this.tooltipSources.revision();
        // Entering help saves the inventory lifecycle and uses a new input that copies the
        // pointer; leaving restores both, so inventory focus and animation resume where they were.
        if (this.helpView != help) {
            if (help) {
                this.inventoryLifecycle = this.lifecycle;
                this.inventoryAnimationStarted = this.animationStarted;
                this.lifecycle = null;
                this.nativeInput = new NativeContainerInput(this::revealFocus);
                this.nativeInput.copyPointerFrom(this.inventoryInput);
            } else {
                this.lifecycle = this.inventoryLifecycle;
                this.animationStarted = this.inventoryAnimationStarted;
                this.nativeInput = this.inventoryInput;
            }
            this.helpView = help;
        }
        // A scene asking to close on player hurt must also declare native_hurt_policy 1; otherwise
        // it is rejected.
        if (this.scene.flag("close_on_player_hurt", false)
            && this.scene.number("native_hurt_policy", 0.0F) != 1.0F) {
            throw new IllegalArgumentException("Native player-hurt screen policy is unavailable");
        }
        // A new lifecycle plays the screen entrance event at time 0; an existing one swaps in the
        // new root at the elapsed time so running animations continue.
        if (this.lifecycle == null) {
            this.animationStarted = instant;
            this.lifecycle = new NativeUiAnimationLifecycle(this.scene);
            this.lifecycle.animations().event(this.scene, "screen.entrance_push", 0L);
        } else {
            this.lifecycle.replaceRoot(this.scene, instant - this.animationStarted);
        }
        // A pointer of -1, -1 is outside every box, so only keyboard focus can mark a box hovered
        // in this layout.
        this.layout(instant - this.animationStarted, -1.0D, -1.0D);
        // On entering help, focus moves to the first help topic toggle that is switched on.
        if (enteringHelp) {
            this.draws.stream()
                .map(draw -> draw.box().node())
                .filter(node -> node.properties().has("help_topic") && node.flag("toggle_state", false))
                .findFirst()
                .ifPresent(this.nativeInput::focus);
        }
    }

    private long animationTime() {
        return this.clock.getAsLong() - this.animationStarted;
    }

    /**
     * Walks the scene tree collecting collection sources that name an inventory slot.
     * collection_index must be an exact integer (intValueExact throws otherwise); a missing index
     * becomes -1. A slot outside the scene, or one source naming two slots, rejects the scene.
     */
    private void tooltipSlots(
        final NativeUiScene.Node node,
        final Map<NativeInventorySourceState.Source, Integer> slots
    ) {
        if (node.properties().has("inventory_slot")) {
            final NativeInventorySourceState.Source source = new NativeInventorySourceState.Source(
                node.string("collection", ""),
                node.properties().has("collection_index") ? node.properties().get("collection_index").getAsBigDecimal().intValueExact() : -1
            );
            final int slot = node.properties().get("inventory_slot").getAsInt();
            if (source.present()) {
                if (slot < 0 || slot >= this.sceneSlots.size()) {
                    throw new IllegalArgumentException("Native tooltip slot is outside the menu");
                }
                final Integer previous = slots.putIfAbsent(source, slot);
                if (previous != null && previous != slot) {
                    throw new IllegalArgumentException("Native tooltip source has conflicting slots");
                }
            }
        }
        for (final NativeUiScene.Node child : node.children()) this.tooltipSlots(child, slots);
    }

    /**
     * Tries an exact match first, then every equivalent alias; aliases that disagree on the slot
     * throw, and null means no slot.
     */
    private Integer sourceSlot(final NativeInventorySourceState.Source source) {
        Integer slot = this.tooltipSlots.get(source);
        if (slot == null) {
            for (final Map.Entry<NativeInventorySourceState.Source, Integer> entry : this.tooltipSlots.entrySet()) {
                if (source.equivalent(entry.getKey())) {
                    if (slot != null && !slot.equals(entry.getValue())) {
                        throw new IllegalArgumentException("Native tooltip aliases have conflicting slots");
                    }
                    slot = entry.getValue();
                }
            }
        }
        return slot;
    }

    /**
     * The cursor source maps to the carried stack; an unknown source returns null, unlike an empty
     * slot, which returns an empty stack.
     */
    private ItemStack sourceItem(final NativeInventorySourceState.Source source) {
        if (source.equals(NativeInventorySourceState.CURSOR)) return this.menu.getCarried();
        final Integer slot = this.sourceSlot(source);
        return slot == null ? null : this.sceneSlots.get(slot).getItem();
    }

    /**
     * The cell's flag is true only for an active, non-empty slot of at most 255 items that the
     * player may pick up and that has no bundle tooltip; scene index 2 is never eligible.
     */
    private NativeCookingSourceInput.Cell sourceCell(final NativeInventorySourceState.Source source) {
        final Integer index = source.present() ? this.sourceSlot(source) : null;
        if (index == null) return null;
        final Slot slot = this.sceneSlots.get(index);
        final ItemStack item = slot.getItem();
        return new NativeCookingSourceInput.Cell(
            index,
            item.getCount(),
            index != 2
                && slot.isActive()
                && !item.isEmpty()
                && item.getCount() <= 255
                && slot.mayPickup(this.minecraft.player)
                && this.tooltipData(item) == null
        );
    }

    /**
     * Help always uses mode 1, whatever the configured mode.
     */
    private int inputMode() {
        return this.helping() ? 1 : this.inventoryInputMode;
    }

    private NativeInventoryItemPresentation.BundleTooltip tooltipData(final NativeInventorySourceState.Source source) {
        return this.tooltipData(this.sourceItem(source));
    }

    /**
     * Recomputes only when count, item or components differ from the cached item. The cache keeps
     * a copy, so later changes to the live stack still count as a change. Null input returns null;
     * a non-bundle item may cache null data.
     */
    private NativeInventoryItemPresentation.BundleTooltip tooltipData(final ItemStack item) {
        if (item == null) return null;
        if (item.getCount() != this.tooltipItem.getCount()
            || !ItemStack.isSameItemSameComponents(item, this.tooltipItem)) {
            final NativeInventoryItemPresentation.BundleTooltip data =
                NativeInventoryItemPresentation.bundleTooltip(
                    item,
                    stack -> BedrockCreativeCatalog.toNative(stack, this.minecraft.level.registryAccess())
                );
            this.tooltipItem = item.copy();
            this.tooltipData = data;
        }
        return this.tooltipData;
    }

    /**
     * Does nothing without a scroll target or lifecycle; a release also plays the released event
     * after the active one.
     */
    private void scrollAnimation(final boolean released) {
        final NativeUiScene.Node target = this.scroll.animationTarget();
        if (target == null || this.lifecycle == null) return;
        final long now = this.animationTime();
        this.lifecycle.animations().event(target, "scrollbar.active", now);
        if (released) this.lifecycle.animations().event(target, "scrollbar.released", now);
    }

    /**
     * Lays out the scene, builds draws and geometry, syncs the search editor, then rebuilds the
     * cursor, anchor and flight bookkeeping. Animation state advances before layout so opacity and
     * positions match the time now.
     */
    private void layout(final long now, final double pointerX, final double pointerY) {
        final NativeUiAnimations animations = this.lifecycle.animations();
        this.lifecycle.advance(now);
        if (this.authoredController()) this.nativeInput.prepare(this.scene);
        this.renderer.prepare(this.scene);
        this.cursorPlacement = false;
        this.selectedCursorRoots.clear();
        this.selectedCursorNodes(this.scene);
        // Built from the recorded pointer fields, not the parameters; the parameters only decide
        // hover.
        final NativeUiCursorPlacement cursor = new NativeUiCursorPlacement((float) this.pointerX, (float) this.pointerY, true);
        this.root = new NativeUiLayout(this.renderer, animations).layout(
            this.scene,
            this.width,
            this.height,
            this.scroll.offsets(this.scene),
            node -> {
                // Nodes that follow the cursor with a selected item, and bundle tooltips with at
                // least one visible, non-ignored child, are placed at the cursor.
                if (this.selectedCursorRoots.contains(node)) {
                    this.cursorPlacement = true;
                    return cursor;
                }
                if (node.string("renderer", "").equals("bundle_tooltip_renderer")
                    && !node.children().stream().noneMatch(child -> child.flag("visible", true) && !child.flag("ignored", false))) {
                    this.cursorPlacement = true;
                    return cursor;
                }
                return null;
            }
        );
        this.layoutPointerX = this.pointerX;
        this.layoutPointerY = this.pointerY;
        final NativeUiScene.Node focused = this.nativeInput.focusedForDrawing();
        // With keyboard focus only the focused box counts as hovered; without it, any box whose
        // visible bounds contain the pointer does.
        this.draws = NativeUiPresentation.draws(
            this.root,
            box -> focused != null
                ? box.node() == focused
                : box.visibleBounds().contains(pointerX, pointerY),
            node -> animations.opacityAt(node, now),
            this.nativeInput::hasButtonState
        );
        if (this.authoredController()) this.nativeInput.layout(this.root, this.draws, this.width, this.height);
        this.updateGeometry();
        this.reconcileSearch();
        this.vanillaCursor.clear();
        this.cursor(this.root, false, false);
        this.anchors.clear();
        this.flightOwner = null;
        this.anchors(this.root);
        this.layoutRevision = animations.layoutRevision();
        this.nativeInputRevision = this.nativeInput.visualRevision();
    }

    /**
     * Maps help placeholders to the localized name of the matching key binding; unknown names
     * return null.
     */
    private String nativeHelpKey(final String name) {
        final Options options = Minecraft.getInstance().options;
        final KeyMapping mapping = switch (name) {
            case "_input_key.forward" -> options.keyUp;
            case "_input_key.back" -> options.keyDown;
            case "_input_key.left" -> options.keyLeft;
            case "_input_key.right" -> options.keyRight;
            case "_input_key.jump" -> options.keyJump;
            case "_input_key.sneak" -> options.keyShift;
            case "_input_key.sprint" -> options.keySprint;
            case "_input_key.inventory" -> options.keyInventory;
            case "_input_key.attack" -> options.keyAttack;
            case "_input_key.use" -> options.keyUse;
            case "_input_key.chat" -> options.keyChat;
            default -> null;
        };
        return mapping == null ? null : mapping.getTranslatedKeyMessage().getString();
    }

    @Override
    public boolean closeOnPlayerHurt() {
        // Only the owning screen with a scene that sets close_on_player_hurt asks to be closed.
        return this.current() && this.scene != null && this.scene.flag("close_on_player_hurt", false);
    }

    public boolean closing() {
        return this.lifecycle != null && this.lifecycle.exiting();
    }

    /**
     * A close while help is open only closes help. Otherwise pending source and drag input end
     * first; if the lifecycle accepts an exit animation, all held input is released, any recipe
     * press gets its phase 2 end, activation is withdrawn, and containerTick finishes the close.
     * Without an animation the screen closes right away.
     */
    @Override
    public void onClose() {
        if (!this.current() || this.closing() || this.exitFinished) return;
        if (this.help() != null && this.help().close()) {
            this.refreshSafely();
            return;
        }
        try {
            if (this.sourceInput != null && this.inputMode() == 2) this.sourceInput.finish();
            this.finishDragInput();
            if (this.lifecycle != null && this.lifecycle.requestExit(this.animationTime())) {
                this.setDragging(false);
                this.scroll.release();
                this.releaseSearch();
                this.setFocused(null);
                final RecipePress press = this.recipePress;
                this.recipePress = null;
                if (press != null) {
                    BedrockNativeCooking.action(this.owner, this.menu, press.recipe, press.mode, 2);
                }
                this.capturedButtons.clear();
                this.nativeButtons.clear();
                this.pointerSources.clear();
                this.dropSources.clear();
                this.keyboardPressed = false;
                this.deactivate();
                return;
            }
        } catch (final RuntimeException error) {
            this.fallback(error);
            return;
        }
        this.exitFinished = true;
        super.onClose();
    }

    /**
     * Nothing is drawn in help. A hold preview is drawn 8 pixels up and left of the pointer,
     * centring the 16-pixel item on it.
     */
    @Override
    public void extractCarriedItem(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (this.helpView) return;
        if (this.cookingHold.previewsCursor()) {
            final ItemStack item = this.cookingHold.cursor(this.menu.getCarried());
            if (!item.isEmpty()) {
                graphics.item(item, mouseX - 8, mouseY - 8);
                graphics.itemDecorations(this.font, item, mouseX - 8, mouseY - 8, null);
            }
        } else {
            super.extractCarriedItem(graphics, mouseX, mouseY);
        }
    }

    /**
     * Tertiary recipe mode maps to the bulk player action.
     */
    private static NativePlayerInventoryAction.Kind playerMode(final NativeCookingAction.Mode mode) {
        return switch (mode) {
            case PRIMARY -> NativePlayerInventoryAction.Kind.PRIMARY;
            case SECONDARY -> NativePlayerInventoryAction.Kind.SECONDARY;
            case TERTIARY -> NativePlayerInventoryAction.Kind.BULK;
        };
    }

    private boolean cookingSearchEditor(final NativeUiScene.Node node) {
        return this.presentation instanceof final NativeCookingPresentation cooking
            && cooking.searchAvailable()
            && node.type().equals("edit_box")
            && NativeContainerGeometry.cookingSearchEditor(node);
    }

    /**
     * Returns false if the query could not be sent; the editor is emptied without its responder
     * re-sending.
     */
    private boolean clearSearch() {
        if (!this.searchQuery("")) return false;
        if (this.search != null) {
            this.synchronizingSearch = true;
            try {
                this.search.setValue("");
            } finally {
                this.synchronizingSearch = false;
            }
        }
        return true;
    }

    /**
     * Any presentation that is not a player presentation is read as a cooking presentation here.
     */
    private String searchQuery() {
        return this.presentation instanceof final NativePlayerPresentation player
            ? player.query()
            : ((NativeCookingPresentation) this.presentation).query();
    }

    /**
     * Player queries always count as sent; cooking queries report whether they went out.
     */
    private boolean searchQuery(final String value) {
        if (this.presentation instanceof NativePlayerPresentation) {
            BedrockNativePlayerInventory.query(this.owner, this.menu, value);
            return true;
        }
        return BedrockNativeCooking.query(this.owner, this.menu, value);
    }

    /**
     * Keeps at most one edit box per scene. The EditBox is created once and placed over the box;
     * its size is rounded and kept at least 1 by 1, and max_length must be 1 to 8192. It is
     * visible only with non-empty visible bounds, and its text is synced to the presentation's
     * query without the responder firing.
     */
    private void reconcileSearch() {
        if (!this.authoredController()) return;
        this.searchBox = null;
        for (final NativeUiPresentation.Draw draw : this.draws) {
            if (!draw.box().node().type().equals("edit_box")) continue;
            if (this.searchBox != null) throw new IllegalArgumentException("Multiple native player search editors");
            this.searchBox = draw.box();
            if (this.search == null) {
                this.search = new EditBox(this.font, 0, 0, 1, 1, Component.empty());
                this.search.setBordered(false);
                this.search.setResponder(value -> {
                    if (!this.synchronizingSearch) this.searchQuery(value);
                });
            }
            if (!this.children().contains(this.search)) this.addWidget(this.search);
            final NativeUiLayout.Rect bounds = draw.box().bounds();
            this.search.setRectangle(
                Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())),
                Math.round(bounds.x()),
                Math.round(bounds.y())
            );
            final int maximum = Math.round(draw.box().node().number("max_length", 0.0F));
            if (maximum <= 0 || maximum > 8192) throw new IllegalArgumentException("Invalid native search editor length");
            this.search.setMaxLength(maximum);
            this.search.visible = draw.box().visibleBounds().width() > 0.0F && draw.box().visibleBounds().height() > 0.0F;
            this.search.active = draw.enabled();
            this.search.setEditable(draw.enabled());
            this.search.setAlpha(draw.alpha());
            if (!this.search.getValue().equals(this.searchQuery())) {
                this.synchronizingSearch = true;
                try {
                    this.search.setValue(this.searchQuery());
                } finally {
                    this.synchronizingSearch = false;
                }
            }
        }
        if (this.search != null && this.searchBox == null) this.search.visible = false;
        // Search focus is dropped when the editor becomes hidden or disabled.
        if (this.searchInput && (!this.search.visible || !this.search.active)) this.releaseSearch();
        this.synchronizeSearchInput();
    }

    /**
     * Typing while hovering the search also focuses it, so characters go to the editor without a
     * click first.
     */
    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (this.closing()) return true;
        if (!this.current()) return false;
        if (!this.searchInput && !this.searchHovered()) return super.charTyped(event);
        this.focusSearch();
        return this.search.charTyped(event);
    }

    /**
     * Folds toggle changes into one InventoryOptions value starting from current state and sends
     * it once if it changed. Only button phases 0 and 1 are handled. Changes apply only while the
     * player presentation is idle; a layout toggle is ignored while an item is carried. Returns
     * whether any event was handled.
     */
    private boolean playerEvents(final NativePlayerPresentation player, final NativeContainerInput.Result result) {
        final PlayerInventoryUi.State state = player.state();
        final InventoryOptions initial = new InventoryOptions(
            state.leftTab(),
            state.rightTab(),
            state.filtering(),
            state.inventoryLayout(),
            state.craftingLayout()
        );
        InventoryOptions options = initial;
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) {
            final var button = event.button();
            if (button != null && button.phase() != 0 && button.phase() != 1) continue;
            final var change = event.change();
            if (change != null) {
                final String group = event.node().string("toggle_name", "");
                // The event's group must equal the symbol of the node's toggle_name, or the scene
                // is rejected.
                if (change.group() != NativeUiInput.symbol(group)) {
                    throw new IllegalArgumentException("Mismatched player preference group");
                }
                if (player.idle()) options = switch (group) {
                    case "navigation_tab" -> new InventoryOptions(
                        change.index(),
                        options.rightTab(),
                        options.filtering(),
                        options.inventoryLayout(),
                        options.craftingLayout()
                    );
                    case "toggle.enableFiltering" -> new InventoryOptions(
                        options.leftTab(),
                        options.rightTab(),
                        change.checked(),
                        options.inventoryLayout(),
                        options.craftingLayout()
                    );
                    // The workbench state decides whether the toggle changes the crafting layout
                    // or the inventory layout.
                    case "layout_toggle" -> {
                        if (this.menu.getCarried().isEmpty()) {
                            yield new InventoryOptions(
                                options.leftTab(),
                                options.rightTab(),
                                options.filtering(),
                                state.workbench() ? options.inventoryLayout() : change.index(),
                                state.workbench() ? change.index() : options.craftingLayout()
                            );
                        }
                        yield options;
                    }
                    default -> throw new IllegalArgumentException("Unknown native player preference");
                };
                handled = true;
                continue;
            }
            if (button != null
                && button.transition()
                && button.target() == NativeUiInput.symbol("button.hide_bundle_tooltip")) {
                handled |= this.tooltipSources.hide();
                continue;
            }
            if (button != null
                && button.pressed()
                && button.previous() != 1
                && button.target() == NativeUiInput.symbol("button.tapped_bundle_item_icon")
                && event.collection().equals("bundle_items")) {
                // In mode 1 this input triggers fallback; other modes just mark it handled.
                if (this.tooltipSources.mode() == 1) {
                    this.fallback(new IllegalArgumentException("Retained bundle detail input is not supported"));
                }
                handled = true;
                continue;
            }
            if (button != null
                && button.transition()
                && playerUnsupportedHostAction(button.target())) {
                this.fallback(new IllegalArgumentException("Native inventory host action is not supported"));
                handled = true;
                continue;
            }
            if (button != null
                && button.target() == NativeUiInput.symbol("button.container_slot_hovered")) {
                // Hover presses select the collection cell and releases deselect it; these events
                // never count as handled.
                if (button.pressed()) player.select(event.collection(), event.collectionIndex());
                else player.deselect(event.collection(), event.collectionIndex());
                continue;
            }
            if (button != null
                && button.transition()
                && button.target() == NativeUiInput.symbol("button.search_bar_clear")) {
                BedrockNativePlayerInventory.query(this.owner, this.menu, "");
                handled = true;
                continue;
            }
            if (button != null
                && button.pressed()
                && this.search != null
                && event.node().type().equals("edit_box")
                && button.target() == NativeUiInput.symbol("button.search_bar_selected")) {
                // Select focuses the search; a deselect only clears screen focus.
                if (button.handleSelect()) {
                    this.focusSearch();
                    handled = true;
                } else if (button.handleDeselect()) this.setFocused(null);
            }
        }
        // Preferences are sent once per result, after all events are folded.
        if (!options.equals(initial)) BedrockNativePlayerInventory.preferences(this.owner, this.menu, options);
        return handled;
    }

    /**
     * Reuses geometry while the draws allow it; a rebuild also re-checks coverage.
     */
    private void updateGeometry() {
        if (this.geometry != null && this.geometry.reusableFor(this.draws)) return;
        this.geometry = new NativeContainerGeometry(
            this.draws,
            this.sceneSlots.size(),
            this.recipeActions,
            this.presentation instanceof NativeCookingPresentation && !this.helping(),
            this.presentation instanceof NativePlayerPresentation || this.helping()
        );
        this.requireCoverage();
    }

    /**
     * Player and help screens skip coverage checks. Cooking scenes reject layout preference
     * controls when the recipe-book layout is forced, and preference controls need the preference
     * transport. A subset scope needs authored coverage of its slots and limited mappings;
     * otherwise every scene slot must be covered.
     */
    private void requireCoverage() {
        if (this.presentation instanceof NativePlayerPresentation || this.helping()) return;
        if (this.presentation instanceof final NativeCookingPresentation cooking
            && this.geometry.hasLayoutPreferences()
            && cooking.forcedRecipeBookLayout()) {
            throw new IllegalArgumentException("Forced native recipe-book layout controls are unsupported");
        }
        if (this.geometry.hasPreferences()
            && !BedrockFurnacePreferences.available(this.owner.getConnection())) {
            throw new IllegalStateException("Native cooking preferences are unavailable");
        }
        if (this.actionScope.subset()) {
            this.geometry.requireAuthoredCoverage(this.actionScope.slots(), this.sceneSlots.size());
            this.requireSubsetMappings();
        } else this.geometry.requireComplete(this.sceneSlots.size());
    }

    /**
     * A subset scope cannot run while an item is carried, except in help.
     */
    private void requireSubsetCursor() {
        if (this.actionScope.subset() && !this.helping() && !this.menu.getCarried().isEmpty()) {
            throw new IllegalArgumentException("Native count-one scope cannot own a carried item");
        }
    }

    /**
     * In a subset scope, slot nodes may not map cursor drops, and inventory_actions may only map
     * hover or a pressed auto_place_one from menu_select or menu_ok.
     */
    private void requireSubsetMappings() {
        for (final NativeUiPresentation.Draw draw : this.draws) {
            if (draw.box().node().properties().has("inventory_slot")
                && NativeUiInput.parse(draw.box().node().properties()).mappings().stream()
                .anyMatch(mapping -> NativeContainerInput.cursorDropButton(mapping.target()) >= 0)) {
                throw new IllegalArgumentException("Native subset slot cursor drops are unavailable");
            }
            if (!draw.box().node().properties().has("inventory_actions")) continue;
            for (final JsonElement value : draw.box().node().properties().getAsJsonArray("inventory_actions")) {
                final com.google.gson.JsonObject mapping = value.getAsJsonObject();
                final String target = mapping.get("to_button_id").getAsString();
                if (target.equals("button.container_slot_hovered")
                    || (target.equals("button.container_auto_place_one")
                    && mapping.get("mapping_type").getAsString().equals("pressed")
                    && Set.of("button.menu_select", "button.menu_ok").contains(mapping.get("from_button_id").getAsString()))) {
                    continue;
                }
                throw new IllegalArgumentException("Unsupported native subset input mapping");
            }
        }
    }

    /**
     * Only a subset scope with native actions sends ACTIVATE; the tick counter restarts for the
     * timeout.
     */
    void activate() {
        if (!this.current() || !this.actionScope.subset() || !this.nativeActions) return;
        this.activationPending = true;
        this.activationTicks = 0;
        this.send(NativeContainerAction.Mode.ACTIVATE, -1);
    }

    /**
     * Replies for another owner, menu, sequence, or arriving when nothing is pending are ignored;
     * a rejection restores the ordinary screen.
     */
    void activationResult(final ClientPacketListener owner, final NativeContainerStatus status) {
        if (owner != this.owner
            || !this.current()
            || !this.activationPending
            || status.menuId() != this.menu.containerId
            || status.sequence() != this.sequence) return;
        if (!status.accepted()) {
            this.fallback(new IllegalArgumentException("Server rejected native inventory action scope"));
            return;
        }
        this.activationPending = false;
        this.activated = true;
    }

    private void send(final NativeContainerAction.Mode mode, final int slot) {
        if (!this.current()) return;
        // The menu's state id goes with the request so the server can match it against its own
        // menu state.
        ClientPlayNetworking.send(new NativeContainerActionPayload(new NativeContainerAction(
            this.menu.containerId,
            this.sequence,
            this.menu.getStateId(),
            mode,
            slot
        )));
    }

    /**
     * Flags are cleared in finally, so a failed send never leaves the screen thinking it is still
     * active.
     */
    private void deactivate() {
        try {
            if (this.activated || this.activationPending) this.send(NativeContainerAction.Mode.DEACTIVATE, -1);
        } finally {
            this.activated = false;
            this.activationPending = false;
        }
    }

    /**
     * Null unless a user connection with game rule storage holds a Boolean showTags rule.
     */
    private Boolean showTags() {
        if (!(this.owner.getConnection() instanceof final IConnection connection)) return null;
        final UserConnection user = connection.viaFabricPlus$getUserConnection();
        final GameRulesStorage storage = user == null ? null : user.get(GameRulesStorage.class);
        final Object rule = storage == null ? null : storage.getGameRule("showTags");
        return rule instanceof final Boolean value ? value : null;
    }

    /**
     * A lost owner falls back for authored controllers only. While closing, only the exit
     * animation advances, and the ordinary close runs once it completes and this screen is still
     * shown. Otherwise activation and preference timeouts and preference availability are checked
     * before change detection.
     */
    protected void containerTick() {
        if (!this.current()) {
            if (this.authoredController()) {
                this.fallback(new IllegalStateException("Native cooking presentation retired"));
            }
            return;
        }
        if (this.closing()) {
            try {
                this.lifecycle.advance(this.animationTime());
                if (!this.exitFinished && this.lifecycle.exitComplete() && this.minecraft.gui.screen() == this) {
                    this.exitFinished = true;
                    super.onClose();
                }
            } catch (final RuntimeException error) {
                this.fallback(error);
            }
            return;
        }
        // Pre-increment: the hundredth pending tick triggers fallback.
        if (this.activationPending && ++this.activationTicks >= 100) {
            this.fallback(new IllegalStateException("Native inventory activation timed out"));
        } else if (this.waitingForPreference()
            && this.clock.getAsLong() - this.preferenceChange.sentAt >= 10_000_000_000L) {
            this.fallback(new IllegalStateException("Native cooking preference update timed out"));
        } else if (this.geometry != null
            && this.geometry.hasPreferences()
            && !BedrockFurnacePreferences.available(this.owner.getConnection())) {
            this.fallback(new IllegalStateException("Native cooking preferences are unavailable"));
        } else {
            // Refresh is needed on a new presentation revision, a different slot count, or a
            // changed carried stack; the loop below compares slots only while nothing has changed
            // yet.
            boolean changed = this.presentation.revision() != this.previousPresentationRevision
                || this.previous.size() != this.sceneSlots.size()
                || !ItemStack.matches(this.previousCarried, this.menu.getCarried());
            for (int i = 0; !changed && i < this.previous.size(); i++) {
                changed = !ItemStack.matches(this.previous.get(i), this.sceneSlots.get(i).getItem());
            }
            if (changed || !Objects.equals(this.showTags, this.showTags()) || this.images.revision() != this.imageRevision) {
                this.refreshSafely();
            }
        }
    }

    /**
     * Turns refresh failures into fallback instead of letting them escape a handler.
     */
    private void refreshSafely() {
        try {
            this.refresh();
        } catch (final RuntimeException error) {
            this.fallback(error);
        }
    }

    /**
     * Hit-tests through the geometry; inactive slots and positions outside any slot return null.
     */
    public Slot nativeHoveredSlot(final double x, final double y) {
        if (!this.current() || this.closing() || this.geometry == null) return null;
        final int index = this.geometry.hovered(x, y);
        return index < 0 || !this.sceneSlots.get(index).isActive() ? null : this.sceneSlots.get(index);
    }

    public boolean nativeIsHovering(final Slot slot, final double x, final double y) {
        final int index = this.sceneIndex(slot);
        return index >= 0
            && this.current()
            && !this.closing()
            && this.geometry != null
            && this.geometry.contains(index, x, y);
    }

    /**
     * Maps a menu slot to a scene index. Without logical contents, and for logical slots, it is
     * the slot's own index. A player slot shifts from after the Java chest slots to after the
     * logical slots: with 27 Java chest slots and 30 logical ones, menu index 29 becomes 30 + 29 -
     * 27 = 32. Other slots give -1.
     */
    private int sceneIndex(final Slot slot) {
        if (this.logical == null || slot instanceof NativeLogicalContents.LogicalSlot) return slot.index;
        return slot.index >= this.logicalJavaSlots && slot.index < this.logicalJavaSlots + 36
            ? this.logical.size() + slot.index - this.logicalJavaSlots
            : -1;
    }

    /**
     * Per-frame order: record pointer, advance hold and source input, advance tooltip timing,
     * refresh if tooltip sources changed, advance animations, retire detail popups, refresh again
     * if needed, re-layout when revisions or cursor-placed nodes changed, then draw. Any error
     * falls back.
     */
    public void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        if (!this.current() || this.geometry == null) return;
        this.pointerX = mouseX;
        this.pointerY = mouseY;
        try {
            this.advanceCookingInput();
            this.advanceSourceInput(mouseX, mouseY);
            this.tooltipSources.frame(this.clock.getAsLong());
            if (this.tooltipSources.revision() != this.tooltipRevision) this.refresh();
            final long now = this.animationTime();
            this.lifecycle.advance(now);
            // Retired popup_tip_text factories tell the tooltip state which detail instance went
            // away.
            for (final NativeUiScene.Node retired : this.lifecycle.drainRetiredFactories()) {
                if (retired.name().equals("popup_tip_text")) {
                    this.tooltipSources.retireDetails(retired.properties().get("factory_instance_id").getAsBigDecimal().longValueExact());
                }
            }
            if (this.tooltipSources.revision() != this.tooltipRevision) this.refresh();
            if (this.lifecycle.animations().layoutRevision() != this.layoutRevision
                || this.nativeInput.visualRevision() != this.nativeInputRevision
                || this.cursorPlacement && (this.pointerX != this.layoutPointerX || this.pointerY != this.layoutPointerY)) {
                this.layout(now, mouseX, mouseY);
            }
            // No window updates while closing, so the exit animation keeps its scene.
            if (!this.closing() && this.updateWindows()) this.refresh();
            final List<NativeUiPresentation.Draw> previousDraws = this.draws;
            this.draws = this.presentationDraws.update(this.root, mouseX, mouseY, this.lifecycle.animations(), this.nativeInput, now);
            // update returns the same list instance when nothing changed, so reference comparison
            // is enough to skip rebuilding geometry.
            if (this.draws != previousDraws) {
                if (this.authoredController()) this.nativeInput.layout(this.root, this.draws, this.width, this.height);
                this.updateGeometry();
            }
            this.hoveredSlot = this.closing() ? null : this.nativeHoveredSlot(mouseX, mouseY);
            if (this.hoveredSlot != null) {
                // Warms the bundle tooltip cache, or rejects an unsupported hovered item on
                // non-authored screens.
                if (this.authoredController()) this.tooltipData(this.hoveredSlot.getItem());
                else NativeInventoryItemPresentation.requireTooltip(this.hoveredSlot.getItem());
            }
            this.previews.clear();
            float layer = Float.NaN;
            for (final NativeUiPresentation.Draw draw : this.draws) {
                final NativeUiLayout.Box box = draw.box();
                // Skips cursor-following nodes (the carried item is drawn elsewhere) unless a hold
                // is selecting and the node is a progress bar, plus anything fully transparent or
                // with empty visible bounds.
                if ((this.vanillaCursor.contains(box.node())
                    && (!this.cookingHold.selecting() || !box.node().string("renderer", "").equals("progress_bar_renderer")))
                    || draw.alpha() <= 0.0F
                    || box.visibleBounds().width() <= 0.0F
                    || box.visibleBounds().height() <= 0.0F) {
                    continue;
                }
                // Starts a new stratum whenever the layer changes; NaN equals nothing, so the
                // first drawn box always starts one.
                if (layer != box.layer()) {
                    graphics.nextStratum();
                    layer = box.layer();
                }
                final NativeUiLayout.Rect clip = box.clip();
                NativeUiScissor.enable(graphics, clip);
                try {
                    final String custom = box.node().string("renderer", "");
                    final String countSource = box.node().string("inventory_count", "");
                    // Count labels for slot, bundle and selected sources are drawn from previews;
                    // cursor counts are skipped here.
                    if (countSource.equals("slot") || countSource.equals("bundle") || countSource.equals("selected")) {
                        this.count(graphics, box, draw.alpha());
                    } else if (countSource.equals("cursor")) {
                        // Cursor counts are not drawn here.
                    } else if (custom.equals("inventory_item_renderer")) {
                        this.item(graphics, box, mouseX, mouseY, draw.alpha());
                    } else if (custom.equals("progress_bar_renderer")) {
                        this.progress(graphics, box, draw.alpha());
                    } else if (custom.equals("flying_item_renderer") && box.node() == this.flightOwner) {
                        this.flying(graphics, draw.alpha());
                    } else if (box.node().type().equals("custom")
                        && (custom.equals("live_horse_renderer") || custom.equals("live_player_renderer"))) {
                        this.renderer.portrait(graphics, box, mouseX, mouseY, delta, draw.alpha());
                    } else {
                        // Plain nodes go to the generic renderer, and the search EditBox is drawn
                        // over its own box.
                        this.renderer.draw(graphics, draw, this.lifecycle.animations());
                        if (this.search != null && this.searchBox != null && box.node() == this.searchBox.node()) {
                            this.search.extractRenderState(graphics, mouseX, mouseY, delta);
                        }
                    }
                } finally {
                    graphics.disableScissor();
                }
            }
        } catch (final RuntimeException error) {
            this.fallback(error);
        }
    }

    /**
     * Picks the stack for an inventory item node: selected-item snapshot, bundle entry, recipe
     * preview, held preview, crafting ghost, or the real slot through vanilla drawing. Cursor
     * nodes draw nothing. Every path scales by box size over 16 because items draw at 16 pixels.
     */
    private void item(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final int mouseX, final int mouseY, final float alpha) {
        if (box.node().properties().has("inventory_selected_slot")) {
            final ItemStack stack = this.selectedItem(box.node());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().properties().has("bundle_slot")) {
            final ItemStack stack = this.bundleItem(box.node());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (box.node().flag("inventory_cursor", false)) return;
        if (box.node().properties().has("recipe_id")) {
            final ItemStack stack = this.recipePreviews.get(box.node().properties().get("recipe_id").getAsInt());
            // A recipe node without a preview rejects the scene rather than drawing nothing.
            if (stack == null) throw new IllegalArgumentException("Recipe item has no authoritative preview");
            if (box.visibleBounds().contains(mouseX, mouseY)) {
                NativeInventoryItemPresentation.requireTooltip(stack);
            }
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(stack, 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        if (!box.node().properties().has("inventory_slot")) throw new IllegalArgumentException("Inventory item has no actual slot");
        final int sceneIndex = box.node().properties().get("inventory_slot").getAsInt();
        final Slot slot = this.sceneSlots.get(sceneIndex);
        final ItemStack heldPreview = this.cookingHold.preview(sceneIndex, slot.getItem());
        // Reference comparison: the hold returns the slot's own stack when nothing is previewed.
        if (heldPreview != slot.getItem()) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> graphics.item(heldPreview, 0, 0));
                this.previews.put(sceneIndex, new Preview(heldPreview, null));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        final ItemStack ghost = this.craftingGhost(slot);
        if (!ghost.isEmpty()) {
            if (box.visibleBounds().contains(mouseX, mouseY)) {
                NativeInventoryItemPresentation.requireTooltip(ghost);
            }
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(box.bounds().x(), box.bounds().y());
                graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
                NativeInventoryItemStyle.extract(
                    (IBedrockGuiItemStyle) graphics,
                    NativeInventoryItemStyle.from(box.node(), alpha),
                    () -> graphics.item(ghost, 0, 0)
                );
                // The ghost is copied so the preview map never shares the stack stored in
                // craftingPreview.
                this.previews.put(sceneIndex, new Preview(ghost.copy(), null));
            } finally {
                graphics.pose().popMatrix();
            }
            return;
        }
        this.drawingSlot = slot;
        graphics.pose().pushMatrix();
        try {
            graphics.pose().translate(box.bounds().x(), box.bounds().y());
            graphics.pose().scale(box.bounds().width() / 16.0F, box.bounds().height() / 16.0F);
            // Vanilla slot drawing uses the slot's own coordinates, so they are subtracted after
            // scaling to land at the box origin.
            graphics.pose().translate(-slot.x, -slot.y);
            NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, NativeInventoryItemStyle.from(box.node(), alpha), () -> super.extractSlot(graphics, slot, mouseX, mouseY));
        } finally {
            graphics.pose().popMatrix();
            // Cleared in finally so decorations reported later are never tied to this slot.
            this.drawingSlot = null;
        }
    }

    /**
     * Called with the stack and count text vanilla drew for the current slot, so count nodes show
     * the same text.
     */
    public void nativeDecorations(final ItemStack stack, final String count) {
        if (this.drawingSlot != null) this.previews.put(this.sceneIndex(this.drawingSlot), new Preview(stack.copy(), count));
    }

    /**
     * An empty slot with a crafting preview shows the ghost's tooltip, except during quick
     * crafting or closing; otherwise an authored hover text wins over vanilla's tooltip.
     */
    @Override
    protected void extractTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final ItemStack ghost = this.hoveredSlot == null || this.hoveredSlot.hasItem()
            ? null
            : this.craftingPreview.get(this.hoveredSlot.index);
        if (ghost != null && !this.isQuickCrafting && !this.closing()) {
            NativeInventoryItemPresentation.requireTooltip(ghost);
            graphics.setTooltipForNextFrame(this.font, ghost, mouseX, mouseY);
            return;
        }
        final NativeUiScene.Node authored = this.current() && !this.closing()
            ? NativeUiPresentation.hoverText(this.draws)
            : null;
        if (authored != null) graphics.setTooltipForNextFrame(this.font, NativeUiText.hoverTextLines(this.font, authored, this.width), mouseX, mouseY);
        else super.extractTooltip(graphics, mouseX, mouseY);
    }

    private ItemStack craftingGhost(final Slot slot) {
        final ItemStack ghost = this.craftingPreview.get(slot.index);
        // No ghost for filled slots or for slots in the current quick-craft set.
        return ghost == null || slot.hasItem() || (this.isQuickCrafting && this.quickCraftSlots.contains(slot)) ? ItemStack.EMPTY : ghost;
    }

    /**
     * Uses this frame's drawn preview when present, otherwise recomputes it the way item() would.
     */
    private Preview displayPreview(final int index) {
        final Preview rendered = this.previews.get(index);
        if (rendered != null) return rendered;
        final Slot slot = this.sceneSlots.get(index);
        final ItemStack ghost = this.craftingGhost(slot);
        return new Preview(ghost.isEmpty() ? this.cookingHold.preview(index, slot.getItem()) : ghost, null);
    }

    private void count(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha) {
        final Preview preview = box.node().string("inventory_count", "").equals("bundle")
            ? new Preview(this.bundleItem(box.node()), null)
            : box.node().string("inventory_count", "").equals("selected")
                ? new Preview(this.selectedItem(box.node()), null)
            : this.displayPreview(box.node().properties().get("inventory_slot").getAsInt());
        // An empty count text draws no label.
        final String count = NativeInventoryItemPresentation.countText(preview.stack.getCount(), preview.count);
        if (count.isEmpty()) return;
        this.renderer.label(graphics, box, alpha, this.renderer.styled(box.node(), Component.literal(count)));
    }

    private ItemStack bundleItem(final NativeUiScene.Node node) {
        // Bundle nodes need the tooltip resolved with this scene.
        if (this.renderedBundle == null) throw new IllegalArgumentException("Native bundle preview has no retained source");
        return this.renderedBundle.item(node);
    }

    private ItemStack selectedItem(final NativeUiScene.Node node) {
        // Selected-item nodes must match the snapshot's slot, and a copy is returned so drawing
        // never changes the snapshot.
        if (this.selectedPreview == null
            || node.properties().get("inventory_selected_slot").getAsInt() != this.selectedPreview.slot) {
            throw new IllegalArgumentException("Selected item image has no current source snapshot");
        }
        return this.selectedPreview.stack.copy();
    }

    /**
     * Durability bars get a copied node whose progress values come from the drawn stack: max
     * damage 250 with 40 damage gives 210 of 250, visible only if the stack is damageable and
     * damaged.
     */
    private void progress(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha) {
        NativeUiLayout.Box progress = box;
        final com.google.gson.JsonObject bag = box.node().properties().getAsJsonObject("property_bag");
        if (bag != null && bag.has("is_durability") && bag.get("is_durability").getAsBoolean() && box.node().properties().has("inventory_slot")) {
            final Preview preview = this.displayPreview(box.node().properties().get("inventory_slot").getAsInt());
            final com.google.gson.JsonObject props = box.node().properties().deepCopy();
            props.addProperty("touch_progress_bar_visible", preview.stack.isDamageableItem() && preview.stack.isDamaged());
            props.addProperty("progress_bar_total_amount", preview.stack.getMaxDamage());
            props.addProperty("progress_bar_current_amount", preview.stack.getMaxDamage() - preview.stack.getDamageValue());
            final NativeUiScene.Node node = new NativeUiScene.Node(box.node().name(), box.node().type(), props, box.node().children(), box.node().action());
            progress = new NativeUiLayout.Box(node, box.bounds(), box.clip(), box.content(), box.scrollViewport(), box.layer(), box.children());
        }
        // Each quad is a 1 by 1 fill scaled to its bounds, using the window's GUI scale.
        for (final NativeInventoryProgress.Quad quad : NativeInventoryProgress.quads(progress, alpha, this.minecraft.getWindow().getGuiScale())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(quad.bounds().x(), quad.bounds().y());
                graphics.pose().scale(quad.bounds().width(), quad.bounds().height());
                graphics.fill(0, 0, 1, 1, quad.color().argb());
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    private void flying(final GuiGraphicsExtractor graphics, final float alpha) {
        for (final NativeInventoryFlights.Frame frame : this.flights.frames(this.clock.getAsLong())) {
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(frame.x(), frame.y());
                graphics.pose().scale(frame.scale(), frame.scale());
                NativeInventoryItemStyle.extract((IBedrockGuiItemStyle) graphics, new NativeInventoryItemStyle(alpha, 1.0F), () -> graphics.item(frame.stack(), 0, 0));
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Post-order walk: a node counts as selected if it or any descendant has
     * inventory_selected_slot; selected nodes that follow the cursor become roots.
     */
    private boolean selectedCursorNodes(final NativeUiScene.Node node) {
        boolean selected = node.properties().has("inventory_selected_slot");
        for (final NativeUiScene.Node child : node.children()) selected |= this.selectedCursorNodes(child);
        if (selected && node.flag("follows_cursor", false)) {
            this.selectedCursorRoots.add(node);
        }
        return selected;
    }

    /**
     * Cursor-following is inherited downward; any subtree under a selected root is excluded from
     * the skip set.
     */
    private void cursor(final NativeUiLayout.Box box, final boolean inherited, final boolean selectedParent) {
        final boolean cursor = inherited || box.node().flag("follows_cursor", false);
        final boolean selected = selectedParent || this.selectedCursorRoots.contains(box.node());
        if (cursor && !selected) this.vanillaCursor.add(box.node());
        for (final NativeUiLayout.Box child : box.children()) this.cursor(child, cursor, selected);
    }

    /**
     * Only the first sized box per slot inside a collection becomes an anchor.
     */
    private void anchors(final NativeUiLayout.Box box) {
        final NativeUiScene.Node node = box.node();
        if (this.flightOwner == null && node.string("renderer", "").equals("flying_item_renderer")) this.flightOwner = node;
        if (node.properties().has("inventory_slot") && node.properties().has("collection") && box.bounds().width() > 0.0F && box.bounds().height() > 0.0F) {
            this.anchors.putIfAbsent(node.properties().get("inventory_slot").getAsInt(), new NativeInventoryFlights.Anchor(box.bounds().x(), box.bounds().y(), box.bounds().width() / 16.0F));
        }
        for (final NativeUiLayout.Box child : box.children()) this.anchors(child);
    }

    /**
     * Clicks are ignored while closing, without ownership, or when a subset scope or logical
     * contents route actions elsewhere. A player quick move on a slot mapped to auto_destroy
     * becomes the auto-destroy action, or falls back when that action is unavailable. Every other
     * click runs vanilla handling and then refreshes.
     */
    @Override
    protected void slotClicked(final Slot slot, final int index, final int button, final ContainerInput input) {
        if (this.closing()) return;
        if (!this.current()) return;
        if (this.actionScope.subset() || this.logical != null) return;
        if (this.presentation instanceof NativePlayerPresentation
            && input == ContainerInput.QUICK_MOVE
            && this.draws.stream().map(draw -> draw.box().node()).anyMatch(
            node -> node.properties().has("inventory_slot")
                && node.properties().get("inventory_slot").getAsInt() == index
                && NativeUiInput.parse(node.properties()).mappings().stream()
                .anyMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.container_auto_destroy"))
        )) {
            if (!BedrockNativePlayerInventory.autoDestroyAvailable(this.owner, this.menu)) this.fallback(new IllegalArgumentException("Native Creative hotbar destruction is unavailable"));
            else {
                BedrockNativePlayerInventory.action(this.owner, this.menu, index, NativePlayerInventoryAction.Kind.AUTO_DESTROY);
                this.refreshSafely();
            }
            return;
        }
        super.slotClicked(slot, index, button, input);
        this.refreshSafely();
    }

    private record Preview(ItemStack stack, String count) {
    }

    private record SelectedPreview(
        int slot,
        ItemStack stack,
        Boolean showTags,
        ContainerUi.SelectedItem bindings
    ) {
    }

    /**
     * Left empty so no vanilla background or dimming is drawn under the scene.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
    }

    /**
     * Outside means outside the scene root, or no layout yet.
     */
    protected boolean hasClickedOutside(final double x, final double y, final int left, final int top) {
        return this.root == null || !this.root.bounds().contains(x, y);
    }

    /**
     * Returns true to swallow the wheel while closing or waiting for a preference; only a consumed
     * wheel animates the scrollbar and refreshes.
     */
    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        if (this.closing()) return true;
        if (!this.current()) return false;
        if (this.waitingForPreference()) return true;
        if (!this.scroll.wheel(this.root, x, y, horizontal, vertical)) return super.mouseScrolled(x, y, horizontal, vertical);
        this.scrollAnimation(true);
        this.refreshSafely();
        return true;
    }

    /**
     * Routes a press through the first step that claims it. The release later ends the capture
     * through nativeButtons, capturedButtons or consumedReleases.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (this.closing()) return true;
        if (!this.current()) return false;
        // A new press re-enables release handling for this button.
        this.consumedReleases.remove(event.button());
        // While a streamed drag or hold runs, presses only feed native bookkeeping and are marked
        // native so their releases are swallowed.
        if (this.dragInput != null || this.cookingHold.busy()) {
            this.mouseMoved(event.x(), event.y());
            final String source = source(event.button());
            this.pointerSources.put(event.button(), source);
            final NativeContainerInput.Result result = this.nativeInput.button(source, true, this.inputMode(), this.clock.getAsLong(), this.viewInputEnabled());
            if (!this.waitingForPreference()) this.bookkeepingEvents(result);
            this.nativeButtons.add(event.button());
            return true;
        }
        // A cooking search clear target still gets input when components are disabled, but only if
        // nothing is waiting or captured.
        final boolean clearSearch = this.presentation instanceof NativeCookingPresentation
            && this.geometry.clearsSearch(event.x(), event.y(), source(event.button()));
        final boolean editorInput = clearSearch && !this.waitingForPreference() && this.capturedButtons.isEmpty();
        // The search widget takes clicks inside its box first, unless the click is on the clear
        // target.
        if (!clearSearch && this.search != null && this.search.visible && this.searchBox != null
            && this.searchBox.visibleBounds().contains(event.x(), event.y()) && this.search.mouseClicked(event, doubleClick)) {
            this.focusSearch();
            return true;
        }
        // A click on any focus target drops search focus.
        if (!clearSearch
            && this.searchInput
            && NativeUiFocus.targets(this.root, node -> true).stream()
            .anyMatch(target -> target.box().visibleBounds().contains(event.x(), event.y()))) {
            this.releaseSearch();
        }
        this.setFocused(null);
        // Shift with button 1 or 3 over a recipe or slot of a player presentation becomes an
        // auto-place press.
        final String componentSource = this.presentation instanceof NativePlayerPresentation
            && event.hasShiftDown()
            && (this.geometry.recipe(event.x(), event.y()) != null || this.geometry.hovered(event.x(), event.y()) >= 0)
            && (event.button() == 1 || event.button() == 3)
            ? "button.menu_auto_place"
            : source(event.button());
        this.pointerSources.put(event.button(), componentSource);
        NativeContainerInput.Result componentEvent = null;
        if (this.authoredController()) {
            // The pointer event is handled now, but the button event waits until the gate below
            // allows components to act.
            final NativeContainerInput.Result coordinateEvent = this.nativeInput.pointer(event.x(), event.y(), this.inputMode(), this.clock.getAsLong(), editorInput || this.pointerEnabled());
            componentEvent = this.nativeInput.button(componentSource, true, this.inputMode(), this.clock.getAsLong(), editorInput || this.viewInputEnabled());
            if (!this.waitingForPreference()) this.componentEvents(coordinateEvent);
        }
        // Components act only when no preference is pending, the player presentation is idle and
        // no cooking bundle request is pending; otherwise the press goes to bookkeeping and is
        // captured at the end.
        if (!this.waitingForPreference() && (!(this.presentation instanceof NativePlayerPresentation player) || player.idle())
            && (!(this.presentation instanceof NativeCookingPresentation cooking) || !cooking.bundlePending())) {
            // Once any button is captured, further presses are captured too until released.
            if (!this.capturedButtons.isEmpty()) {
                if (componentEvent != null) this.bookkeepingEvents(componentEvent);
                this.capturedButtons.add(event.button());
                return true;
            }
            if (event.button() == 1 && this.scroll.press(this.root, event.x(), event.y())) {
                if (componentEvent != null) this.bookkeepingEvents(componentEvent);
                this.scrollAnimation(false);
                this.refreshSafely();
                return true;
            }
            final String input = componentSource;
            // A coalesce press on a slot is claimed without any click.
            if (componentEvent != null && componentEvent.events().stream().anyMatch(candidate -> candidate.button() != null
                && candidate.button().pressed()
                && candidate.button().target() == COALESCE_STACK
                && candidate.node().properties().has("inventory_slot"))) {
                this.nativeButtons.add(event.button());
                return true;
            }
            if (componentEvent != null && (this.componentEvents(componentEvent) || this.bundleEvents(componentEvent))) {
                this.nativeButtons.add(event.button());
                return true;
            }
            // Player quick-move mappings on slots are applied from the control events rather than
            // vanilla hit-testing.
            if (componentEvent != null && this.presentation instanceof NativePlayerPresentation) {
                for (final NativeContainerInput.Event control : componentEvent.events()) {
                    if (control.button() == null || !control.button().transition()) continue;
                    final SlotInput slotInput = playerSlotInput(control.button().target());
                    if (slotInput != null
                        && slotInput.input() == ContainerInput.QUICK_MOVE
                        && control.node().properties().has("inventory_slot")
                        && this.playerSlotAction(control.node().properties().get("inventory_slot").getAsInt(), control.button().target())) {
                        this.nativeButtons.add(event.button());
                        return true;
                    }
                }
            }
            if (this.help() != null && this.geometry.help(event.x(), event.y(), input)) {
                this.openHelp();
                this.nativeButtons.add(event.button());
                return true;
            }
            if (this.geometry.closes(event.x(), event.y(), input)) {
                this.onClose();
                return true;
            }
            // Preference controls change through toggle events, so the press is only claimed here.
            final NativeCookingPreferenceControl preference = this.geometry.preference(event.x(), event.y());
            if (preference != null) {
                this.nativeButtons.add(event.button());
                return true;
            }
            final NativeContainerGeometry.RecipeControl recipe = this.geometry.recipe(event.x(), event.y());
            // Recipe presses are captured. Player presentations send the action right away;
            // cooking sends phase 0 and records the press, so the release sends phase 2.
            if (recipe != null) {
                this.capturedButtons.add(event.button());
                final NativeCookingAction.Mode mode = recipe.inputs().get(input);
                if (this.presentation instanceof NativePlayerPresentation) {
                    if (mode != null) BedrockNativePlayerInventory.action(this.owner, this.menu, recipe.id(), playerMode(mode));
                } else if (mode != null && BedrockNativeCooking.action(this.owner, this.menu, recipe.id(), mode, 0)) {
                    this.recipePress = new RecipePress(event.button(), recipe.id(), mode);
                }
                return true;
            }
            if (this.helpView) {
                this.nativeButtons.add(event.button());
                return true;
            }
            // In a subset scope only an activated button-1 click on an active scoped slot sends
            // AUTO_PLACE_ONE; every click is swallowed.
            if (this.actionScope.subset()) {
                if (this.activated && event.button() == 1) {
                    final int slot = this.geometry.hovered(event.x(), event.y());
                    if (this.actionScope.slots().contains(slot) && this.sceneSlots.get(slot).isActive()) {
                        this.send(NativeContainerAction.Mode.AUTO_PLACE_ONE, slot);
                    }
                }
                return true;
            }
            // A plain button-1 press on a cooking slot with nothing carried starts a hold on that
            // slot, then picks the stack up through a normal click.
            if (this.presentation instanceof final NativeCookingPresentation holdCooking
                && holdCooking.holdsAvailable()
                && holdCooking.idle()
                && event.button() == 1
                && !event.hasShiftDown()
                && !doubleClick
                && this.menu.getCarried().isEmpty()
                && componentEvent != null) {
                for (final NativeContainerInput.Event control : componentEvent.events()) {
                    if (control.button() != null
                        && control.button().transition()
                        && control.button().target() == NativeUiInput.symbol("button.container_take_all_place_all")
                        && control.node().properties().has("inventory_slot")) {
                        final int index = control.node().properties().get("inventory_slot").getAsInt();
                        final Slot slot = this.menu.getSlot(index);
                        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(this.minecraft.player)) break;
                        this.cookingHold.pickup(
                            event.button(),
                            index,
                            slot.getItem(),
                            holdCooking.message().updateSequence(),
                            this.clock.getAsLong(),
                            event.x(),
                            event.y()
                        );
                        holdCooking.holdInput(true);
                        this.nativeButtons.add(event.button());
                        this.slotClicked(slot, index, 0, ContainerInput.PICKUP);
                        return true;
                    }
                }
            }
            // After vanilla handling, a quick craft begun with button 1 or 3 over a slot becomes a
            // streamed drag when the drag payload can be sent and the carried item has no bundle
            // contents. Otherwise vanilla drag handling runs once at the press point.
            final boolean wasQuickCrafting = this.isQuickCrafting;
            final boolean handled = super.mouseClicked(event, doubleClick);
            if (!wasQuickCrafting
                && this.isQuickCrafting
                && !doubleClick
                && (event.button() == 1 || event.button() == 3)
                && this.geometry.hovered(event.x(), event.y()) >= 0) {
                if (ClientPlayNetworking.canSend(NativeInventoryDragPayload.TYPE)
                    && !this.menu.getCarried().has(DataComponents.BUNDLE_CONTENTS)) {
                    this.dragInput = new DragInput(event.button(), this.menu.getCarried().copy());
                    this.isQuickCrafting = false;
                    this.quickCraftSlots.clear();
                    // Phase 0 start with the mode in the upper bits: mode 1 gives 4, mode 0 gives
                    // 0.
                    this.sendDragInput(-999, this.dragInput.mode() << 2);
                    this.visitDragSlot(event.x(), event.y());
                    return handled;
                }
                super.mouseDragged(event, 0.0, 0.0);
            }
            return handled;
        }
        if (componentEvent != null && !this.waitingForPreference()) this.bookkeepingEvents(componentEvent);
        this.capturedButtons.add(event.button());
        return true;
    }

    /**
     * Adds the hovered slot once, only if it is active, accepts the item, is allowed by the menu
     * and can take it. It stops when the slot count reaches the carried count, so carrying 3
     * allows at most 3 slots. Mode 1 adds send 5, mode 0 adds send 1.
     */
    private void visitDragSlot(final double x, final double y) {
        final DragInput drag = this.dragInput;
        if (drag == null || !this.current()) return;
        final int index = this.geometry.hovered(x, y);
        if (index < 0 || index >= this.menu.slots.size() || drag.slots.size() >= drag.item.getCount()) return;
        final Slot slot = this.menu.getSlot(index);
        if (drag.slots.contains(index)
            || !slot.isActive()
            || !slot.mayPlace(drag.item)
            || !this.menu.canDragTo(slot)
            || !AbstractContainerMenu.canItemQuickReplace(slot, drag.item, true)) return;
        drag.slots.add(index);
        this.sendDragInput(index, drag.mode() << 2 | 1);
    }

    /**
     * Sends a quick-craft click directly, with no changed-slot map and a hash of the carried
     * stack, leaving the server to compute the result.
     */
    private void sendDragInput(final int slot, final int button) {
        this.owner.send(new ServerboundContainerClickPacket(
            this.menu.containerId,
            this.menu.getStateId(),
            (short) slot,
            (byte) button,
            ContainerInput.QUICK_CRAFT,
            Int2ObjectMaps.emptyMap(),
            HashedStack.create(this.menu.getCarried(), this.owner.decoratedHashOpsGenenerator())
        ));
    }

    /**
     * Clears the drag before sending, so a failed send cannot end it twice; the end byte is 6 for
     * mode 1 and 2 for mode 0.
     */
    private void finishDragInput() {
        final DragInput drag = this.dragInput;
        if (drag == null) return;
        this.dragInput = null;
        this.consumedReleases.add(drag.button);
        if (this.current()) this.sendDragInput(-999, drag.mode() << 2 | 2);
    }

    /**
     * Only buttons 1 and 3 have authored sources; others give an empty string.
     */
    private static String source(final int button) {
        return switch (button) {
            case 1 -> "button.menu_select";
            case 3 -> "button.menu_secondary_select";
            default -> "";
        };
    }

    /**
     * Updates a running cooking hold first, using whether the pointer is still over the held slot,
     * then feeds the pointer to native input and extends any streamed drag.
     */
    @Override
    public void mouseMoved(final double x, final double y) {
        if (this.closing()) return;
        this.pointerX = x;
        this.pointerY = y;
        if (this.current() && this.cookingHold.busy() && this.presentation instanceof final NativeCookingPresentation cooking) {
            this.cookingHold.pointer(x, y, this.geometry.contains(this.cookingHold.slot(), x, y));
            this.cookingHold.flush(cooking, this.menu.getCarried(), this::sendCookingHold);
            cooking.quantity(this.cookingHold.quantity());
        }
        if (this.current() && this.authoredController()) {
            final NativeContainerInput.Result result = this.nativeInput.pointer(x, y, this.inputMode(), this.clock.getAsLong(), this.pointerEnabled());
            // In help, hovering also moves keyboard focus.
            if (this.helping()) this.nativeInput.focusHovered();
            if (!this.waitingForPreference()) this.componentEvents(result);
            this.synchronizeSearchInput();
        }
        this.visitDragSlot(x, y);
        super.mouseMoved(x, y);
    }

    /**
     * Components may act in help, in an idle cooking screen with no hold, in an idle or helping
     * player screen, or in a container with local controls, and only when no preference is pending
     * and nothing is captured.
     */
    private boolean componentEnabled() {
        return (this.helping()
            || (this.presentation instanceof final NativeCookingPresentation cooking && cooking.idle() && !this.cookingHold.busy())
            || (this.presentation instanceof final NativePlayerPresentation player && (player.helping() || player.idle()))
            || (this.presentation instanceof final NativeContainerPresentation container && container.localControls()))
            && !this.waitingForPreference()
            && this.capturedButtons.isEmpty();
    }

    /**
     * Cooking view input stays on while components are blocked, unless a preference is pending.
     */
    private boolean viewInputEnabled() {
        return (this.presentation instanceof NativeCookingPresentation && !this.waitingForPreference())
            || this.componentEnabled();
    }

    /**
     * In mode 2 pointer events reach controls only while button 1 or 3 is down. During a streamed
     * drag they pass unless a preference is pending.
     */
    private boolean pointerEnabled() {
        if (this.inputMode() == 2
            && !this.pointerSources.containsKey(1)
            && !this.pointerSources.containsKey(3)) return false;
        if (this.dragInput != null) return !this.waitingForPreference();
        return ((this.presentation instanceof NativePlayerPresentation
            || this.presentation instanceof NativeCookingPresentation) && !this.waitingForPreference())
            || this.componentEnabled();
    }

    private boolean cookingHoldInside() {
        return this.cookingHold.inside(this.geometry);
    }

    /**
     * Advances a cooking hold each frame; a change republishes the held quantity and refreshes,
     * and errors reach fallback through extractContents.
     */
    void advanceCookingInput() {
        if (!this.current() || this.closing() || !(this.presentation instanceof final NativeCookingPresentation cooking)) return;
        final boolean changed = this.cookingHold.frame(
            this.clock.getAsLong(),
            this.cookingHoldInside(),
            this.menu.getCarried(),
            cooking,
            this::sendCookingHold
        );
        cooking.holdInput(this.cookingHold.busy());
        if (changed) {
            cooking.quantity(this.cookingHold.quantity());
            this.refresh();
        }
    }

    private void sendCookingHold(final NativeCookingHoldAction action) {
        ClientPlayNetworking.send(new NativeCookingHoldPayload(action));
    }

    /**
     * Copies the presentation's selected cooking source into the tooltip state.
     */
    private void retainSelectedSource() {
        if (this.presentation instanceof final NativeCookingPresentation cooking) {
            final CookingUi.Selection selected = cooking.selectedSource();
            this.tooltipSources.primary(new NativeInventorySourceState.Source(selected.collection(), selected.index()));
        }
    }

    /**
     * Pushes the tooltip selection back to the presentation. In mode 2 with nothing carried, it
     * snapshots the selected source cell; the snapshot is rebuilt only when slot, count, show-tags
     * or the item changes, and the presentation receives its bindings, or null.
     */
    private void publishSelectedSource() {
        if (this.presentation instanceof final NativeCookingPresentation cooking) {
            final NativeInventorySourceState.Source selected = this.tooltipSources.primary();
            cooking.selectedSource(new CookingUi.Selection(selected.collection(), selected.index()));
            final NativeCookingSourceInput.Cell cell = this.sourceInput != null && this.inputMode() == 2 && this.menu.getCarried().isEmpty()
                ? this.sourceInput.selection()
                : null;
            if (cell == null) {
                this.selectedPreview = null;
            } else {
                final ItemStack item = this.menu.getSlot(cell.slot()).getItem();
                if (this.selectedPreview == null
                    || this.selectedPreview.slot != cell.slot()
                    || this.selectedPreview.stack.getCount() != cell.count()
                    || !Objects.equals(this.selectedPreview.showTags, this.showTags)
                    || !ItemStack.isSameItemSameComponents(this.selectedPreview.stack, item)) {
                    // The snapshot uses the cell's count, not the slot's live count.
                    final ItemStack copy = item.copyWithCount(cell.count());
                    this.selectedPreview = new SelectedPreview(
                        cell.slot(),
                        copy,
                        this.showTags,
                        new ContainerUi.SelectedItem(
                            cell.slot(),
                            cell.count(),
                            NativeInventoryItemPresentation.values(copy, true, this.showTags)
                        )
                    );
                }
            }
            cooking.selectedItem(this.selectedPreview == null ? null : this.selectedPreview.bindings);
        }
    }

    /**
     * Feeds mode 2 source input in window pixels: GUI coordinates times the GUI scale, kept at
     * least 1, so x 10 at scale 3 becomes 30. Other modes get a plain frame call; any new
     * presentation revision triggers a refresh.
     */
    void advanceSourceInput(final double x, final double y) {
        if (this.sourceInput == null || !this.current() || this.closing()) return;
        if (this.inputMode() == 2 && !this.helping() && !this.helpView && !this.closing()) {
            final float scale = Math.max(1, this.minecraft.getWindow().getGuiScale());
            this.sourceInput.frame(
                this.clock.getAsLong(),
                x * scale,
                y * scale,
                scale,
                this.pointerSources.containsKey(1) || this.pointerSources.containsKey(3)
            );
        } else this.sourceInput.frame();
        this.publishSelectedSource();
        if (this.presentation.revision() != this.previousPresentationRevision) this.refresh();
    }

    /**
     * Handles cooking reset edges on enabled nodes. EMPTY_SOURCE clears the source selection.
     * COMPLETE ends source input and drags, clears the hold and resets the recipe; if anything
     * ended, the tooltip operation finishes, and a recipe reset also drops the recorded press and
     * swallows its button's release. Returns false when a reset does not apply here.
     */
    private boolean resetCooking(final NativeContainerInput.Event event) {
        if (!(this.presentation instanceof final NativeCookingPresentation cooking)
            || this.helping()
            || this.helpView
            || !this.current()
            || this.closing()
            || !this.nativeInput.enabled(event.node())) return false;
        switch (NativeCookingReset.edge(event.button())) {
            case EMPTY_SOURCE -> {
                this.retainSelectedSource();
                this.tooltipSources.emptySource();
                this.publishSelectedSource();
            }
            case COMPLETE -> {
                final boolean source = this.sourceInput != null
                    && this.inputMode() == 2
                    && this.sourceInput.finish();
                final boolean dragging = this.dragInput != null;
                this.finishDragInput();
                this.cookingHold.reset();
                this.cookingHold.flush(cooking, this.menu.getCarried(), this::sendCookingHold);
                cooking.holdInput(this.cookingHold.busy());
                cooking.quantity(this.cookingHold.quantity());
                final boolean recipe = cooking.resetRecipe(action ->
                    ClientPlayNetworking.send(new NativeCookingActionPayload(action)));
                if (source || dragging || recipe) {
                    this.retainSelectedSource();
                    this.tooltipSources.finishOperation(
                        this.tooltipData(this.tooltipSources.primary()) != null
                    );
                    this.publishSelectedSource();
                }
                if (recipe) {
                    final RecipePress press = this.recipePress;
                    this.recipePress = null;
                    if (press != null && press.button >= 0) {
                        this.capturedButtons.remove(press.button);
                        this.nativeButtons.remove(press.button);
                        this.consumedReleases.add(press.button);
                    }
                }
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Dispatches controller-style button events, phases 0 and 1 only, in priority order: source
     * input, cooking reset, source navigation, hold return, unregistered cooking navigation, exit,
     * then cursor drop. Navigation and drops need no help, no drag and enabled components.
     */
    private boolean controllerEvents(final NativeContainerInput.Result result) {
        final boolean available = !this.helpView && !this.helping() && this.dragInput == null;
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) {
            final NativeUiInput.ButtonEvent input = event.button();
            if (input == null || input.phase() != 0 && input.phase() != 1) continue;
            if (this.sourceInput != null) this.sourceInput.control(input);
            if (this.authoredController() && input.target() == NativeUiInput.symbol("button.arrow_key")) {
                this.tooltipSources.arrowInput(input, this.clock.getAsLong());
            }
            if (this.sourceInput != null
                && this.inputMode() == 2
                && !this.helping()
                && !this.helpView
                && this.current()
                && !this.closing()
                && this.nativeInput.enabled(event.node())
                && this.sourceInput.event(
                input,
                new NativeInventorySourceState.Source(event.collection(), event.collectionIndex()),
                this.menu.getCarried().isEmpty()
            )) {
                handled = true;
            } else if (NativeCookingReset.target(input.target())
                && this.presentation instanceof NativeCookingPresentation) {
                handled |= this.resetCooking(event) && result.consumed();
            } else if (this.authoredController() && NativeInventorySourceState.navigation(input.target())) {
                if (input.transition()
                    && input.pressed()
                    && available
                    && this.current()
                    && !this.closing()
                    && this.componentEnabled()
                    && this.nativeInput.enabled(event.node())) {
                    try {
                        final ItemStack selected = this.sourceItem(this.tooltipSources.selected(this.menu.getCarried().isEmpty()));
                        final NativeInventoryItemPresentation.BundleTooltip contents =
                            this.tooltipData(this.tooltipSources.bundle());
                        // Bundle navigation in mode 2 needs the selection transport; without it
                        // the screen falls back.
                        if (this.tooltipSources.mode() == 2
                            && contents != null
                            && !this.bundleInputAvailable(true)) {
                            throw new IllegalArgumentException("Native bundle selection transport is unavailable");
                        }
                        handled |= this.tooltipSources.navigate(
                            input.target(),
                            selected != null && selected.isEmpty(),
                            contents == null ? null : BundleTooltipLayout.resolve(contents.contents())
                        );
                    } catch (final RuntimeException unsupported) {
                        this.fallback(unsupported);
                        handled = true;
                    }
                }
            } else if (this.presentation instanceof final NativeCookingPresentation cooking
                && NativeCookingHold.returnTarget(input.target())) {
                if (this.current() && !this.closing() && this.nativeInput.enabled(event.node())) {
                    this.cookingHold.returnInput(input);
                    this.cookingHold.flush(cooking, this.menu.getCarried(), this::sendCookingHold);
                    cooking.holdInput(this.cookingHold.busy());
                    cooking.quantity(this.cookingHold.quantity());
                }
                handled |= result.consumed();
            } else if (this.presentation instanceof NativeCookingPresentation
                && NativeCookingNavigation.unregistered(input.target())) {
                handled |= result.consumed();
            } else if (NativeContainerInput.exitTarget(input.target())) {
                if (input.transition()
                    && this.current()
                    && !this.closing()
                    && this.nativeInput.enabled(event.node())
                    && (input.target() != NativeUiInput.symbol("button.menu_inventory_exit") || !this.searchHovered())) {
                    this.onClose();
                }
                handled = true;
            } else {
                // Targets that are no cursor drop give a negative button and are skipped.
                final int button = NativeContainerInput.cursorDropButton(input.target());
                if (button < 0) continue;
                if (input.transition()
                    && available
                    && this.current()
                    && !this.closing()
                    && this.componentEnabled()
                    && this.nativeInput.enabled(event.node())
                    && !this.actionScope.subset()
                    && !this.menu.getCarried().isEmpty()) {
                    // Drops the carried stack through a vanilla click with no slot at index -999.
                    this.slotClicked(null, -999, button, ContainerInput.PICKUP);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Restores toggle bindings when cooking components are blocked so rejected toggles snap back,
     * records pre-presses on take or place buttons, and tracks slot hover for tooltips before
     * running controller dispatch.
     */
    private boolean bookkeepingEvents(final NativeContainerInput.Result result) {
        if (this.presentation instanceof NativeCookingPresentation
            && !this.componentEnabled()
            && result.events().stream().anyMatch(candidate -> candidate.change() != null)) {
            this.nativeInput.restoreToggleBindings();
        }
        this.retainSelectedSource();
        try {
            for (final NativeContainerInput.Event event : result.events()) {
                final NativeUiInput.ButtonEvent input = event.button();
                if (input != null
                    && input.phase() == 1
                    && input.previous() != 1
                    && (input.target() == NativeUiInput.symbol("button.container_take_all_place_all")
                    || input.target() == NativeUiInput.symbol("button.container_take_half_place_one"))) {
                    this.tooltipSources.prePress(new NativeInventorySourceState.Source(event.collection(), event.collectionIndex()));
                }
                if (event.button() == null
                    || event.button().target() != NativeUiInput.symbol("button.container_slot_hovered")
                    || event.button().phase() != 0 && event.button().phase() != 1) continue;
                final NativeInventorySourceState.Source source =
                    new NativeInventorySourceState.Source(event.collection(), event.collectionIndex());
                if (event.button().pressed()) this.tooltipSources.hover(source, this.tooltipData(source) != null);
                else this.tooltipSources.leave(source);
            }
        } catch (final RuntimeException error) {
            this.fallback(error);
            return true;
        }
        final boolean controllerHandled = this.controllerEvents(result);
        this.publishSelectedSource();
        return controllerHandled;
    }

    /**
     * In help, events only pick topics or close help and always count as handled. Otherwise the
     * help button opens help; then bookkeeping runs, and the presentation type decides the rest.
     * For cooking, preference changes fold into one FurnaceOptions sent once, and the send is
     * recorded so input waits for the server's echo.
     */
    private boolean componentEvents(final NativeContainerInput.Result result) {
        if (this.helping()) {
            for (final NativeContainerInput.Event event : result.events()) {
                final var button = event.button();
                if (button != null && button.phase() != 0 && button.phase() != 1) continue;
                final var change = event.change();
                if (change != null
                    && change.checked()
                    && event.node().properties().has("help_topic")) {
                    this.help().select(event.node().properties().get("help_topic").getAsInt());
                } else if (button != null
                    && button.transition()
                    && (event.node().flag("help_close", false)
                    || NativeContainerInput.exitTarget(button.target()))) {
                    this.help().close();
                    break;
                }
            }
            return true;
        }
        if (this.help() != null && this.componentEnabled()) {
            for (final NativeContainerInput.Event event : result.events()) {
                final var button = event.button();
                if (button == null
                    || (button.phase() != 0 && button.phase() != 1)
                    || !button.transition()
                    || button.target() != NativeUiInput.symbol("button.help")) continue;
                this.openHelp();
                return true;
            }
        }
        final boolean controllerHandled = this.bookkeepingEvents(result);
        if (this.presentation instanceof final NativePlayerPresentation player) return this.playerEvents(player, result) || controllerHandled;
        if (this.presentation instanceof final NativeContainerPresentation container) {
            // Container toggles report a change, which forces a refresh.
            final boolean changed = container.toggles(this.nativeInput.toggleBindings());
            if (changed) this.refreshSafely();
            return changed || controllerHandled;
        }
        if (!(this.presentation instanceof final NativeCookingPresentation cooking)) return controllerHandled;

        final NativeCookingMessage message = cooking.message();
        final FurnaceOptions initial = NativeCookingPreferenceControl.snapshot(message.view().family(), message.view().book());
        FurnaceOptions desired = initial;
        boolean handled = controllerHandled;
        for (final NativeContainerInput.Event event : result.events()) {
            final var button = event.button();
            if (button != null && button.phase() != 0 && button.phase() != 1) continue;
            final var change = event.change();
            if (change != null) {
                if (!this.componentEnabled()) continue;
                final NativeCookingPreferenceControl preference = NativeCookingPreferenceControl.parse(event.node());
                if (preference != null) {
                    desired = this.changePreference(preference, change, desired);
                    handled = true;
                }
            } else if (button != null
                && button.target() == NativeUiInput.symbol("button.search_bar_clear")
                && button.transition()) {
                handled |= this.clearSearch();
            } else if (button != null
                && button.target() == NativeUiInput.symbol("button.text_edit_box_clear")
                && button.transition()
                && this.geometry.clearsSearch(event.node())) {
                if (this.searchInput) this.clearSearch();
                handled = true;
            } else if (button != null && event.node().type().equals("edit_box")
                && button.target() == NativeUiInput.symbol("button.search_bar_selected")
                && button.pressed()
                && this.search != null) {
                if (button.handleSelect()) {
                    this.focusSearch();
                    handled = true;
                } else if (button.handleDeselect()) {
                    this.setFocused(null);
                }
            } else if (button != null
                && event.node().type().equals("edit_box")
                && button.pressed()
                && button.target() == NativeUiInput.symbol("button.search_bar_deselected")) {
                if (button.handleDeselect()) this.setFocused(null);
                handled = true;
            } else if (button != null
                && NativeCookingNavigation.supports(button.target())) {
                // Navigation applies only for an idle cooking screen, an enabled node, an
                // unchanged message, and while this screen is shown.
                if (cooking.idle()
                    && this.nativeInput.enabled(event.node())
                    && message.updateSequence() == this.cookingUpdate
                    && Minecraft.getInstance().gui.screen() == this) {
                    final NativeCookingNavigation.Transition transition =
                        NativeCookingNavigation.transition(desired, message.view().book(), button);
                    desired = transition.options();
                    if (transition.refresh()) this.tooltipSources.clearHover();
                }
                handled = true;
            }
        }

        if (!desired.equals(initial)) {
            // Recorded before sending, so waitingForPreference blocks input even while the send is
            // in progress.
            this.preferenceChange = new PreferenceChange(message.updateSequence(), this.clock.getAsLong(), desired);
            try {
                if (!BedrockFurnacePreferences.change(this.owner.getConnection(), desired)) {
                    throw new IllegalStateException("Unable to send native cooking preference");
                }
            } catch (final RuntimeException error) {
                this.fallback(error);
            }
        }
        return handled;
    }

    /**
     * Every event is tried; the result is whether any was a bundle action.
     */
    private boolean bundleEvents(final NativeContainerInput.Result result) {
        boolean handled = false;
        for (final NativeContainerInput.Event event : result.events()) handled |= this.bundleEvent(event);
        return handled;
    }

    private boolean bundleInputAvailable(final boolean selection) {
        if (this.presentation instanceof NativePlayerPresentation) {
            return selection
                ? BedrockNativePlayerInventory.bundleSelectionAvailable(this.owner, this.menu)
                : BedrockNativePlayerInventory.bundlesAvailable(this.owner, this.menu);
        }
        return this.presentation instanceof final NativeCookingPresentation cooking && cooking.bundlesAvailable();
    }

    /**
     * Turns take-all or take-half presses on a known source into a bundle action when the tooltip
     * state asks for one. Player presentations send only while idle; cooking presentations send
     * through a payload callback. Missing cooking transport falls back; missing player transport
     * just declines. Returns true once a bundle action applies, even if it failed.
     */
    private boolean bundleEvent(final NativeContainerInput.Event event) {
        if (!this.authoredController()
            || this.helping()
            || this.helpView
            || event.button() == null
            || !event.button().transition()
            || (event.button().target() != NativeUiInput.symbol("button.container_take_all_place_all")
            && event.button().target() != NativeUiInput.symbol("button.container_take_half_place_one"))) return false;
        try {
            final NativeInventorySourceState.Source source =
                new NativeInventorySourceState.Source(event.collection(), event.collectionIndex());
            final ItemStack clicked = this.sourceItem(source);
            if (clicked == null) return false;
            final NativeBundleAction.Kind kind = this.tooltipSources.desktopBundleInput(
                event,
                this.tooltipData(NativeInventorySourceState.CURSOR) != null,
                this.menu.getCarried().isEmpty(),
                this.tooltipData(source) != null,
                clicked.isEmpty()
            );
            if (kind == null) return false;
            if (!this.bundleInputAvailable(false)) {
                if (this.presentation instanceof NativeCookingPresentation) {
                    throw new IllegalArgumentException("Native cooking bundle transport is unavailable");
                }
                return false;
            }
            // The action is rooted at the clicked source when nothing is carried, otherwise at the
            // cursor.
            final NativeInventorySourceState.Source root =
                this.menu.getCarried().isEmpty() ? source : NativeInventorySourceState.CURSOR;
            final int selectedCell =
                kind == NativeBundleAction.Kind.SECONDARY ? this.tooltipSources.selectedCell(root) : -1;
            if (selectedCell >= 0 && !this.bundleInputAvailable(true)) {
                throw new IllegalArgumentException("Native bundle selection transport is unavailable");
            }
            if (this.presentation instanceof final NativePlayerPresentation player && player.idle()) {
                if (selectedCell >= 0) {
                    BedrockNativePlayerInventory.bundle(
                        this.owner,
                        this.menu,
                        source,
                        kind,
                        this.tooltipSources.mode(),
                        selectedCell
                    );
                } else {
                    BedrockNativePlayerInventory.bundle(
                        this.owner,
                        this.menu,
                        source,
                        kind,
                        this.tooltipSources.mode()
                    );
                }
            }
            else if (this.presentation instanceof final NativeCookingPresentation cooking) {
                cooking.bundle(
                    source.collection(),
                    source.index(),
                    kind,
                    this.tooltipSources.mode(),
                    selectedCell,
                    action -> ClientPlayNetworking.send(new NativeCookingBundlePayload(action))
                );
            }
        } catch (final RuntimeException unsupported) {
            this.fallback(unsupported);
        }
        return true;
    }

    /**
     * Returns the options unchanged unless the cooking screen is idle, shown, the message is
     * unchanged, and no item is carried for a layout change.
     */
    private FurnaceOptions changePreference(
        final NativeCookingPreferenceControl control,
        final NativeUiToggle.Change change,
        final FurnaceOptions current
    ) {
        if (!(this.presentation instanceof final NativeCookingPresentation cooking)
            || !cooking.idle()
            || Minecraft.getInstance().gui.screen() != this
            || control.kind() == NativeCookingPreferenceControl.Kind.LAYOUT && !this.menu.getCarried().isEmpty()) {
            return current;
        }
        final NativeCookingMessage message = cooking.message();
        if (message.updateSequence() != this.cookingUpdate) return current;
        try {
            return control.options(current, message.view().book().forcedRecipeBookLayout(), change);
        } catch (final RuntimeException error) {
            this.fallback(error);
            return current;
        }
    }

    /**
     * Clears the pending change once the server sends a newer update whose tab, filtering and
     * effective layout match what was requested; until then input stays blocked.
     */
    private boolean waitingForPreference() {
        if (this.preferenceChange == null || !(this.presentation instanceof final NativeCookingPresentation cooking)) return false;
        final NativeCookingMessage message = cooking.message();
        final CookingUi.Book book = message.view().book();
        final FurnaceOptions expected = this.preferenceChange.expected;
        if (message.updateSequence() > this.preferenceChange.update
            && book.tab() == expected.leftTab()
            && book.filtering() == expected.filtering()
            && book.effectiveLayout() == expected.layout()) {
            this.preferenceChange = null;
            return false;
        }
        return true;
    }

    /**
     * A streamed drag only extends on its own button; captured or native buttons swallow drags,
     * button 1 may drag the scrollbar, and subset scopes swallow the rest.
     */
    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (this.closing()) return true;
        if (this.authoredController()) this.mouseMoved(event.x(), event.y());
        if (this.dragInput != null) {
            if (this.dragInput.button == event.button()) this.visitDragSlot(event.x(), event.y());
            return true;
        }
        if (this.capturedButtons.contains(event.button()) || this.nativeButtons.contains(event.button())) return true;
        if (!this.current()) return false;
        if (event.button() == 1 && this.scroll.drag(this.root, event.x(), event.y())) {
            this.scrollAnimation(false);
            this.refreshSafely();
            return true;
        }
        return this.actionScope.subset() || super.mouseDragged(event, dx, dy);
    }

    /**
     * Routes the release through native input, then lets the first claimant end it: cooking hold,
     * streamed drag, native press, captured press, earlier consumed release, scrollbar, and
     * finally vanilla unless a subset scope swallows it.
     */
    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (this.closing()) return true;
        boolean gestureReleaseDelivered = !this.authoredController();
        final boolean touch = this.inputMode() == 2;
        // Touch input keeps the pressed source until the release has been routed.
        final String pressedSource = touch
            ? this.pointerSources.get(event.button())
            : this.pointerSources.remove(event.button());
        final String componentSource = pressedSource == null ? source(event.button()) : pressedSource;
        if (this.current() && this.authoredController()) {
            // Releases in help also go to the hidden inventory input, so its button state never
            // stays pressed.
            if (this.helpView) this.inventoryInput.button(componentSource, false, 1, this.clock.getAsLong(), false);
            final NativeContainerInput.Result coordinateEvent = this.nativeInput.pointer(
                event.x(),
                event.y(),
                this.inputMode(),
                this.clock.getAsLong(),
                this.pointerEnabled()
            );
            final NativeContainerInput.Result result = this.nativeInput.button(
                componentSource,
                false,
                this.inputMode(),
                this.clock.getAsLong(),
                this.viewInputEnabled() || this.dragInput != null || this.cookingHold.busy()
            );
            if (!this.waitingForPreference()) {
                this.componentEvents(coordinateEvent);
                this.componentEvents(result);
            }
            // A drag or hold ends only on a phase 0 event that completes a cooking reset or
            // releases take or place on a slot; non-authored screens always count as delivered.
            gestureReleaseDelivered = result.events().stream().anyMatch(control ->
                control.button() != null
                    && control.button().phase() == 0
                    && (
                    this.presentation instanceof NativeCookingPresentation
                        && NativeCookingReset.edge(control.button()) == NativeCookingReset.Edge.COMPLETE
                        || (
                        control.node().properties().has("inventory_slot")
                            && (
                            control.button().target() == NativeUiInput.symbol("button.container_take_all_place_all")
                                || control.button().target() == NativeUiInput.symbol("button.container_take_half_place_one")
                        )
                    )
                ));
        }
        if (touch) {
            this.pointerSources.remove(event.button());
            if (this.current() && this.inputMode() == 2 && !this.waitingForPreference()) {
                this.componentEvents(this.nativeInput.pointer(
                    event.x(),
                    event.y(),
                    this.inputMode(),
                    this.clock.getAsLong(),
                    this.pointerEnabled()
                ));
            }
        }
        if (this.current() && this.presentation instanceof final NativeCookingPresentation cooking && this.cookingHold.release(event.button(), gestureReleaseDelivered)) {
            this.nativeButtons.remove(event.button());
            this.consumedReleases.add(event.button());
            this.cookingHold.flush(cooking, this.menu.getCarried(), this::sendCookingHold);
            cooking.holdInput(this.cookingHold.busy());
            cooking.quantity(this.cookingHold.quantity());
            this.refreshSafely();
            return true;
        }
        // Authored screens end a drag on any released button once the gesture is delivered; others
        // only on the drag's own button.
        if (this.dragInput != null && (this.authoredController() || this.dragInput.button == event.button())) {
            if (gestureReleaseDelivered) {
                this.finishDragInput();
                this.consumedReleases.add(event.button());
            }
            return true;
        }
        if (this.nativeButtons.remove(event.button())) {
            this.consumedReleases.add(event.button());
            return true;
        }
        if (this.capturedButtons.remove(event.button())) {
            this.consumedReleases.add(event.button());
            final RecipePress press = this.recipePress;
            // The capturing recipe press gets its phase 2 end on release.
            if (press != null && press.button == event.button()) {
                this.recipePress = null;
                BedrockNativeCooking.action(this.owner, this.menu, press.recipe, press.mode, 2);
            }
            return true;
        }
        if (this.consumedReleases.contains(event.button())) return true;
        if (!this.current()) return false;
        if (event.button() == 1 && this.scroll.release()) {
            this.scrollAnimation(true);
            return true;
        }
        return this.actionScope.subset() || super.mouseReleased(event);
    }

    /**
     * Key 41 closes during a cooking hold. Search input takes every other key while focused, and
     * key 41 first only drops its focus. Modal states feed keys to bookkeeping only. Authored
     * controllers then handle exit, drop and navigation keys; help and subset screens swallow the
     * rest, and everything else goes to vanilla.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (this.closing()) return true;
        if (!this.current()) return false;
        if (this.cookingHold.busy() && event.key() == 41) {
            this.onClose();
            return true;
        }
        if (this.searchInput) {
            if (event.key() != 41) {
                if (this.search.isFocused()) this.search.keyPressed(event);
                return true;
            }
            if (this.getFocused() == this.search) {
                this.setFocused(null);
                return true;
            }
        }
        final boolean modal = this.waitingForPreference()
            || (this.presentation instanceof final NativePlayerPresentation player && !player.idle())
            || (this.presentation instanceof final NativeCookingPresentation cooking && cooking.bundlePending());
        if (modal) {
            if (event.key() == 41) this.onClose();
            else {
                final String source = this.keyboardSource(event.key());
                if (source != null) {
                    final String alias = this.keyboardAlias(event.key());
                    if (alias != null) {
                        final NativeContainerInput.Result state = this.nativeInput.button(
                            alias,
                            true,
                            this.inputMode(),
                            this.clock.getAsLong(),
                            this.viewInputEnabled()
                        );
                        if (!this.waitingForPreference()) this.bookkeepingEvents(state);
                    }
                    final NativeContainerInput.Result result = this.nativeInput.button(source, true, this.inputMode(), this.clock.getAsLong(), this.viewInputEnabled());
                    if (!this.waitingForPreference()) this.bookkeepingEvents(result);
                }
                // Keys 40 and 44 mark the press, so their release is reported consumed.
                if (event.key() == 40 || event.key() == 44) this.keyboardPressed = true;
            }
            return true;
        }
        if (this.authoredController()) {
            final String exit = this.exitSource(event);
            if (exit != null) {
                if (exit.equals("button.menu_inventory_cancel") && this.searchHovered()) return true;
                this.keyboardExit(exit);
                return true;
            }
        }
        if (this.authoredController() && !this.helpView && this.minecraft.options.keyDrop.matches(event)) {
            final String source = this.dropSources.computeIfAbsent(
                event.key(),
                key -> event.hasControlDown() ? "button.menu_inventory_drop_all" : "button.menu_inventory_drop"
            );
            this.keyboardInput(source, true);
            return true;
        }
        if (this.authoredController()) {
            final String source = this.keyboardSource(event.key());
            if (source != null) {
                final String alias = this.keyboardAlias(event.key());
                if (alias != null) this.keyboardInput(alias, true);
                if (event.key() == 40 || event.key() == 44) this.keyboardPressed = true;
                return this.keyboardInput(source, true);
            }
        }
        if (this.helpView) {
            if (event.key() == 41) this.onClose();
            return true;
        }
        if (this.actionScope.subset()) {
            if (event.key() == 41 || this.minecraft.options.keyInventory.matches(event)) this.onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Decides whether a menu_ok mapping on a node is one this screen can act on; view-scope
     * targets ask the input, and slot nodes accept only player slot inputs, cooking drop or pickup
     * inputs, or subset auto-place-one.
     */
    private boolean supportsKeyboardInput(final NativeUiScene.Node node, final NativeUiInput.Mapping mapping) {
        if (mapping.scope() == NativeUiInput.Scope.VIEW) return NativeContainerInput.supportsViewTarget(mapping.target());
        final int target = mapping.target();
        if (NativeContainerInput.exitTarget(target)) return true;
        if (this.presentation instanceof NativeCookingPresentation && NativeCookingNavigation.unregistered(target)) return true;
        if (this.presentation instanceof NativeCookingPresentation
            && NativeCookingSourceInput.controlTarget(target)) return true;
        if (this.presentation instanceof NativeCookingPresentation
            && (NativeCookingHold.returnTarget(target) || NativeCookingReset.target(target))) return true;
        if (this.presentation instanceof NativeContainerPresentation
            && this.actionScope.subset()
            && target == NativeUiInput.symbol("button.destroy_selection")) return true;
        if (target == COALESCE_STACK && node.properties().has("inventory_slot")) return true;
        if (node.type().equals("toggle")
            || target == NativeUiInput.symbol("button.container_slot_hovered")
            || NativeCookingNavigation.supports(target)) return true;
        if (node.properties().has("recipe_id")) {
            final int recipe = node.properties().get("recipe_id").getAsInt();
            // Recipe nodes accept drops on authored controllers or any action listed for that
            // recipe.
            return this.authoredController() && isDropTarget(target) || this.recipeActions.getOrDefault(recipe, Set.of())
                .stream()
                .anyMatch(action -> NativeUiInput.symbol(action) == target);
        }
        if (this.authoredController() && NativeInventorySourceState.navigation(target)) return true;
        if (this.presentation instanceof NativePlayerPresentation && playerUnsupportedHostAction(target)) return true;
        if (!node.properties().has("inventory_slot")) {
            if (this.presentation instanceof final NativeCookingPresentation cooking
                && cooking.searchAvailable()
                && target == NativeUiInput.symbol("button.search_bar_clear")) return true;
            if (this.help() != null && target == NativeUiInput.symbol("button.help")) return true;
            if (this.presentation instanceof NativePlayerPresentation
                && target == NativeUiInput.symbol("button.hide_bundle_tooltip")) return true;
            if (this.presentation instanceof NativePlayerPresentation
                && target == NativeUiInput.symbol("button.tapped_bundle_item_icon")) return true;
            if (this.authoredController()
                && NativeContainerInput.cursorDropButton(target) >= 0) return true;
            if (this.authoredController()
                && node.type().equals("edit_box")
                && target == NativeUiInput.symbol("button.search_bar_selected")) return true;
            // Non-slot nodes close only through close commands or help close nodes mapped to an
            // exit target.
            return (node.string("inventory_command", "").equals("close") || node.flag("help_close", false))
                && (target == NativeUiInput.symbol("button.menu_exit") || target == NativeUiInput.symbol("button.try_menu_exit"));
        }
        return this.presentation instanceof NativePlayerPresentation && playerSlotInput(target) != null
            || this.presentation instanceof NativeCookingPresentation
            && (
            isDropTarget(target)
                || cookingSlotInput(target) != null
        )
            || this.nativeActions && this.actionScope.subset() && target == NativeUiInput.symbol("button.container_auto_place_one");
    }

    private static boolean isDropTarget(final int target) {
        return target == NativeUiInput.symbol("button.drop_one") || target == NativeUiInput.symbol("button.drop_all");
    }

    /**
     * Linear scan that compares symbols, because the map is keyed by the unconverted strings.
     */
    private static SlotInput playerSlotInput(final int target) {
        for (final Map.Entry<String, SlotInput> entry : PLAYER_SLOT_INPUTS.entrySet()) {
            if (NativeUiInput.symbol(entry.getKey()) == target) return entry.getValue();
        }
        return null;
    }

    /**
     * Clicks the slot with the mapped input; false for unmapped targets or indices outside the
     * menu.
     */
    private boolean playerSlotAction(final int slot, final int target) {
        final SlotInput input = playerSlotInput(target);
        if (input == null || slot < 0 || slot >= this.menu.slots.size()) return false;
        this.slotClicked(this.menu.getSlot(slot), slot, input.button(), input.input());
        return true;
    }

    private static SlotInput cookingSlotInput(final int target) {
        final SlotInput input = playerSlotInput(target);
        return input == null || input.input() != ContainerInput.PICKUP ? null : input;
    }

    /**
     * Keyboard pickup on a cooking slot. It claims the event even when the screen cannot act, so
     * no other handler clicks the slot. A take-all with nothing carried on a filled slot starts a
     * hold from the node's centre when holds are available, then clicks.
     */
    private boolean cookingKeyboardSlot(final NativeContainerInput.Event event) {
        final SlotInput input = cookingSlotInput(event.button().target());
        if (input == null || !event.node().properties().has("inventory_slot")) return false;
        if (!(this.presentation instanceof final NativeCookingPresentation cooking)
            || !cooking.idle()
            || this.cookingHold.busy()
            || this.actionScope.subset()) return true;
        final int index = event.node().properties().get("inventory_slot").getAsInt();
        final Slot slot = this.menu.getSlot(index);
        if (!slot.isActive() || this.menu.getCarried().isEmpty() && slot.hasItem() && !slot.mayPickup(this.minecraft.player)) return true;
        if (input.button() == 0 && this.menu.getCarried().isEmpty() && slot.hasItem() && cooking.holdsAvailable()) {
            final NativeUiInput.Bounds bounds = this.nativeInput.bounds(event.node());
            if (bounds != null && this.cookingHold.pickupReturn(
                index,
                slot.getItem(),
                cooking.message().updateSequence(),
                this.clock.getAsLong(),
                bounds.x() + bounds.width() / 2.0F,
                bounds.y() + bounds.height() / 2.0F
            )) cooking.holdInput(true);
        }
        this.slotClicked(slot, index, input.button(), input.input());
        return true;
    }

    private record SlotInput(ContainerInput input, int button) {
    }

    private static boolean playerUnsupportedHostAction(final int target) {
        return NativeContainerGeometry.PLAYER_FALLBACK_ACTIONS.stream()
            .anyMatch(action -> NativeUiInput.symbol(action) == target);
    }

    /**
     * Blocked cooking input only runs bookkeeping. Otherwise component events run first, then each
     * event tries drops, recipes, bundles, coalesce, cooking slots, player slots, auto-place-one
     * and close, in that order.
     */
    private boolean keyboardEvents(final NativeContainerInput.Result result) {
        if (this.presentation instanceof NativeCookingPresentation && (!this.componentEnabled() || this.dragInput != null)) {
            return this.bookkeepingEvents(result) || result.consumed();
        }
        boolean handled = this.componentEvents(result);
        for (final NativeContainerInput.Event event : result.events()) {
            final NativeUiInput.ButtonEvent button = event.button();
            if (button == null || button.phase() != 0 && button.phase() != 1) continue;
            final NativeUiScene.Node node = event.node();
            if (this.authoredController() && !this.helpView && isDropTarget(button.target())) {
                if (button.transition()) {
                    // With an item carried only drop_one acts, dropping one item through a click
                    // with no slot; with nothing carried, both drop targets act on the focused
                    // slot.
                    if (!this.menu.getCarried().isEmpty()) {
                        if (button.target() == NativeUiInput.symbol("button.drop_one")) {
                            this.slotClicked(null, -999, 1, ContainerInput.PICKUP);
                        }
                    } else if (node.properties().has("inventory_slot")) {
                        this.playerSlotAction(node.properties().get("inventory_slot").getAsInt(), button.target());
                    }
                }
                handled = true;
            } else if (node.properties().has("recipe_id")) {
                final int recipe = node.properties().get("recipe_id").getAsInt();
                final NativeCookingAction.Mode mode = Arrays.stream(NativeCookingAction.Mode.values())
                    .filter(candidate -> NativeUiInput.symbol(candidate.button()) == button.target())
                    .findFirst()
                    .orElse(null);
                if (mode == null && button.transition()
                    && this.presentation instanceof NativePlayerPresentation
                    && NativeContainerGeometry.RECIPE_AUXILIARY_ACTIONS.stream().anyMatch(action -> NativeUiInput.symbol(action) == button.target())) {
                    this.fallback(new IllegalArgumentException("Native recipe auxiliary input is not supported"));
                    handled = true;
                } else if (mode != null && this.recipeActions.getOrDefault(recipe, Set.of()).contains(mode.button())) {
                    if (this.presentation instanceof NativePlayerPresentation) {
                        if (button.transition()) BedrockNativePlayerInventory.action(this.owner, this.menu, recipe, playerMode(mode));
                    } else if (button.transition() && this.recipePress == null && BedrockNativeCooking.action(this.owner, this.menu, recipe, mode, 0)) {
                        this.recipePress = new RecipePress(-1, recipe, mode);
                    }
                    handled = true;
                }
            } else if (this.bundleEvent(event)) handled = true;
            else if (button.target() == COALESCE_STACK && node.properties().has("inventory_slot")) handled = true;
            else if (button.transition() && this.presentation instanceof NativeCookingPresentation && this.cookingKeyboardSlot(event)) {
                handled = true;
            } else if (button.transition()
                && this.presentation instanceof NativePlayerPresentation
                && node.properties().has("inventory_slot")
                && this.playerSlotAction(node.properties().get("inventory_slot").getAsInt(), button.target())) {
                handled = true;
            } else if (button.transition()
                && button.target() == NativeUiInput.symbol("button.container_auto_place_one")
                && node.properties().has("inventory_slot")) {
                final int slot = node.properties().get("inventory_slot").getAsInt();
                if (this.activated && this.actionScope.slots().contains(slot) && this.sceneSlots.get(slot).isActive()) {
                    this.send(NativeContainerAction.Mode.AUTO_PLACE_ONE, slot);
                }
                handled = true;
            } else if (button.transition()
                && node.string("inventory_command", "").equals("close")
                && button.target() == NativeUiInput.symbol("button.try_menu_exit")) {
                this.onClose();
                handled = true;
            }
        }
        return handled || result.consumed();
    }

    private String exitSource(final KeyEvent event) {
        if (event.key() == 41) return "button.menu_cancel";
        // Key 41 always maps to the cancel source; the inventory key maps to the inventory cancel
        // source.
        return this.minecraft.options.keyInventory != null && this.minecraft.options.keyInventory.matches(event)
            ? "button.menu_inventory_cancel"
            : null;
    }

    /**
     * Cooking screens also send arrow and return sources for keys 79 to 82 and 40, besides the
     * menu sources.
     */
    private String keyboardAlias(final int key) {
        if (!(this.presentation instanceof NativeCookingPresentation) || this.helpView) return null;
        return switch (key) {
            case 79 -> "button.arrow_right";
            case 80 -> "button.arrow_left";
            case 81 -> "button.arrow_down";
            case 82 -> "button.arrow_up";
            case 40 -> "button.return";
            default -> null;
        };
    }

    /**
     * Key 44 gives no source on cooking screens outside help.
     */
    private String keyboardSource(final int key) {
        return switch (key) {
            case 40 -> "button.menu_ok";
            case 44 -> this.presentation instanceof NativeCookingPresentation && !this.helpView
                ? null
                : "button.menu_ok";
            case 79 -> "button.menu_right";
            case 80 -> "button.menu_left";
            case 81 -> "button.menu_down";
            case 82 -> "button.menu_up";
            default -> null;
        };
    }

    private void keyboardExit(final String source) {
        final NativeContainerInput.Result result = this.nativeInput.button(source, true, this.inputMode(), this.clock.getAsLong(), this.componentEnabled());
        this.keyboardEvents(result);
        // With no events allMatch is true, so an exit press no control claims closes the screen;
        // it also closes when every event is a search_bar_deselected press.
        if (result.events().stream().allMatch(event -> event.button() != null
            && event.button().target() == NativeUiInput.symbol("button.search_bar_deselected"))) {
            this.onClose();
        }
        if (this.updateWindows()) this.refreshSafely();
    }

    /**
     * Reports handled when events were handled, focus moved, or the input consumed the press;
     * releases stay enabled during a hold so the hold can end.
     */
    private boolean keyboardInput(final String source, final boolean pressed) {
        final NativeUiScene.Node previous = this.nativeInput.focused();
        final NativeContainerInput.Result result = this.nativeInput.button(
            source,
            pressed,
            this.inputMode(),
            this.clock.getAsLong(),
            this.viewInputEnabled() || !pressed && this.cookingHold.busy()
        );
        final boolean handled = !this.waitingForPreference() && this.keyboardEvents(result);
        if (this.updateWindows()) this.refreshSafely();
        return handled || previous != this.nativeInput.focused() || result.consumed();
    }

    /**
     * Focus that moves off-screen scrolls into view and lays out again without pointer hover.
     */
    private void revealFocus(final NativeUiScene.Node focused) {
        if (this.scroll.reveal(this.root, focused)) this.scrollAnimation(true);
        this.layout(this.animationTime(), -1.0D, -1.0D);
    }

    /**
     * Drop keys release with the source chosen at press. Other keys release through native input
     * only on authored controllers; keys 40 and 44 also end a keyboard recipe press and report any
     * marked press as consumed.
     */
    @Override
    public boolean keyReleased(final KeyEvent event) {
        if (this.closing()) return true;
        final String dropSource = this.dropSources.remove(event.key());
        if (dropSource != null) {
            if (this.current()) this.keyboardInput(dropSource, false);
            return true;
        }
        final String exit = this.exitSource(event);
        final String source = exit != null ? exit : this.keyboardSource(event.key());
        if (!this.current() || !this.authoredController() || source == null) return super.keyReleased(event);
        if (this.helpView) this.inventoryInput.button(source, false, 1, this.clock.getAsLong(), false);
        final String alias = this.keyboardAlias(event.key());
        if (alias != null) this.keyboardInput(alias, false);
        final boolean handled = this.keyboardInput(source, false);
        if (event.key() != 40 && event.key() != 44) return handled;
        final RecipePress press = this.recipePress;
        if (press != null && press.button == -1) {
            this.recipePress = null;
            BedrockNativeCooking.action(this.owner, this.menu, press.recipe, press.mode, 2);
        }
        final boolean consumed = this.keyboardPressed;
        this.keyboardPressed = false;
        return consumed || handled;
    }

    /**
     * Runs once per screen. It ends source input and drags, withdraws activation and retires
     * presentations, keeping transport errors as suppressed exceptions. Then it logs and restores
     * the ordinary screen, but only if this screen is still shown on a connected connection with
     * the same menu.
     */
    void fallback(final RuntimeException error) {
        if (this.fallingBack) return;
        this.fallingBack = true;
        try {
            if (this.sourceInput != null && this.inputMode() == 2) this.sourceInput.finish();
            this.finishDragInput();
            this.deactivate();
            this.retireCooking();
        } catch (final RuntimeException transportError) {
            if (transportError != error) error.addSuppressed(transportError);
        } finally {
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; retaining ordinary menu controls", error);
            final Minecraft client = Minecraft.getInstance();
            if (client.gui.screen() == this
                && client.getConnection() == this.owner
                && this.owner.getConnection().isConnected()
                && client.player != null
                && client.player.containerMenu == this.menu) {
                BedrockNativeContainers.replace(this.ordinary);
            }
        }
    }

    /**
     * Drops all held input state so no later release acts on a retired screen, then retires the
     * presentation.
     */
    private void retireCooking() {
        this.dragInput = null;
        this.cookingHold.clear();
        this.capturedButtons.clear();
        this.nativeButtons.clear();
        this.pointerSources.clear();
        this.dropSources.clear();
        this.keyboardPressed = false;
        this.consumedReleases.clear();
        this.recipePress = null;
        this.preferenceChange = null;
        if (this.presentation instanceof final NativeCookingPresentation cooking) BedrockNativeCooking.retire(this.owner, this.menu, cooking);
        if (this.presentation instanceof final NativePlayerPresentation player) BedrockNativePlayerInventory.retire(player);
    }

    /**
     * Releases the search text focus and closes the renderer and image cache.
     */
    void discard() {
        this.releaseSearch();
        if (this.renderer != null) this.renderer.close();
        this.images.close();
    }

    /**
     * Marks the exit finished first so no later close runs again; discard and the vanilla removal
     * still run even if retirement fails.
     */
    @Override
    public void removed() {
        this.exitFinished = true;
        try {
            this.deactivate();
            this.retireCooking();
        } catch (final RuntimeException error) {
            ViaFabricPlusBedrock.impl().logger().warn("Unable to retire native inventory activation", error);
        } finally {
            try {
                this.discard();
            } finally {
                super.removed();
            }
        }
    }
}
