/*
 * Translates a Bedrock server connection for a Java 26.3 client. The constructor installs the
 * default emote, skin and built-in pack providers. registerPackets hands most packets to the
 * per-area packet classes and handles emotes, skins, the client tick and raw input here. transform
 * can divert every clientbound packet into a WorldPacketBuffer before any handler runs, and init
 * attaches the storages those handlers look up with user.get. MappingData is loaded once, when the
 * class initializes, and is shared by every connection.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.AbstractProtocol;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.BedrockBlockState;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.Enchant_Type;
import net.draberia.viabedrock.protocol.model.EmoteData;
import net.draberia.viabedrock.protocol.packet.CameraPackets;
import net.draberia.viabedrock.protocol.packet.ChunkPackets;
import net.draberia.viabedrock.protocol.packet.ContainerPackets;
import net.draberia.viabedrock.protocol.packet.EntityPackets;
import net.draberia.viabedrock.protocol.packet.FogPackets;
import net.draberia.viabedrock.protocol.packet.FormPackets;
import net.draberia.viabedrock.protocol.packet.GamePackets;
import net.draberia.viabedrock.protocol.packet.HudPackets;
import net.draberia.viabedrock.protocol.packet.InputPackets;
import net.draberia.viabedrock.protocol.packet.InventoryPackets;
import net.draberia.viabedrock.protocol.packet.LoginPackets;
import net.draberia.viabedrock.protocol.packet.PlayPackets;
import net.draberia.viabedrock.protocol.packet.PlayerPackets;
import net.draberia.viabedrock.protocol.packet.ResourcePackPackets;
import net.draberia.viabedrock.protocol.packet.TradePackets;
import net.draberia.viabedrock.protocol.packet.UnhandledPackets;
import net.draberia.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.storage.BlobCache;
import net.draberia.viabedrock.protocol.storage.BlockUseStorage;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryOptionsStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.NativeHudActionbarState;
import net.draberia.viabedrock.protocol.storage.NativeHudBossBars;
import net.draberia.viabedrock.protocol.storage.NativeHudChatState;
import net.draberia.viabedrock.protocol.storage.NativeHudTitleState;
import net.draberia.viabedrock.protocol.storage.NativePlayerRecipeState;
import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;
import net.draberia.viabedrock.protocol.storage.PacketSyncStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.PlayerModeStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.SkinChangeStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.storage.WorldClockTracker;
import net.draberia.viabedrock.protocol.storage.WorldPacketBuffer;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Translates the Bedrock protocol to Java 26.3: registers every packet handler and puts the
 * per-connection storages on each connection it serves.
 */
public class BedrockProtocol extends AbstractProtocol<ClientboundBedrockPackets, ClientboundPackets26_3, ServerboundBedrockPackets, ServerboundPackets26_3> {

    /**
     * The mapping files are read during class initialization. A missing or malformed data file
     * therefore fails the class load, and no connection can be created.
     */
    public static final MappingData MAPPINGS = new MappingData();

    public BedrockProtocol() {
        // The default services; a platform may replace them before connections start.
        Via.getManager().getProviders().register(EmoteProvider.class, new EmoteProvider());
        Via.getManager().getProviders().register(SkinProvider.class, new SkinProvider());
        Via.getManager().getProviders().register(BuiltinResourcePackProvider.class, new BuiltinResourcePackProvider());
    }

    @Override
    protected void registerPackets() {
        // Each packet class registers its own handlers on this protocol.
        FogPackets.register(this);
        PlayPackets.register(this);
        UnhandledPackets.register(this);
        InventoryPackets.register(this);
        GamePackets.register(this);
        HudPackets.register(this);
        FormPackets.register(this);
        ContainerPackets.register(this);
        TradePackets.register(this);
        LoginPackets.register(this);
        ResourcePackPackets.register(this);
        CameraPackets.register(this);
        InputPackets.register(this);
        ChunkPackets.register(this);
        PlayerPackets.register(this);
        EntityPackets.register(this);

        // Emotes are replayed through the EmoteProvider rather than forwarded. The Bedrock runtime
        // entity id is resolved to the Java UUID of a tracked entity, and an emote from an
        // untracked entity is dropped.
        this.registerClientbound(ClientboundBedrockPackets.EMOTE, null, wrapper -> {
            wrapper.cancel();
            final EmoteData emote = wrapper.read(BedrockTypes.EMOTE);
            final UUID player = javaUuid(wrapper.user(), emote.runtimeEntityId());
            if (player == null) return;
            Via.getManager().getProviders().get(EmoteProvider.class).play(wrapper.user(), player, emote.emoteId(), emote.emoteTicks(), emote.flags());
        });
        this.registerClientbound(ClientboundBedrockPackets.EMOTE_LIST, null, wrapper -> {
            wrapper.cancel();
            // The player is given as a runtime entity id, read as an unsigned var long, and must
            // resolve to a tracked entity before the emote list is stored.
            final UUID player = javaUuid(wrapper.user(), wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG));
            final UUID[] emotes = wrapper.read(BedrockTypes.UUID_ARRAY);
            if (player != null) Via.getManager().getProviders().get(EmoteProvider.class).setAvailable(wrapper.user(), player, emotes);
        });
        // Unlike emotes, the skin packet names the player by UUID directly, so it needs no entity
        // lookup.
        this.registerClientbound(ClientboundBedrockPackets.PLAYER_SKIN, null, wrapper -> {
            wrapper.cancel();
            final UUID player = wrapper.read(BedrockTypes.UUID);
            final var skin = wrapper.read(BedrockTypes.SKIN);
            // init never attaches a SkinChangeStorage, so this is null unless other code has put
            // one on the connection. The skin is sent to the client either way.
            final SkinChangeStorage skinChange = wrapper.user().get(SkinChangeStorage.class);
            if (skinChange != null) skinChange.confirm(player, skin);
            EntityPackets.sendSkin(wrapper.user(), player, skin);
        });

        // The Java client's per-tick packet drives the timeouts and deferred work of the storages.
        this.registerServerbound(ServerboundPackets26_3.CLIENT_TICK_END, null, wrapper -> {
            // The tick is consumed here and never reaches the Bedrock server. The storages are
            // fetched without null checks, so they rely on init having attached them.
            wrapper.cancel();
            wrapper.user().get(InventoryRequestTracker.class).tick();
            // The screen tracker takes a monotonic System.nanoTime() reading, which fits measuring
            // elapsed time rather than wall-clock time.
            wrapper.user().get(PlayerInventoryScreenTracker.class).tick(System.nanoTime());
            wrapper.user().get(NativePlayerRecipeState.class).tick();
            InputPackets.tick(wrapper.user());
        });
        // Java's movement keys keep the raw input bits the Bedrock auth input reports.
        this.registerServerbound(ServerboundPackets26_3.PLAYER_INPUT, null, wrapper -> {
            wrapper.cancel();
            // Only the low seven bits of the Java flag byte are kept, so 0x83 is stored as 0x03.
            wrapper.user().get(PlayerInputStorage.class).recordStandardInput(new PlayerInput(wrapper.read(Types.UNSIGNED_BYTE) & 0x7F));
        });
    }

    /**
     * While a world packet buffer holds everything, the server's packets wait there unread until
     * the Java client has caught up; they are replayed through this protocol afterwards.
     */
    @Override
    public void transform(final Direction direction, final PacketWrapper wrapper) {
        // Only clientbound packets of a Bedrock packet type are held. Serverbound traffic always
        // goes through normal translation.
        final WorldPacketBuffer held = wrapper.user().get(WorldPacketBuffer.class);
        if (direction == Direction.CLIENTBOUND && held != null && held.holdsAll() && wrapper.getPacketType() instanceof final ClientboundBedrockPackets type) {
            wrapper.cancel();
            // The whole payload is taken as raw bytes without parsing, and the packet type is kept
            // with it so the packet can be replayed later. Cancelling stops anything from reaching
            // the client now.
            held.queue(type, wrapper.read(Types.REMAINING_BYTES));
            return;
        }
        super.transform(direction, wrapper);
    }

    @Override
    public void init(final UserConnection user) {
        // Each storage is keyed by its class, so there is one of each per connection. Handlers
        // call user.get on them without null checks, so dropping one from this list makes those
        // handlers fail.
        user.put(new ChannelStorage());
        user.put(new GameSessionStorage());
        user.put(new GameRulesStorage());
        user.put(new BlobCache());
        user.put(new PacketSyncStorage(user));
        user.put(new EntityTracker(user));
        user.put(new PlayerListStorage());
        user.put(new ChunkTracker());
        user.put(new InventoryTracker(user));
        user.put(new CraftingDataTracker(user));
        user.put(new InventoryOptionsStorage());
        user.put(new InventoryRequestTracker(user));
        user.put(new InventoryTransactionRewriter(user));
        user.put(new PlayerInventoryScreenTracker(user));
        user.put(new NativePlayerRecipeState(user));
        user.put(new NativeCookingUiState(user));
        user.put(new NativeContainerUiState());
        user.put(new NativeHudTitleState());
        user.put(new NativeHudActionbarState());
        user.put(new NativeHudChatState());
        user.put(new NativeHudBossBars());
        user.put(new NpcDialogueStorage());
        user.put(new FogStorage(user));
        user.put(new PlayerInputStorage(user));
        user.put(new PlayerPredictionStorage());
        user.put(new VehiclePredictionStorage(user));
        user.put(new PlayerModeStorage());
        user.put(new BlockUseStorage());
        user.put(new WorldClockTracker());
        // The storage starts with no server packs and only the bundled image packs.
        user.put(new ResourcePackStorage(List.of(), builtinImages(user)));
    }

    /**
     * The bundled image packs of the current base game version; none when they cannot be loaded.
     */
    private static List<ResourcePack> builtinImages(final UserConnection user) {
        try {
            // Any failure, including a missing provider or an error during loading, is turned into
            // an empty list. A broken bundled pack therefore never stops the connection from
            // starting.
            return Via.getManager().getProviders().get(BuiltinResourcePackProvider.class).load(user, BaseGameVersion.CURRENT);
        } catch (final Exception e) {
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Could not load the built-in image packs", e);
            return List.of();
        }
    }

    /**
     * Returns null when no tracked entity has this runtime id.
     */
    private static UUID javaUuid(final UserConnection user, final long runtimeId) {
        final Entity entity = user.get(EntityTracker.class).getEntityByRid(runtimeId);
        return entity == null ? null : entity.javaUuid();
    }

    /**
     * Ends a connection whose state can no longer be kept in step with the server: the Java
     * client is told why, then the channel is closed.
     */
    public static void kickForIllegalState(final UserConnection user, final String reason) {
        // The reason is logged at SEVERE before the kick, so it is recorded even if the client
        // never receives the packet.
        ViaBedrock.getPlatform().getLogger().log(Level.SEVERE, "Illegal state: " + reason);
        final PacketWrapper disconnect = PacketWrapper.create(ClientboundPackets26_3.DISCONNECT, user);
        final CompoundTag text = new CompoundTag();
        // The disconnect reason is written as an NBT text component whose only key is "text".
        text.putString("text", reason);
        disconnect.write(Types.TAG, text);
        // The packet is sent from this protocol onward, so it is not run back through this
        // protocol's own handlers.
        disconnect.send(BedrockProtocol.class);
        // A connection without a channel is only sent the packet, not closed.
        if (user.getChannel() != null) user.getChannel().close();
    }

    /**
     * The translation data shared by every connection: the shipped data under
     * assets/viabedrock/data, read when created; a platform may replace it. There are no vanilla
     * packs.
     */
    public static final class MappingData {

        /**
         * Stays null unless load supplies packs; the constructor never sets it.
         */
        private List<ResourcePack> bedrockVanillaResourcePacks;
        /**
         * The constructor fills this compound in place; load replaces the whole instance.
         */
        private CompoundTag javaRegistries = new CompoundTag();
        private Map<String, String> bedrockToJavaBannerPatterns;
        private Map<Enchant_Type, String> bedrockToJavaEnchantments;
        private Map<String, String> bedrockToJavaEntities;
        /**
         * Starts empty and is replaced by bedrockBlocks, which runs last in the constructor.
         */
        private Map<BlockState, BlockState> bedrockToJavaBlockStates = Map.of();
        private Map<BlockState, Integer> javaBlockStates;
        private Set<String> javaFullBlocks;
        private List<BedrockBlockState> bedrockBlockStates;
        private Map<String, Integer> javaItems;

        public MappingData() {
            // Each registry lists its entry keys in registry order; the entries' contents are not read.
            read("java/registries.json").getAsJsonObject().entrySet().forEach(registry -> {
                final CompoundTag entries = new CompoundTag();
                // Each key maps to an empty compound, so only names and their order are kept, not
                // entry data.
                registry.getValue().getAsJsonArray().forEach(key -> entries.put(key.getAsString(), new CompoundTag()));
                this.javaRegistries.put(registry.getKey(), entries);
            });
            final JsonArray items = read("java/items.json").getAsJsonArray();
            final Map<String, Integer> javaItems = new HashMap<>();
            // An item's id is its position in the array, so ["minecraft:air", "minecraft:stone"]
            // gives air 0 and stone 1. If a name repeats, the later index wins.
            for (int id = 0; id < items.size(); id++) javaItems.put(items.get(id).getAsString(), id);
            this.javaItems = Map.copyOf(javaItems);
            this.bedrockToJavaBannerPatterns = strings(read("bedrock_to_java/banner_patterns.json"), Function.identity());
            // Keys are converted with Enchant_Type.valueOf, so a name that is not a constant
            // throws and fails the whole load.
            this.bedrockToJavaEnchantments = strings(read("bedrock_to_java/enchantments.json"), Enchant_Type::valueOf);
            this.bedrockToJavaEntities = strings(read("bedrock_to_java/entities.json"), Function.identity());
            final Map<BlockState, Integer> javaStates = new HashMap<>();
            final Set<String> fullBlocks = new HashSet<>();
            read("java/block_states.json.gz").getAsJsonObject().entrySet().forEach(block -> {
                blockStates(block.getKey(), block.getValue().getAsJsonObject(), javaStates);
                // Only the presence of "full" counts; its value is never read.
                if (block.getValue().getAsJsonObject().has("full")) fullBlocks.add(block.getKey());
            });
            this.javaBlockStates = Map.copyOf(javaStates);
            this.javaFullBlocks = Set.copyOf(fullBlocks);
            // This must run after javaBlockStates is filled, because it inverts that map to turn
            // Java state ids back into states.
            this.bedrockBlocks();
        }

        private static JsonElement read(final String file) {
            try (final InputStreamReader reader = open(file)) {
                // I/O errors are wrapped as unchecked. JSON syntax errors from Gson and a missing
                // resource from open propagate unchanged.
                return JsonParser.parseReader(reader);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * A shipped data file as text; a ".gz" file is unpacked.
         */
        private static InputStreamReader open(final String file) throws IOException {
            final String path = "/assets/viabedrock/data/" + file;
            final InputStream stream = MappingData.class.getResourceAsStream(path);
            if (stream == null) throw new IllegalStateException("Missing mapping data " + path);
            // Whether to decompress is decided only from the ".gz" suffix of the name, not by
            // inspecting the stream.
            return new InputStreamReader(file.endsWith(".gz") ? new GZIPInputStream(stream) : stream, StandardCharsets.UTF_8);
        }

        /**
         * The vanilla Bedrock palette in runtime id order and the Java state of each of its states.
         * Each block is a line "name property:type:value,value ...", where the type is i (int), b
         * (byte) or s (string); a line per state follows with the index of each property's value
         * and the Java state id.
         */
        private void bedrockBlocks() {
            // The inverse of javaBlockStates, from state id to state, built so the last field of
            // each state line can be resolved.
            final Map<Integer, BlockState> javaById = new HashMap<>();
            this.javaBlockStates.forEach((state, id) -> javaById.put(id, state));
            final List<BedrockBlockState> states = new ArrayList<>();
            final Map<BlockState, BlockState> toJava = new HashMap<>();
            try (final BufferedReader reader = new BufferedReader(open("bedrock/block_states.txt.gz"))) {
                String[] block = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    // Only header lines start with a letter. State lines start with an index list
                    // or, for a block without properties, with the Java id.
                    if (Character.isLetter(line.charAt(0))) {
                        block = line.split(" ");
                        continue;
                    }
                    final String[] parts = line.split(" ");
                    // A header holding only the name has no properties, so no index field is read
                    // and parts holds only the Java id.
                    final String[] indexes = block.length > 1 ? parts[0].split(",") : new String[0];
                    final Map<String, String> properties = new LinkedHashMap<>();
                    final CompoundTag tag = new CompoundTag();
                    final CompoundTag values = new CompoundTag();
                    tag.putString("name", "minecraft:" + block[0]);
                    for (int property = 0; property < indexes.length; property++) {
                        // Each property definition splits on ':'. For a namespaced key such as
                        // "minecraft:facing:s:north,south" there are four parts, and the first two
                        // are joined back into the key "minecraft:facing".
                        final String[] definition = block[property + 1].split(":");
                        final String key = definition.length > 3 ? definition[0] + ":" + definition[1] : definition[0];
                        // Values come from the last part, picked by this state's index. With the
                        // header "lever open:b:0,1" and the state line "1 57", open is "1", stored
                        // as a byte, and the Java id is 57.
                        final String value = definition[definition.length - 1].split(",")[Integer.parseInt(indexes[property])];
                        properties.put(key, value);
                        // The type code is always the second-to-last part, so it is found the same
                        // way with or without a namespace in the key.
                        switch (definition[definition.length - 2]) {
                            case "i" -> values.putInt(key, Integer.parseInt(value));
                            case "b" -> values.putByte(key, Byte.parseByte(value));
                            default -> values.putString(key, value);
                        }
                    }
                    tag.put("states", values);
                    // The property map keeps header order, while the tag carries the same values
                    // typed for NBT.
                    final BedrockBlockState state = new BedrockBlockState("minecraft:" + block[0], properties, tag);
                    states.add(state);
                    final BlockState java = javaById.get(Integer.parseInt(parts[parts.length - 1]));
                    // A chest is a single chest, not the right half of a double chest the data names.
                    toJava.put(state, java.identifier().endsWith("chest") && "right".equals(java.properties().get("type")) ? java.withProperty("type", "single") : java);
                }
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
            // States are appended in file order, which is what makes a state's list index its
            // runtime id.
            this.bedrockBlockStates = List.copyOf(states);
            this.bedrockToJavaBlockStates = Map.copyOf(toJava);
        }

        /**
         * Converts a JSON object of strings into an immutable map, turning each key with the given
         * function. Keys that collide after conversion keep the later entry. Any value that is not
         * a string fails the conversion.
         */
        private static <K> Map<K, String> strings(final JsonElement json, final Function<String, K> key) {
            final Map<K, String> map = new HashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> map.put(key.apply(entry.getKey()), entry.getValue().getAsString()));
            return Map.copyOf(map);
        }

        /**
         * Every state of a block from its first state id and its property values: ids count up with
         * the last property changing fastest.
         */
        private static void blockStates(final String identifier, final JsonObject block, final Map<BlockState, Integer> states) {
            final List<Map.Entry<String, JsonElement>> properties = List.copyOf(block.getAsJsonObject("properties").entrySet());
            // The state count is the product of the option counts. A block with no properties
            // reduces to 1, its single state.
            final int count = properties.stream().mapToInt(property -> property.getValue().getAsJsonArray().size()).reduce(1, (a, b) -> a * b);
            for (int index = 0; index < count; index++) {
                final String[] values = new String[properties.size()];
                int rest = index;
                // Mixed-radix decoding from the last property backwards. For a = [x, y] and b =
                // [p, q, r], index 4 gives b = q (4 % 3 = 1, rest 1) and a = y (1 % 2 = 1), so
                // {a=y, b=q} gets id + 4.
                for (int property = properties.size() - 1; property >= 0; property--) {
                    final JsonArray options = properties.get(property).getValue().getAsJsonArray();
                    values[property] = options.get(rest % options.size()).getAsString();
                    rest /= options.size();
                }
                final Map<String, String> state = new LinkedHashMap<>();
                // Properties are re-added in their JSON order, so every state's map has the same
                // key order.
                for (int property = 0; property < values.length; property++) state.put(properties.get(property).getKey(), values[property]);
                states.put(new BlockState(identifier, state), block.get("id").getAsInt() + index);
            }
        }

        /**
         * Null when no vanilla packs are available.
         */
        public List<ResourcePack> getBedrockVanillaResourcePacks() {
            return this.bedrockVanillaResourcePacks;
        }

        /**
         * The live compound is returned, so changes made by a caller are seen by every connection.
         * The map getters return immutable copies instead.
         */
        public CompoundTag getJavaRegistries() {
            return this.javaRegistries;
        }

        public Map<String, String> getBedrockToJavaBannerPatterns() {
            return this.bedrockToJavaBannerPatterns;
        }

        public Map<Enchant_Type, String> getBedrockToJavaEnchantments() {
            return this.bedrockToJavaEnchantments;
        }

        /**
         * Bedrock actor identifier to the Java entity type standing for it.
         */
        public Map<String, String> getBedrockToJavaEntities() {
            return this.bedrockToJavaEntities;
        }

        public Map<BlockState, BlockState> getBedrockToJavaBlockStates() {
            return this.bedrockToJavaBlockStates;
        }

        public Map<BlockState, Integer> getJavaBlockStates() {
            return this.javaBlockStates;
        }

        /**
         * The Java blocks whose every state is a full cube.
         */
        public Set<String> getJavaFullBlocks() {
            return this.javaFullBlocks;
        }

        /**
         * The vanilla Bedrock block palette, runtime id = index.
         */
        public List<BedrockBlockState> getBedrockBlockStates() {
            return this.bedrockBlockStates;
        }

        /**
         * Java item identifier to its registry id.
         */
        public Map<String, Integer> getJavaItems() {
            return this.javaItems;
        }

        public void loadJavaItems(final Map<String, Integer> javaItems) {
            // The map is copied here, so later changes to the caller's map have no effect.
            this.javaItems = Map.copyOf(javaItems);
        }

        public void load(final List<ResourcePack> vanillaPacks, final CompoundTag javaRegistries, final Map<String, String> bannerPatterns,
                         final Map<Enchant_Type, String> enchantments, final Map<BlockState, BlockState> blockStates, final Map<BlockState, Integer> javaStates) {
            // The packs and the registry compound are kept as given, while the maps are copied.
            // The entities, items, full blocks and the Bedrock palette are left as they are, so
            // the replacement block mapping has to use the same Bedrock states as keys.
            this.bedrockVanillaResourcePacks = vanillaPacks;
            this.javaRegistries = javaRegistries;
            this.bedrockToJavaBannerPatterns = Map.copyOf(bannerPatterns);
            this.bedrockToJavaEnchantments = Map.copyOf(enchantments);
            this.bedrockToJavaBlockStates = Map.copyOf(blockStates);
            this.javaBlockStates = Map.copyOf(javaStates);
        }

    }

}
