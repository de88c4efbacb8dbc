/*
 * Holds one connection's layered resource pack stack and the definition tables built from it. The
 * constructor checks built-in image packs against a fixed list of allowed paths, orders the server
 * packs, and adds vanilla packs that match the base game version. It then records the result in
 * two orders: bottom-to-top and top-to-bottom. Definition objects are created last and receive
 * this storage. UI programs are built lazily on first request. Custom block data and UI context
 * state are set later through setters, and readers see whichever snapshot was set most recently.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.ResourcePackStack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.BiomeDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.BlockCullingDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.BlockDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.FogDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ItemDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ModelDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ParticleDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.RenderControllerDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.ScoreboardUiDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.SoundDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextFormattingDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.TextureDefinitions;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;

public class ResourcePackStorage implements StorableObject {

    /**
     * Access order is on, so adding a pack that is already present moves it to the end (the top).
     * A pack that appears in several layers therefore stays at its highest position.
     */
    private final Set<ResourcePack> packStackBottomToTop = Collections.newSetFromMap(new LinkedHashMap<>(128, 0.75F, true));
    /**
     * Insertion order is kept, so a repeated add leaves the pack at its first (topmost) slot. This
     * agrees with the bottom-to-top set about where a duplicate sits.
     */
    private final Set<ResourcePack> packStackTopToBottom = Collections.newSetFromMap(new LinkedHashMap<>(128, 0.75F, false));
    /**
     * Only packs that came from the server, or were flagged as server layers in nativeActors, are
     * counted here. Built-in and vanilla packs are not.
     */
    private final Set<ResourcePack> serverPacks = new HashSet<>();
    /**
     * Gates getUiContextGeneration. Until set, that method reports 0 whatever has been confirmed.
     */
    private boolean loadedOnJavaClient;
    /**
     * The token that the next confirmUiContext call must match. Null means no confirmation can
     * succeed.
     */
    private volatile String uiContextToken;
    private volatile int uiContextGeneration;
    /**
     * Each set replaces the whole map with an immutable copy, so readers of this volatile field
     * never see a half-built map.
     */
    private volatile Map<Integer, CustomBlockVisual> customBlockVisuals = Map.of();
    private volatile Map<String, Integer> customBlockStateMappings = Map.of();
    private UUID customBlockPackId;
    /**
     * A free-form per-connection scratch map that converters can share across threads. Being a
     * ConcurrentHashMap, it rejects null keys and values.
     */
    private final Map<String, Object> converterData = new ConcurrentHashMap<>();
    private final TextDefinitions texts;
    private final TextFormattingDefinitions textFormatting;
    private final ScoreboardUiDefinitions scoreboardUi;
    /**
     * Built on first use by the synchronized getters below, then kept for the life of the storage.
     */
    private JsonUiProgram jsonUiProgram;
    private ServerFormUi serverFormUi;
    private ContainerUi containerUi;
    private CookingUi cookingUi;
    private final BlockDefinitions blocks;
    private final BlockCullingDefinitions blockCulling;
    /**
     * Stays an empty snapshot until setVoxelShapes replaces it.
     */
    private VoxelShapeRegistry.Snapshot voxelShapes = new VoxelShapeRegistry.Snapshot(List.of(), Map.of(), 0);
    private final ItemDefinitions items;
    private final AttachableDefinitions attachables;
    private final TextureDefinitions textures;
    private final SoundDefinitions sounds;
    private final ParticleDefinitions particles;
    private final EntityDefinitions entities;
    private final ModelDefinitions models;
    private final FogDefinitions fogs;
    private final BiomeDefinitions biomes;
    private final RenderControllerDefinitions renderControllers;
    private final BaseGameVersion baseGameVersion;

    public ResourcePackStorage(final List<ResourcePack> resourcePacksTopToBottom) {
        this(resourcePacksTopToBottom, List.of());
    }

    public ResourcePackStorage(final List<ResourcePack> resourcePacksTopToBottom, final List<ResourcePack> builtinImagesBottomToTop) {
        this(resourcePacksTopToBottom, builtinImagesBottomToTop, BaseGameVersion.CURRENT);
    }

    public ResourcePackStorage(final List<ResourcePack> resourcePacksTopToBottom, final List<ResourcePack> builtinImagesBottomToTop, final BaseGameVersion baseGameVersion) {
        this(resourcePacksTopToBottom, builtinImagesBottomToTop, baseGameVersion, null);
    }

    /**
     * A null sourceServers marks the public path: packs are reordered by ResourcePackStack, all of
     * them count as server packs, and vanilla packs are added. A non-null value keeps the given
     * order, counts only that set as server packs, and adds no vanilla packs.
     */
    private ResourcePackStorage(final List<ResourcePack> resourcePacksTopToBottom, final List<ResourcePack> builtinImagesBottomToTop, final BaseGameVersion baseGameVersion, final Set<ResourcePack> sourceServers) {
        this.baseGameVersion = Objects.requireNonNull(baseGameVersion);
        // Built-ins that the base game version does not include are dropped before validation, so
        // their contents are never checked.
        final List<ResourcePack> selectedBuiltins = builtinImagesBottomToTop.stream().filter(baseGameVersion::includes).toList();
        for (final ResourcePack builtinImages : selectedBuiltins) {
            // Every file in a selected built-in must match one of the allowed patterns. The first
            // file that does not aborts construction with an exception, before that pack is added.
            for (final String path : builtinImages.content().getFilesDeep("", "")) {
                // Because && binds tighter than ||, each line is its own alternative. A JSON file
                // under textures/ is accepted only if it is one of the two atlas files, or if it
                // sits under textures/ui/ with a PNG of the same stem. For example,
                // textures/ui/x.json needs textures/ui/x.png, since dropping the last five
                // characters removes ".json".
                if (path.equals("manifest.json")
                    || path.equals("textures/item_texture.json")
                    || path.equals("textures/terrain_texture.json")
                    || path.startsWith("textures/")
                    && (path.endsWith(".png")
                        || path.endsWith(".jpg")
                        || path.endsWith(".tga")
                        || (path.startsWith("textures/ui/")
                            && path.endsWith(".json")
                            && builtinImages.content().contains(path.substring(0, path.length() - 5) + ".png")))
                    || path.startsWith("ui/") && path.endsWith(".json")
                    || path.startsWith("font/") && (path.endsWith(".png") || path.endsWith(".json") || path.endsWith(".ttf"))
                    || path.startsWith("materials/") && path.endsWith(".material")
                    || path.endsWith(".json") && List.of("attachables/", "models/", "animations/", "animation_controllers/", "render_controllers/").stream().anyMatch(path::startsWith)) continue;
                throw new IllegalArgumentException("Built-in resource pack contains an unsupported resource: " + path);
            }
            this.packStackBottomToTop.add(builtinImages);
        }
        // The ordered list is top first. Both stacks below are derived from it.
        final List<ResourcePack> orderedPacks = sourceServers == null ? ResourcePackStack.orderTopToBottom(resourcePacksTopToBottom) : resourcePacksTopToBottom;
        this.serverPacks.addAll(sourceServers == null ? orderedPacks : sourceServers);
        // Vanilla packs come from the global mappings, may be absent (giving none), and are
        // filtered by the same base game version test as the built-ins.
        final List<ResourcePack> vanilla = sourceServers == null && BedrockProtocol.MAPPINGS.getBedrockVanillaResourcePacks() != null ? BedrockProtocol.MAPPINGS.getBedrockVanillaResourcePacks().stream().filter(baseGameVersion::includes).toList() : List.of();

        // Bottom-to-top is built-ins in their given order, then vanilla, then the ordered packs
        // reversed. With ordered [A,B], vanilla [V1,V2] and built-ins [I1,I2], this gives
        // I1,I2,V1,V2,B,A.
        this.packStackBottomToTop.addAll(vanilla);
        for (int i = orderedPacks.size() - 1; i >= 0; i--) {
            this.packStackBottomToTop.add(orderedPacks.get(i));
        }

        // Top-to-bottom mirrors the other set exactly. The same example gives A,B,V2,V1,I2,I1.
        this.packStackTopToBottom.addAll(orderedPacks);
        this.packStackTopToBottom.addAll(vanilla.reversed());
        for (int i = selectedBuiltins.size() - 1; i >= 0; i--) {
            this.packStackTopToBottom.add(selectedBuiltins.get(i));
        }

        // Definitions are created only after both stacks are filled. Any stack reading they do
        // while being constructed therefore sees the complete ordering.
        this.texts = new TextDefinitions(this);
        this.textFormatting = new TextFormattingDefinitions(this);
        this.scoreboardUi = new ScoreboardUiDefinitions(this);
        this.blocks = new BlockDefinitions(this);
        this.blockCulling = new BlockCullingDefinitions(this);
        this.items = new ItemDefinitions(this);
        this.attachables = new AttachableDefinitions(this);
        this.textures = new TextureDefinitions(this);
        this.sounds = new SoundDefinitions(this);
        this.particles = new ParticleDefinitions(this);
        this.entities = new EntityDefinitions(this);
        this.models = new ModelDefinitions(this);
        this.fogs = new FogDefinitions(this);
        this.biomes = new BiomeDefinitions(this);
        this.renderControllers = new RenderControllerDefinitions(this);
    }

    /**
     * Turns native actor layers into a storage. Layers are walked from last to first, so the last
     * layer ends up on top. For example, layers [L0, L1 flagged server] give top-to-bottom [L1,
     * L0], with only L1 counted as a server pack.
     */
    public static ResourcePackStorage nativeActors(final List<NativeActorLibrary.Layer> layers, final BaseGameVersion baseGameVersion) throws IOException {
        final List<ResourcePack> topToBottom = new ArrayList<>();
        final Set<ResourcePack> servers = new HashSet<>();
        try {
            for (int index = layers.size() - 1; index >= 0; index--) {
                final NativeActorLibrary.Layer layer = layers.get(index);
                final InMemoryContent content = new InMemoryContent();
                // Each resource's bytes are cloned as they are stored, so later changes to the
                // layer's data do not reach the pack.
                layer.resources().forEach((path, bytes) -> content.put(path, bytes.clone()));
                final ResourcePack pack = new ResourcePack(content);
                topToBottom.add(pack);
                if (layer.server()) servers.add(pack);
            }
            // Passing a non-null server set takes the path that adds no vanilla packs and keeps
            // this exact order. Built-ins are empty, so the path check never runs here.
            final ResourcePackStorage storage = new ResourcePackStorage(topToBottom, List.of(), baseGameVersion, servers);
            // Marked as loaded at once, so UI context generations from this storage are reported
            // without waiting for a client load.
            storage.setLoadedOnJavaClient();
            return storage;
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid native actor resource pack", invalid);
        }
    }

    public BaseGameVersion getBaseGameVersion() {
        return this.baseGameVersion;
    }

    public boolean isServerPack(final ResourcePack pack) {
        return this.serverPacks.contains(pack);
    }

    public Collection<ResourcePack> getPackStackBottomToTop() {
        return this.packStackBottomToTop;
    }

    public Collection<ResourcePack> getPackStackTopToBottom() {
        return this.packStackTopToBottom;
    }

    public boolean isLoadedOnJavaClient() {
        return this.loadedOnJavaClient;
    }

    public Map<Integer, CustomBlockVisual> getCustomBlockVisuals() {
        return this.customBlockVisuals;
    }

    public UUID getCustomBlockPackId() {
        return this.customBlockPackId;
    }

    public void setCustomBlockPackId(final UUID id) {
        this.customBlockPackId = id;
    }

    public void setCustomBlockVisuals(final Map<Integer, CustomBlockVisual> visuals) {
        this.customBlockVisuals = Map.copyOf(visuals);
    }

    public Map<String, Integer> getCustomBlockStateMappings() {
        return this.customBlockStateMappings;
    }

    public void setCustomBlockStateMappings(final Map<String, Integer> states) {
        this.customBlockStateMappings = Map.copyOf(states);
    }

    /**
     * A new token discards any earlier confirmed generation, so nothing counts until the new token
     * is confirmed.
     */
    public void setUiContextToken(final String token) {
        this.uiContextToken = token;
        this.uiContextGeneration = 0;
    }

    /**
     * On a match, the confirmation's generation is stored. Any mismatch, or an unset token, resets
     * it to 0. So confirming generation 5 with the current token gives 5 and true, and a later
     * confirmation with a different token drops it back to 0 and returns false.
     */
    public boolean confirmUiContext(final NativeUiContext.Confirmation confirmation) {
        final boolean matches = this.uiContextToken != null && this.uiContextToken.equals(confirmation.token());
        this.uiContextGeneration = matches ? confirmation.generation() : 0;
        return matches;
    }

    /**
     * Returns 0 unless both storages are attached to the connection and the channel has been
     * registered. Otherwise it defers to getUiContextGeneration, which applies its own loaded
     * check.
     */
    public static int nativeUiContext(final UserConnection user, final String channel) {
        final ResourcePackStorage resources = user.get(ResourcePackStorage.class);
        final ChannelStorage channels = user.get(ChannelStorage.class);
        return resources != null && channels != null && channels.hasChannel(channel) ? resources.getUiContextGeneration() : 0;
    }

    public int getUiContextGeneration() {
        return isLoadedOnJavaClient() ? this.uiContextGeneration : 0;
    }

    public void setLoadedOnJavaClient() {
        this.loadedOnJavaClient = true;
    }

    public Map<String, Object> getConverterData() {
        return this.converterData;
    }

    public TextFormattingDefinitions getTextFormatting() {
        return this.textFormatting;
    }

    /**
     * This getter and the three below share one monitor. Each of the others calls this one while
     * holding the lock, which is reentrant, so all three UIs are built on the same JsonUiProgram.
     */
    public synchronized JsonUiProgram getJsonUiProgram() {
        if (this.jsonUiProgram == null) this.jsonUiProgram = new JsonUiProgram(this);
        return this.jsonUiProgram;
    }

    public synchronized CookingUi getCookingUi() {
        if (this.cookingUi == null) this.cookingUi = new CookingUi(this.getJsonUiProgram());
        return this.cookingUi;
    }

    public synchronized ContainerUi getContainerUi() {
        if (this.containerUi == null) this.containerUi = new ContainerUi(this.getJsonUiProgram());
        return this.containerUi;
    }

    public synchronized ServerFormUi getServerFormUi() {
        if (this.serverFormUi == null) this.serverFormUi = new ServerFormUi(this.getJsonUiProgram());
        return this.serverFormUi;
    }

    public ScoreboardUiDefinitions getScoreboardUi() {
        return this.scoreboardUi;
    }

    public TextDefinitions getTexts() {
        return this.texts;
    }

    public BlockCullingDefinitions getBlockCulling() {
        return this.blockCulling;
    }

    public VoxelShapeRegistry.Snapshot getVoxelShapes() {
        return this.voxelShapes;
    }

    /**
     * Replaces the snapshot by reference. Callers should not modify a snapshot after handing it
     * over.
     */
    public void setVoxelShapes(final VoxelShapeRegistry.Snapshot shapes) {
        this.voxelShapes = shapes;
    }

    public BlockDefinitions getBlocks() {
        return this.blocks;
    }

    public ItemDefinitions getItems() {
        return this.items;
    }

    public AttachableDefinitions getAttachables() {
        return this.attachables;
    }

    public TextureDefinitions getTextures() {
        return this.textures;
    }

    public SoundDefinitions getSounds() {
        return this.sounds;
    }

    public ParticleDefinitions getParticles() {
        return this.particles;
    }

    public EntityDefinitions getEntities() {
        return this.entities;
    }

    public ModelDefinitions getModels() {
        return this.models;
    }

    public FogDefinitions getFogs() {
        return this.fogs;
    }

    public BiomeDefinitions getBiomes() {
        return this.biomes;
    }

    public RenderControllerDefinitions getRenderControllers() {
        return this.renderControllers;
    }

}
