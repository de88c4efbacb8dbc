/*
 * Holds one connection's state for a natively drawn player inventory or crafting-table recipe
 * screen. begin builds a PlayerRecipeModel from the creative catalog, the user's inventory options
 * and the retained search query. Each tick compares an Inputs fingerprint to decide whether the
 * presentation must be rebuilt, then publish sends a snapshot on the native inventory channel only
 * when its content differs from the last message. Actions coming back from the client are checked
 * against that last publication and the last request id before they become Bedrock item stack
 * requests, local predicted changes and Java container resyncs. clear drops all screen state
 * except the search query.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.GsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeBundleActionSession;
import net.draberia.viabedrock.api.model.container.NativeBundleInputSession;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.NativeRecipeCrafting;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;
import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.CreativeInventoryModel;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.model.NativeCraftingContext;
import net.draberia.viabedrock.protocol.model.PlayerRecipeContext;
import net.draberia.viabedrock.protocol.model.PlayerRecipeModel;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class NativePlayerRecipeState extends StoredObject {

    /**
     * Identifier of the player-screen opening being shown. It is zero after clear, and it stays
     * zero for a crafting-table context because containerOpened never sets it.
     */
    private long opening;
    private PlayerRecipeContext context;
    private PlayerRecipeModel model;
    /**
     * Raw search query bytes, copied out of the model by clear so that a reopened screen starts
     * with the same search.
     */
    private byte[] query = new byte[0];
    private CreativeCatalog catalog;
    private InventoryOptions preferences;
    /**
     * Fingerprint from the last tick. Setting it to null forces the next tick to treat every input
     * as changed.
     */
    private Inputs inputs;
    /**
     * Last message actually sent. Its revision is the base for the next revision number, and its
     * generation and content are compared to skip resends.
     */
    private NativePlayerInventoryMessage publication;
    /**
     * Bundle input session captured from the last sent message. When it reports that it is no
     * longer current, publish sends again even if nothing else changed.
     */
    private NativeBundleInputSession bundleInputs;
    private JsonUiProgram publishedProgram;
    /**
     * Set when building or sending a publication throws. It stops publish from retrying on every
     * tick until the inputs change or clear runs.
     */
    private boolean publicationFailed;
    private boolean presentationDirty = true;
    /**
     * Whether a register packet was last sent for the native channels. refreshCapability compares
     * it with actionsEnabled so a packet goes out only when availability flips.
     */
    private boolean actionsAdvertised;
    /**
     * Request id of the last accepted action. It is passed to belongsTo so actions can be matched
     * against it.
     */
    private long lastRequest;
    /**
     * Recipe preview chosen by the last survival primary click. It is dropped when the catalog,
     * the recipe revision or a game type changes.
     */
    private CraftingDataTracker.RecipePreview craftingPreview;

    public NativePlayerRecipeState(final UserConnection user) {
        super(user);
    }

    public void openPlayer(final long opening) {
        // Reopening the same opening while a live model exists would only rebuild identical state,
        // so it is skipped.
        if (this.opening == opening && this.model() != null) return;
        this.begin(PlayerRecipeContext.forPlayerOpening(
                this.user(), this.user().get(PlayerInventoryScreenTracker.class), opening));
        // Assigned after begin, because begin calls clear, which zeroes the opening.
        this.opening = opening;
    }

    public void containerOpened(final Container container) {
        // With the screen tracker disabled nothing is kept. A crafting table starts a workbench
        // context, the player's own inventory container leaves the current state untouched, and
        // any other container clears it.
        if (!this.user().get(PlayerInventoryScreenTracker.class).enabled()) this.clear();
        else if (container instanceof CraftingTableContainer) this.begin(PlayerRecipeContext.forContainer(this.user(), container));
        else if (!(container instanceof InventoryContainer)) this.clear();
    }

    /**
     * Clears first so no field from an earlier context survives. If requireCurrent throws, the
     * state stays cleared. The model is built with the retained query, so the search text carries
     * over.
     */
    private void begin(final PlayerRecipeContext value) {
        this.clear();
        value.requireCurrent();
        this.context = value;
        this.preferences = this.user().get(InventoryOptionsStorage.class).inventoryOptions();
        final var items = this.user().get(ItemRewriter.class);
        this.catalog = items.creativeCatalog();
        this.model = items.playerRecipeModel(value, this.preferences.filtering(), true, this.query);
    }

    public void closePlayer(final long opening) {
        // A close for an older opening is ignored, so a late close cannot wipe a newer screen.
        if (this.opening == opening) this.clear();
    }

    public PlayerRecipeModel model() {
        // Clears lazily once the context stops being current. Every caller that reads through
        // model(), including tick and publication, therefore sees null after the context goes
        // stale.
        if (this.context != null && !this.context.isCurrent()) this.clear();
        return this.model;
    }

    public InventoryOptions preferences() {
        return this.preferences;
    }

    public void tick() {
        // Runs before the model check so channel registration follows availability even when no
        // screen is open.
        this.refreshCapability();
        if (this.model() == null) return;
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        final InventoryOptions values = this.user().get(InventoryOptionsStorage.class).inventoryOptions();
        // The catalog is compared by identity. A new catalog instance replaces the model's
        // entries, and nulling inputs forces a full invalidation further down.
        if (items.creativeCatalog() != this.catalog) {
            this.catalog = items.creativeCatalog();
            this.model.replaceCatalog(items);
            this.inputs = null;
            this.craftingPreview = null;
        }
        if (values.filtering() != this.preferences.filtering()) {
            this.model.reinstallPolicies(values.filtering());
        }
        // Stored after the filtering comparison above, so that comparison always sees the previous
        // options.
        this.preferences = values;
        final var rules = this.user().get(GameRulesStorage.class);
        final var player = this.user().get(EntityTracker.class).getClientPlayer();
        final var session = this.user().get(GameSessionStorage.class);
        // Record equality across all components is the change detector. Any difference in sources,
        // recipe tags, recipe revision, instabuild, the two game rules, options or game types
        // triggers a rebuild.
        final Inputs current = new Inputs(
                this.context.sources(true), this.context.recipeTags(this.user().get(CraftingDataTracker.class)),
                this.user().get(CraftingDataTracker.class).catalogRevision(),
                this.user().get(EntityTracker.class).getClientPlayer().abilities().getBooleanValue(AbilitiesIndex.Instabuild),
                rules != null && Boolean.TRUE.equals(rules.getGameRule("recipesUnlock")),
                rules != null && Boolean.TRUE.equals(rules.getGameRule("doLimitedCrafting")),
                values, player.gameType(), session == null ? null : session.getLevelGameType()
        );
        // On a change every collection is invalidated and the presentation is marked dirty.
        // publicationFailed is also reset, so a publish that failed earlier is retried once inputs
        // differ.
        if (!Objects.equals(this.inputs, current)) {
            // A changed recipe set or game mode makes the retained crafting preview stale.
            if (this.inputs != null &&
                (this.inputs.recipes != current.recipes || this.inputs.gameType != current.gameType || this.inputs.levelGameType != current.levelGameType)) {
                this.craftingPreview = null;
            }
            this.model.collections().invalidateAll();
            this.inputs = current;
            this.presentationDirty = true;
            this.publicationFailed = false;
        }
        // The model's own tick reports changes for the current left tab, such as refreshed rows,
        // which also require a republish.
        final boolean changed = this.model.tick(values.leftTab());
        if (changed) this.presentationDirty = true;
        this.publish();
    }

    /**
     * All conditions must hold: the client registered both native channels, the input channel has
     * a non-zero UI context, a game session exists with server-authoritative inventory, and the
     * client is in the PLAY state.
     */
    public boolean actionsEnabled() {
        final var channels = this.user().get(ChannelStorage.class);
        return channels != null
                && channels.hasChannel("viabedrock:native_player_inventory_inputs_v1")
                && channels.hasChannel("viabedrock:native_player_result")
                && ResourcePackStorage.nativeUiContext(this.user(), "viabedrock:native_player_inventory_inputs_v1") != 0
                && this.user().get(GameSessionStorage.class) != null
                && this.user().get(GameSessionStorage.class).isInventoryServerAuthoritative()
                && this.user().getProtocolInfo().getClientState() == State.PLAY;
    }

    private void publish() {
        // Nothing is published while actions are unavailable, after a failure, or before the
        // model's collections are ready.
        if (!this.actionsEnabled() || this.publicationFailed || !this.model.collections().ready()) return;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        // A workbench always uses the current container generation. The player screen uses it only
        // once the tracker has acknowledged a container for this opening, and uses 0 before that.
        // Generation 0 makes canRequest reject every action and leaves out the crafting preview.
        final long generation = this.context.workbench()
                ? inventory.currentContainerGeneration()
                : this.user()
                        .get(PlayerInventoryScreenTracker.class)
                        .acknowledgedContainer(this.opening) == null
                        ? 0L
                        : inventory.currentContainerGeneration();
        final var resources = this.user().get(ResourcePackStorage.class);
        final JsonUiProgram program = resources.getJsonUiProgram();
        final boolean bundleChanged = this.bundleInputs != null && !this.bundleInputs.current();
        // Skips the whole rebuild when nothing is dirty, the bundle session is still current, the
        // UI program instance and the generation match the last publication.
        if (!this.presentationDirty && !bundleChanged && program == this.publishedProgram && this.publication != null
            && this.publication.generation() == generation) return;
        try {
            final var snapshot = this.snapshot(generation);
            // The workbench reports the Java container id read as unsigned, so an id byte of -1
            // becomes 255. The player screen always uses menu 0.
            final int menuId = this.context.workbench()
                    ? Byte.toUnsignedInt(inventory.getCurrentContainer().javaContainerId())
                    : 0;
            final int uiContext = resources.getUiContextGeneration();
            // Throwing here goes to the catch below, which marks the publication failed, rather
            // than sending a message the authored UI has no host for.
            if (uiContext == 0 || !new PlayerInventoryUi(program).presents(this.context.workbench())) {
                throw new IllegalArgumentException("Missing authored player inventory host");
            }
            // Revisions start at 1 and then rise by one per sent message. incrementExact throws on
            // overflow, and that is also caught as a failure.
            final var message = new NativePlayerInventoryMessage(
                    uiContext, menuId, this.opening, generation,
                    this.publication == null ? 1L : Math.incrementExact(this.publication.revision()),
                    GsonUtil.getGson().toJson(snapshot.state),
                    snapshot.items,
                    snapshot.craftingPreview
            );
            // Checked again after the snapshot is built, in case building it left the context
            // stale.
            this.context.requireCurrent();
            // Only a real difference is sent. When nothing differs, publication is not replaced,
            // so no revision number is used up, but the state below is still marked clean.
            if (this.publication == null
                    || !message.snapshot().equals(this.publication.snapshot())
                    || !message.items().equals(this.publication.items())
                    || !message.craftingPreview().equals(this.publication.craftingPreview())
                    || generation != this.publication.generation()
                    || program != this.publishedProgram
                    || uiContext != this.publication.context()
                    || bundleChanged) {
                final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
                packet.write(Types.STRING, "viabedrock:native_player_inventory_inputs_v1");
                packet.write(NativePlayerInventoryMessage.TYPE, message);
                packet.send(BedrockProtocol.class);
                this.publication = message;
                // The bundle session is re-captured from each sent message so bundle actions work
                // against what the client was last shown.
                this.bundleInputs = NativeBundleInputSession.capture(this.user(), message);
            }
            this.publishedProgram = program;
            this.presentationDirty = false;
        } catch (final RuntimeException unsupported) {
            this.publicationFailed = true;
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Unable to publish authored player inventory", unsupported);
        }
    }

    public NativePlayerInventoryMessage publication() {
        // Going through model() also clears stale state, so an outdated message is never handed
        // out once its context is gone.
        return this.model() == null ? null : this.publication;
    }

    private void refreshCapability() {
        final boolean available = this.actionsEnabled();
        if (available == this.actionsAdvertised) return;
        // Outside PLAY nothing is sent and the flag is recorded as false. A later tick in PLAY
        // with actions available then sends register.
        if (this.user().getProtocolInfo().getClientState() != State.PLAY) {
            this.actionsAdvertised = false;
            return;
        }
        final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, available ? "minecraft:register" : "minecraft:unregister");
        packet.write(Types.REMAINING_BYTES, "".getBytes(StandardCharsets.UTF_8));
        packet.send(BedrockProtocol.class);
        this.actionsAdvertised = available;
    }

    public NativeBundleActionSession.Outcome handleBundleAction(final NativeBundleAction action) {
        // Ticking first brings the publication up to date before the action is checked against it.
        this.tick();
        final NativePlayerInventoryMessage message = this.publication();
        if (!this.actionsEnabled() || !action.belongsTo(message, this.lastRequest) || !this.canRequest(message)) return null;
        // The request id is recorded before execution, so an action that later fails still uses up
        // its id.
        this.lastRequest = action.request();
        final NativeBundleActionSession.Outcome result = this.bundleInputs == null ? null : this.bundleInputs.execute(action);
        if (result == null) return null;
        this.presentationDirty = true;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        // Both the open container and, when different, the player inventory are resent, since a
        // bundle action can touch either.
        PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getCurrentContainer());
        if (inventory.getCurrentContainer() != inventory.getInventoryContainer()) {
            PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getInventoryContainer());
        }
        return result;
    }

    public boolean handleAction(final NativePlayerInventoryAction action) {
        // Ticks first so the action is checked against the current publication.
        this.tick();
        final NativePlayerInventoryMessage message = this.publication();
        if (!this.actionsEnabled() || !action.belongsTo(message, this.lastRequest)) return false;
        this.lastRequest = action.request();
        // Preferences and search do not go through canRequest, because they change only the view
        // and the server-side options, not items.
        if (action.kind() == NativePlayerInventoryAction.Kind.PREFERENCES) {
            final var options = this.user().get(InventoryOptionsStorage.class);
            // Applied locally, forwarded to the Bedrock server as player inventory options, then
            // mirrored into the Java client settings.
            options.applyInventory(action.options(), this.context.workbench());
            final var packet = PacketWrapper.create(ServerboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, this.user());
            packet.write(BedrockTypes.INVENTORY_OPTIONS, action.options());
            packet.sendToServer(BedrockProtocol.class);
            options.sendJavaSettings(this.user());
            this.presentationDirty = true;
            return true;
        }
        if (action.kind() == NativePlayerInventoryAction.Kind.SEARCH) {
            this.model.updateQuery(action.query());
            this.presentationDirty = true;
            return true;
        }
        final PlayerInventoryUi.State state = message.state();
        if (action.kind() == NativePlayerInventoryAction.Kind.AUTO_DESTROY) {
            // Allowed only in creative, outside the workbench, with an effective layout of 3, and
            // when requests are allowed. The target is offset by 36 to get the inventory slot, so
            // target 36 destroys slot 0.
            return state.creative() && !state.workbench() && state.effectiveLayout() == 3
                    && this.canRequest(message)
                    && this.destroyCreativeHotbar(action.target() - 36);
        }
        // The target must index an existing cell whose id equals its position. Disabled cells
        // accept only PRIMARY, which can still show a recipe preview further down.
        if (action.target() >= state.cells().size()
            || state.cells().get(action.target()).id() != action.target()
            || state.cells().get(action.target()).disabled() && action.kind() != NativePlayerInventoryAction.Kind.PRIMARY) return false;
        final CreativeInventoryModel.View view = Arrays.stream(CreativeInventoryModel.View.values())
                .filter(value -> value.leftTab() == state.leftTab()).findFirst().orElse(null);
        if (view == null) return false;
        final var collection = this.model.collections().collection(view);
        // snapshot adds one cell per row in order, so the cell index is also the row index in the
        // active collection.
        if (action.target() >= collection.snapshot().rows().size()) return false;
        final var row = collection.snapshot().rows().get(action.target());
        if (row instanceof RecipeCollection.Header<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> header) {
            // Headers toggle only on an enabled PRIMARY click. The result reports whether the
            // toggle changed anything.
            if (state.cells().get(action.target()).disabled() || action.kind() != NativePlayerInventoryAction.Kind.PRIMARY) return false;
            final boolean changed = collection.toggleHeader(header.group()) != null;
            this.presentationDirty |= changed;
            return changed;
        }
        final CreativeCatalog.CollectionEntry entry = switch (row) {
            case RecipeCollection.Item<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> item -> item.entry();
            case RecipeCollection.Member<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> member -> member.entry();
            // Never reached, because header rows have already returned above. The case only makes
            // the switch exhaustive.
            case RecipeCollection.Header<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> __ -> null;
        };
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        if (!this.canRequest(message)) return false;
        final Container owner = inventory.getCurrentContainer();
        // The output is selected before any placement is tried, so the selection changes even when
        // the placement fails.
        this.model.selectOutput(entry.item());
        this.presentationDirty = true;
        if (state.creative()) {
            return action.kind() == NativePlayerInventoryAction.Kind.BULK
                    ? this.placeCreative(entry)
                    : this.pickCreative(entry, action.kind() == NativePlayerInventoryAction.Kind.SECONDARY);
        }
        if (action.kind() == NativePlayerInventoryAction.Kind.BULK) return this.placeSurvival(entry);
        // A survival SECONDARY click stops after the selection above and reports the action as
        // handled.
        if (action.kind() == NativePlayerInventoryAction.Kind.SECONDARY && !state.creative()) return true;
        if (action.kind() != NativePlayerInventoryAction.Kind.PRIMARY) return false;
        final CraftingDataTracker recipes = this.user().get(CraftingDataTracker.class);
        final var preview = recipes.playerRecipePreview(entry.item(), this.context);
        if (preview == null) return false;
        this.craftingPreview = preview;
        // A disabled cell still stores the preview for display but skips placement.
        if (state.cells().get(action.target()).disabled()) return true;
        final boolean placed = owner instanceof InventoryContainer player
                ? player.handleRecipePlacement(preview.recipe(), true)
                : owner instanceof CraftingTableContainer table && table.handleRecipePlacement(preview.recipe(), true);
        if (placed) {
            PacketFactory.sendJavaContainerSetContent(this.user(), owner);
            PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getInventoryContainer());
        }
        // Returns true even when placement fails, because the preview and selection were still
        // updated.
        return true;
    }

    private boolean canRequest(final NativePlayerInventoryMessage message) {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final var requests = this.user().get(InventoryRequestTracker.class);
        // Actions are allowed only when the publication has a non-zero generation equal to the
        // current container generation and the request tracker permits recipe placement with no
        // prediction in progress. On the player screen the acknowledged container for this opening
        // must also be the current one.
        return message.generation() != 0L
               && inventory.currentContainerGeneration() == message.generation()
               && requests.canStartRecipePlacement()
               && !requests.isPredictingClick()
               && (this.context.workbench() || this.user().get(PlayerInventoryScreenTracker.class).acknowledgedContainer(this.opening) == inventory.getCurrentContainer());
    }

    private boolean placeSurvival(final CreativeCatalog.CollectionEntry entry) {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Container owner = inventory.getCurrentContainer();
        final var recipes = this.user().get(CraftingDataTracker.class);
        final var items = this.user().get(ItemRewriter.class);
        // Candidates are tried in ascending recipe priority, and the first recipe that produces a
        // plan is used.
        for (final var data : NativeSort.sorted(recipes.outputCandidates(entry.item(), this.context.recipeTags(recipes)),
                Comparator.comparingInt(candidate -> candidate.recipe().getPriority()))) {
            final var rules = this.user().get(GameRulesStorage.class);
            // When the recipesUnlock rule is on, locked recipes are skipped, as are table-only
            // recipes outside a workbench and recipes with no results. Any recipe that is neither
            // shaped nor shapeless yields no results, so it is skipped too.
            if (rules != null && Boolean.TRUE.equals(rules.getGameRule("recipesUnlock")) && !recipes.isRecipeUnlocked(data)) continue;
            final var candidate = recipes.playerRecipeCandidate(data);
            if (candidate.requiresCraftingTable() && !this.context.workbench()) continue;
            final List<BedrockItem> results = switch (data.recipe()) {
                case ShapedRecipe shaped -> shaped.getResults();
                case ShapelessRecipe shapeless -> shapeless.getResults();
                default -> List.of();
            };
            if (results.isEmpty()) continue;
            final var plan = NativeRecipeCrafting.plan(
                    data.networkId(), candidate.recipe(), this.context.sources(false), owner, inventory, results, items,
                    (index, source) -> recipes.craftDescriptor(data, index, source)
            );
            if (plan == null) continue;
            final var requests = this.user().get(InventoryRequestTracker.class);
            final int id = requests.nextRequestId();
            final var request = new ItemStackRequestInfo(id, plan.actions(id), List.of(), TextProcessingEventOrigin.unknown);
            final InventoryContainer player = inventory.getInventoryContainer();
            // Copies of the HUD and the affected containers are stored before the prediction is
            // applied. When the owner is the player inventory, it is copied only once.
            requests.addRequest(new InventoryRequestStorage(request, 0, inventory.getHudContainer().copy(),
                    owner == player ? List.of(player.copy()) : List.of(owner.copy(), player.copy())));
            requests.setPredictingClick(true);
            // The predicting flag is set only while the plan mutates local containers, and finally
            // resets it even if apply throws.
            try {
                plan.apply();
                // Applying ingredients changes the grid, so the crafting output is recomputed for
                // whichever container owns it.
                if (owner instanceof CraftingTableContainer table) table.refreshOutput();
                else if (owner instanceof InventoryContainer playerOwner) playerOwner.refreshCraftingOutput();
            } finally {
                requests.setPredictingClick(false);
            }
            // The request goes to the Bedrock server before the Java client is resynced with the
            // predicted HUD, player inventory and owner contents.
            PacketFactory.sendBedrockInventoryRequest(this.user(), new ItemStackRequestInfo[]{request});
            PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getHudContainer());
            PacketFactory.sendJavaContainerSetContent(this.user(), player);
            PacketFactory.sendJavaContainerSetContent(this.user(), owner);
            return true;
        }
        return false;
    }

    private boolean destroyCreativeHotbar(final int slot) {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        final BedrockItem previous = inventory.getItem(slot);
        // An empty slot counts as done without sending anything. A stack with no network id cannot
        // be addressed in a request, so it fails.
        if (previous.isEmpty()) return true;
        if (previous.netId() == null) return false;
        if (!inventory.canDiscardItem(slot, previous.amount())) return false;
        final var requests = this.user().get(InventoryRequestTracker.class);
        final int id = requests.nextRequestId();
        // Destroys the whole stack in one action, and the inventory is copied before the slot is
        // emptied locally.
        final var action = new ItemStackRequestAction.DestroyAction(previous.amount(), inventory.requestSlotInfo(slot, previous.netId()));
        final var request = new ItemStackRequestInfo(id, List.of(action), List.of(), TextProcessingEventOrigin.unknown);
        requests.addRequest(new InventoryRequestStorage(request, 0, tracker.getHudContainer().copy(), List.of(inventory.copy())));
        requests.setPredictingClick(true);
        try {
            inventory.setItem(slot, BedrockItem.empty());
        } finally {
            requests.setPredictingClick(false);
        }
        PacketFactory.sendBedrockInventoryRequest(this.user(), new ItemStackRequestInfo[]{request});
        PacketFactory.sendJavaContainerSetContent(this.user(), inventory);
        return true;
    }

    /**
     * Uses HUD slot 0 as the cursor. A held stack is destroyed, one item when single is set or all
     * of it otherwise. An empty cursor is filled from the creative catalog.
     */
    private boolean pickCreative(final CreativeCatalog.CollectionEntry entry, final boolean single) {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final HudContainer hud = inventory.getHudContainer();
        if (entry.catalogEntry() == null) return false;
        final BedrockItem previous = hud.getItem(0);
        final var requests = this.user().get(InventoryRequestTracker.class);
        final int id;
        final BedrockItem cursor;
        final List<ItemStackRequestAction> actions;
        if (!previous.isEmpty()) {
            // For example, with 10 items held, a single pick destroys 1 and leaves a copy with 9
            // on the cursor. A full pick destroys 10 and empties it.
            final int count = single ? 1 : previous.amount();
            if (previous.netId() == null || !hud.canDiscardItem(0, count)) return false;
            id = requests.nextRequestId();
            cursor = previous.amount() == count ? BedrockItem.empty() : previous.copy();
            if (!cursor.isEmpty()) cursor.setAmount(previous.amount() - count);
            actions = List.of(new ItemStackRequestAction.DestroyAction(count, hud.requestSlotInfo(0, previous.netId())));
        } else {
            final BedrockItem result = entry.catalogEntry().bedrockItem().copy();
            // The stack is capped at 255 and at the item's maximum stack size. A 64-stack item
            // gives 64, or 1 when single is set, and a non-positive maximum fails.
            final int count = Math.min(single ? 1 : 255, this.user().get(ItemRewriter.class).maxStackSize(result));
            if (count <= 0) return false;
            cursor = result.copy();
            cursor.setAmount(count);
            if (!hud.canPlaceItem(0, cursor, count)) return false;
            id = requests.nextRequestId();
            // The creative craft produces the result into the created-output slot, and Take then
            // moves the count into HUD slot 0. Slot info for slot 0 uses network id 0 because it
            // is empty.
            actions = List.of(
                    new ItemStackRequestAction.CraftCreativeAction(entry.catalogEntry().netId(), 1),
                    new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(result.copy()), 1),
                    new ItemStackRequestAction.TakeAction(count, new ItemStackRequestSlotInfo(
                            new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, id
                    ), hud.requestSlotInfo(0, 0))
            );
        }
        final var request = new ItemStackRequestInfo(id, actions, List.of(), TextProcessingEventOrigin.unknown);
        // Only the HUD is copied, because only the cursor slot changes.
        requests.addRequest(new InventoryRequestStorage(request, 0, hud.copy(), List.of()));
        requests.setPredictingClick(true);
        try {
            hud.setItem(0, cursor);
        } finally {
            requests.setPredictingClick(false);
        }
        PacketFactory.sendBedrockInventoryRequest(this.user(), new ItemStackRequestInfo[]{request});
        PacketFactory.sendJavaContainerSetContent(this.user(), hud);
        return true;
    }

    private boolean placeCreative(final CreativeCatalog.CollectionEntry entry) {
        if (entry.catalogEntry() == null) return false;
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        final var items = this.user().get(ItemRewriter.class);
        final BedrockItem result = entry.catalogEntry().bedrockItem().copy();
        // One full stack, capped at 255 and the maximum stack size, is spread over the inventory.
        final int maximum = Math.min(255, items.maxStackSize(result));
        if (maximum <= 0) return false;
        final BedrockItem stack = result.copy();
        stack.setAmount(maximum);
        final var placements = new ArrayList<CreativePlacement>();
        int remaining = maximum;
        // The first pass tops up existing mergeable stacks that have network ids, and the second
        // fills empty slots. For example, with a maximum of 64, a slot holding 60 takes 4 and the
        // first empty slot takes the remaining 60.
        for (final boolean merge : new boolean[]{true, false}) {
            for (int slot = 0; slot < inventory.size() && remaining > 0; slot++) {
                final BedrockItem previous = inventory.getItem(slot);
                if ((merge ? previous.isEmpty() || previous.netId() == null || !items.canMerge(stack, previous) : !previous.isEmpty())) continue;
                final int count = Math.min(remaining, maximum - previous.amount());
                if (count <= 0 || !inventory.canPlaceItem(slot, stack, count)) continue;
                final BedrockItem next = previous.isEmpty() ? result.copy() : previous.copy();
                next.setAmount(previous.amount() + count);
                placements.add(new CreativePlacement(slot, count, previous.isEmpty() ? 0 : previous.netId(), next));
                remaining -= count;
            }
        }
        // When nothing fits, the action is treated as handled without sending a request.
        if (placements.isEmpty()) return true;
        final var requests = this.user().get(InventoryRequestTracker.class);
        final int id = requests.nextRequestId();
        final var output = new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, id);
        final var actions = new ArrayList<ItemStackRequestAction>();
        actions.add(new ItemStackRequestAction.CraftCreativeAction(entry.catalogEntry().netId(), 1));
        actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(result.copy()), 1));
        // Each placement becomes a Place action from the created-output slot. The destination is
        // addressed by its previous network id, which is 0 for empty slots.
        for (final CreativePlacement placement : placements) {
            actions.add(new ItemStackRequestAction.PlaceAction(
                    placement.count(), output, inventory.requestSlotInfo(placement.slot(), placement.networkId())
            ));
        }
        final var request = new ItemStackRequestInfo(id, actions, List.of(), TextProcessingEventOrigin.unknown);
        requests.addRequest(new InventoryRequestStorage(request, 0, tracker.getHudContainer().copy(), List.of(inventory.copy())));
        requests.setPredictingClick(true);
        try {
            // All placements are predicted together under the flag, matching the single request
            // sent afterwards.
            for (final CreativePlacement placement : placements) inventory.setItem(placement.slot(), placement.next());
        } finally {
            requests.setPredictingClick(false);
        }
        PacketFactory.sendBedrockInventoryRequest(this.user(), new ItemStackRequestInfo[]{request});
        PacketFactory.sendJavaContainerSetContent(this.user(), inventory);
        return true;
    }

    private Presentation snapshot(final long generation) {
        final var items = this.user().get(ItemRewriter.class);
        final var recipes = this.user().get(CraftingDataTracker.class);
        final var resources = this.user().get(ResourcePackStorage.class);
        final CreativeCatalog catalog = items.creativeCatalog();
        // Creative mode is read from the game types in the last fingerprint, which tick has just
        // refreshed.
        final boolean creative = GameTypeRewriter.isCreativeMode(this.inputs.gameType, this.inputs.levelGameType);
        // In survival without filtering, each tab counts outputs that have a registry definition
        // and, unless instabuild is on, at least one candidate recipe and an unlocked output.
        // Otherwise the collection's own eligible count is used.
        final boolean allSurvivalRecipes = !creative && !this.preferences.filtering();
        final boolean instabuild = this.user().get(EntityTracker.class).getClientPlayer()
                .abilities().getBooleanValue(AbilitiesIndex.Instabuild);
        final List<String> tabContexts = this.context.recipeTags(recipes);
        final List<Integer> counts = new ArrayList<>();
        // Counts are always listed in this fixed order of four views, each refreshed before it is
        // counted.
        for (final var value : List.of(
                CreativeInventoryModel.View.CONSTRUCTION, CreativeInventoryModel.View.EQUIPMENT,
                CreativeInventoryModel.View.ITEMS, CreativeInventoryModel.View.NATURE)) {
            this.model.refresh(value, false);
            if (allSurvivalRecipes) {
                counts.add(Math.toIntExact(this.model.collections().entries(value).stream()
                        .map(CreativeCatalog.CollectionEntry::item)
                        .filter(candidateOutput -> !candidateOutput.isEmpty() && items.getItemRegistry().definition(candidateOutput) != null)
                        .filter(candidateOutput -> instabuild || (
                                !recipes.outputCandidates(candidateOutput, tabContexts).isEmpty()
                                        && recipes.isOutputUnlocked(candidateOutput, tabContexts)))
                        .count()));
            } else {
                counts.add(this.model.collections().collection(value).snapshot().eligibleCount());
            }
        }
        final int tab = this.preferences.leftTab();
        final CreativeInventoryModel.View active = Arrays.stream(CreativeInventoryModel.View.values())
                .filter(value -> value.leftTab() == tab).findFirst().orElse(null);
        final List<PlayerInventoryUi.Cell> cells = new ArrayList<>();
        final Map<Integer, Item> previews = new HashMap<>();
        if (active != null) {
            this.model.refresh(active, false);
            final var collection = this.model.collections().collection(active);
            // Each row yields one cell whose id is its position. A header row has no entry and
            // shows its group icon, while an item row has no group.
            for (final var row : collection.snapshot().rows()) {
                final CreativeCatalog.CollectionEntry entry = switch (row) {
                    case RecipeCollection.Item<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> item -> item.entry();
                    case RecipeCollection.Member<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> member -> member.entry();
                    case RecipeCollection.Header<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> __ -> null;
                };
                final CreativeCatalog.Group group = switch (row) {
                    case RecipeCollection.Header<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> header -> header.group();
                    case RecipeCollection.Member<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> member -> member.group();
                    case RecipeCollection.Item<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> __ -> null;
                };
                final BedrockItem output = entry == null ? group.bedrockIcon() : entry.item();
                final int state = this.model.availability(active, output);
                final int id = cells.size();
                // The modifier is 0 for non-header rows, 1 for a collapsed header and 2 for an
                // expanded one.
                final int modifier = row instanceof RecipeCollection.Header<?, ?> header ? header.expanded() ? 2 : 1 : 0;
                final int source = entry == null || entry.catalogEntry() == null ? 0 : entry.catalogEntry().netId();
                // Cells are disabled only outside creative. Every row is evaluated as this cell's
                // availability state, and a member stands for a header when its amount and stack
                // query match the header icon.
                final boolean disabled = !creative && collection.disabled(id, new RecipeCollection.Eligibility<>() {
                    @Override
                    public int evaluate(final RecipeCollection.Row<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> __) {
                        return state;
                    }

                    @Override
                    public boolean represents(final CreativeCatalog.CollectionEntry member, final CreativeCatalog.Group header) {
                        return member.item().amount() == header.bedrockIcon().amount() && items.matchesStackQuery(member.item(), header.bedrockIcon());
                    }
                });
                // Outside a workbench, an output needs a table if any candidate is shaped with a
                // width or height of at least 3, or is not shaped and has at least 5 ingredients.
                // A 2x2 shaped recipe does not need one, while a 5-ingredient shapeless recipe
                // does.
                final boolean needsTable = !this.context.workbench() && recipes.outputCandidates(output, this.context.recipeTags(recipes)).stream()
                        .anyMatch(data -> data.recipe() instanceof ShapedRecipe shaped
                                ? shaped.getWidth() >= 3 || shaped.getHeight() >= 3
                                : recipes.recipeIngredients(data).size() >= 5);
                final Item preview = items.javaItem(output.copy());
                // Throws rather than showing an empty icon. publish catches it and stops
                // publishing.
                if (preview.isEmpty()) throw new IllegalArgumentException("Unrepresentable player recipe preview");
                previews.put(id, preview);
                // A disabled cell takes the red texture first. Otherwise availability state 1
                // picks the light texture, and any other state the plain background.
                final String texture = disabled
                        ? "textures/ui/recipe_book_red_button"
                        : state == 1
                                ? "textures/ui/recipe_book_light_button"
                                : "textures/ui/recipe_book_item_bg";
                cells.add(new PlayerInventoryUi.Cell(id, source, group == null ? -1 : catalog.groups().indexOf(group),
                        modifier, state, this.model.outputCount(output), disabled, needsTable,
                        group == null ? "" : resources.getTexts().translate(group.name()),
                        Map.of(
                                "#recipe_hover_text", new JsonPrimitive(items.itemPrimaryName(output)),
                                "#container_item_background_texture", new JsonPrimitive(texture)
                        )));
            }
        }
        final boolean filtering = this.preferences.filtering();
        // Tabs 1 to 4 and 6 have fixed keys. Tab 5 depends on both creative mode and filtering,
        // and any other tab has no label.
        final String key = switch (tab) {
            case 1 -> "craftingScreen.tab.construction";
            case 2 -> "craftingScreen.tab.equipment";
            case 3 -> "craftingScreen.tab.items";
            case 4 -> "craftingScreen.tab.nature";
            case 5 -> "craftingScreen.tab." + (creative
                    ? filtering ? "craftableItems" : "allItems"
                    : filtering ? "craftableRecipes" : "allRecipes");
            case 6 -> "craftingScreen.tab.survival";
            default -> "";
        };
        String label = "container.crafting";
        final Container craftingAnchor = this.context.craftingAnchor();
        // The title defaults to the crafting container key, and is replaced only when the anchor
        // block has a crafting_table component with a non-empty table name.
        if (craftingAnchor.position() != null) {
            final int blockState = this.user().get(ChunkTracker.class).getBlockState(craftingAnchor.position());
            final CompoundTag components = this.user().get(BlockStateRewriter.class).blockComponents(blockState);
            final Tag tag = components == null ? null : components.get("minecraft:crafting_table");
            if (tag instanceof CompoundTag crafting) {
                final String name = NativeCraftingContext.read(crafting).tableName();
                if (!name.isEmpty()) label = name;
            }
        }
        final var state = new PlayerInventoryUi.State(
                this.context.workbench(), creative, this.preferences.inventoryLayout(), this.preferences.craftingLayout(),
                tab, this.preferences.rightTab(), filtering,
                NbtUtf8.decode(this.model.query()), key.isEmpty() ? "" : resources.getTexts().translate(key),
                resources.getTexts().translate(label), counts, cells, "", -1
        );
        final Map<Integer, Item> crafting = new HashMap<>();
        // The crafting preview is sent only in survival once a generation exists. Items with no
        // Java form are skipped, and if no entry is left at key 0 the whole preview is dropped.
        if (!creative && generation != 0L && this.craftingPreview != null) {
            this.craftingPreview.slots().forEach((slot, value) -> {
                final Item item = items.javaItem(value);
                if (item.isEmpty()) return;
                crafting.put(slot, item);
            });
            if (!crafting.containsKey(0)) crafting.clear();
        }
        return new Presentation(state, previews, crafting);
    }

    private void clear() {
        // The query is saved before the model is dropped, so it survives into the next begin.
        if (this.model != null) this.query = this.model.query();
        this.opening = 0L;
        this.lastRequest = 0L;
        this.craftingPreview = null;
        this.context = null;
        this.model = null;
        this.catalog = null;
        this.preferences = null;
        this.inputs = null;
        this.publication = null;
        this.bundleInputs = null;
        this.publishedProgram = null;
        // actionsAdvertised is left alone here because it tracks channel registration, not the
        // open screen.
        this.presentationDirty = true;
        this.publicationFailed = false;
    }

    /**
     * recipes holds the crafting catalog revision. tick compares it by value together with the
     * game types to decide whether the crafting preview survives.
     */
    private record Inputs(
            List<NativeRecipeCounter.Source> sources, List<String> tags,
            long recipes, boolean instabuild, boolean unlocks, boolean limitedCrafting,
            InventoryOptions preferences, GameType gameType,
            GameType levelGameType
    ) {
    }

    private record Presentation(PlayerInventoryUi.State state, Map<Integer, Item> items, Map<Integer, Item> craftingPreview) {
    }

    /**
     * networkId is the destination slot's previous network id, or 0 for an empty slot, and next is
     * the predicted stack after placement.
     */
    private record CreativePlacement(int slot, int count, int networkId, BedrockItem next) {
    }
}
