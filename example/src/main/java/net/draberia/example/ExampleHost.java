/*
 * Runs the client mod and the Bedrock translator end to end with no real game or server. main
 * loads the mods, connect starts the login with HELLO, and every event line is played and then
 * followed by a client tick. All movement goes through pump, which drains four queues until none
 * moves: payloads the client networking sent, game packets the connection queued, packets the
 * translator sends the server (only printed), and packets it sends the client, which toClient
 * hands to game-side handlers. The handlers share the Minecraft instance's player, level, gui and
 * game mode. The remaining fields remember what was already printed, so only changes print.
 */
package net.draberia.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.DeathScreenAccess;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorRenderTypes;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorResources;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockBitmapFont;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.base.ClientboundLoginPackets;
import com.viaversion.viaversion.protocols.base.ServerboundLoginPackets;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ClientboundConfigurationPackets1_21_9;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ServerboundConfigurationPackets1_21_9;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Does the host's part: loads the client mod as the mod loader does, joins a connection through
 * {@link BedrockProtocol} to the client as the game does, then plays a file of events (one a line:
 * {@code server <packet> <hex body>}, {@code client <packet> <hex body>}, {@code ping hold|answer},
 * {@code click <x> <y>}, {@code key <key>}, {@code type <text>}, {@code attack <entity id>}, {@code leave}, {@code #} comments) with a client tick after each, printing what crosses each way.
 * The run ends when the client leaves the server or the connection ends.
 */
public final class ExampleHost {

    /**
     * The game instance whose player, level, gui and game mode every handler reads and changes.
     */
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * The translator's connection; packets queued on it either way are polled by pump.
     */
    private final UserConnection user = new UserConnection(new EmbeddedChannel(), true);
    /**
     * The game's connection: pump drains its sent queue, and left ends the run once isConnected
     * turns false.
     */
    private final Connection connection = new Connection();
    /**
     * Channel names already sent in minecraft:register; a failed add keeps each channel from being
     * announced twice.
     */
    private final Set<String> announced = new HashSet<>();
    /**
     * Empty at first, so the first state call always prints the world state.
     */
    private String world = "";
    /** The mode state the client last applied to its player, as printed; "null" while it has none. */
    private String mode = "null";
    /**
     * Created in connect; tick and combatKill reach the death screen state through it.
     */
    private PacketListener listener;
    /** The server packs the game keeps, by id, in the order they came. */
    private final Map<UUID, PackResources> serverPacks = new LinkedHashMap<>();
    /** How many of the level's particles are printed. */
    private int particles;
    /** Pings the client holds until a {@code ping answer} event; null while it answers each at once. */
    private List<byte[]> heldPings;
    /**
     * Index of the first chat line not yet printed.
     */
    private int chatLines;
    /**
     * The screen last printed as open; null while none is shown or when a reshown screen must
     * print again.
     */
    private Screen screen;

    /**
     * Without exactly one argument the host prints its usage and exits with status 2. A failing
     * event is printed and the run goes on with the next line. The run ends when the client has
     * left, or after the last line.
     */
    public static void main(final String[] args) throws IOException, ReflectiveOperationException {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost <events file>");
            System.exit(2);
        }
        final List<String> lines = Files.readAllLines(Path.of(args[0]));
        final ExampleHost host = new ExampleHost();
        host.loadMods();
        System.out.println("> join");
        host.connect();
        for (final String line : lines) {
            final String event = line.strip();
            // Blank lines and # comments are skipped without a tick.
            if (event.isEmpty() || event.startsWith("#")) continue;
            System.out.println("> " + event);
            try {
                host.play(event);
                // Checked before the tick, so nothing is ticked once the client has gone.
                if (host.left()) return;
                host.tick();
            } catch (final RuntimeException e) {
                System.out.println("  failed                " + e);
            }
        }
    }

    /**
     * Creates and runs the client entrypoints named by every fabric.mod.json on the class path.
     */
    private void loadMods() throws IOException, ReflectiveOperationException {
        // Every mod on the class path has a fabric.mod.json; each one is read on its own.
        for (final URL url : Collections.list(ExampleHost.class.getClassLoader().getResources("fabric.mod.json"))) {
            final JsonObject metadata;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                metadata = JsonParser.parseReader(reader).getAsJsonObject();
            }
            final JsonObject entrypoints = metadata.getAsJsonObject("entrypoints");
            // A mod without client entrypoints is skipped.
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (final JsonElement entry : entrypoints.getAsJsonArray("client")) {
                // An entrypoint is either a plain class name or an object whose value field holds
                // it.
                final String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                System.out.println("mod " + metadata.get("id").getAsString() + ": client entrypoint " + name);
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /**
     * Opens the connection in login state with the player in a level, and sends the game's login
     * start; the client's side of play starts when the translator ends the configuration.
     */
    private void connect() {
        // The login profile comes from the game's user, so HELLO and the game's connection carry
        // the same name and id.
        final GameProfile profile = new GameProfile(this.minecraft.getUser().profileId(), this.minecraft.getUser().getName());
        // The state starts at login, so the HELLO below is read as a login packet.
        this.user.getProtocolInfo().setState(State.LOGIN);
        this.user.addProtocol(new BedrockProtocol());
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        ViaFabricPlus.api().setUserConnection(this.user);
        // The API and the game's connection both get the same user connection, so the add-on can
        // reach the translator through either.
        this.connection.viaFabricPlus$setUserConnection(this.user);
        this.listener = new PacketListener(this.minecraft, this.connection, profile);
        // What the add-on's mixin adds to the game's resource manager (this host runs no mixins):
        // the native UI program is rebuilt when the server's pack loads.
        this.minecraft.getResourceManager().registerReloadListener(new BedrockUiContext());
        // What the game's font manager does with the add-on's bitmap font mixin: the bitmap pages of
        // the fonts are loaded, the Bedrock loader taking over the pages it owns.
        this.minecraft.getResourceManager().registerReloadListener(ExampleHost::loadBitmapFonts);
        // What the game's entity renderers do on a reload with the add-on's mixin: the add-on reads
        // its actor resources again.
        this.minecraft.getResourceManager().registerReloadListener(resources -> BedrockActorResources.clear());
        // What the add-on's mixin adds to the game's screen changes: a player inventory screen waits
        // for the server's answer, and each installed screen is reported to the add-on.
        this.minecraft.gui = new Gui(this.minecraft) {
            @Override
            public void setScreen(final Screen screen) {
                // A screen that admitPlayerScreen refuses is never installed, and the add-on is
                // not told of it.
                if (!BedrockNativeContainers.admitPlayerScreen(screen)) return;
                final Screen previous = this.screen();
                super.setScreen(screen);
                // A screen shown again is printed as opened again.
                if (previous != null && this.screen() == previous) ExampleHost.this.screen = null;
                // Both hooks run after every installed screen, including a null one.
                BedrockNativeContainers.screenInstalled(screen);
                BedrockNativeContainers.playerScreenInstalled();
            }

            /**
             * The game's new death screen, with what the add-on's automatic death screen mixin
             * makes of it: while a Bedrock respawn is pending, the pending death screen instead.
             */
            @Override
            protected net.minecraft.client.gui.screens.DeathScreen deathScreen(final LocalPlayer player) {
                // The vanilla screen is built first, so it can be returned as is when the
                // connection is not a death screen owner.
                final DeathScreen incoming = new DeathScreen(null, ExampleHost.this.minecraft.level.getLevelData().isHardcore(), player);
                return ExampleHost.this.minecraft.getConnection() instanceof final BedrockDeathScreenUpdates.Owner owner
                    ? owner.bedrockDeathScreens().automaticScreen(ExampleHost.this.minecraft.getConnection(), player, incoming)
                    : incoming;
            }
        };
        // The level starts in the overworld; join later switches it to the dimension the server
        // names.
        this.minecraft.level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(ParticleTypes.REGISTRY), new ClientLevel.ClientLevelData(false));
        this.minecraft.player = new LocalPlayer(this.minecraft, this.minecraft.level, this.listener) {
            /**
             * What the add-on's respawn screen mixin does to the death screen's respawn button:
             * the Bedrock connection takes the request.
             */
            @Override
            public void respawn() {
                // Skipping one frame gives the method that called respawn.
                final StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames.skip(1).findFirst()).orElseThrow();
                // The Bedrock request is tried only when called from the death screen's
                // lambda$init$0, the respawn button's handler. Any other caller, or a request the
                // add-on refuses, falls back to the game's own respawn.
                if (caller.getDeclaringClass() != net.minecraft.client.gui.screens.DeathScreen.class || !caller.getMethodName().equals("lambda$init$0")
                        || !BedrockDeathScreenUpdates.requestRespawn(this, (DeathScreen) ExampleHost.this.minecraft.gui.screen())) {
                    super.respawn();
                }
            }
        };
        // The game mode container screens send their clicks through.
        this.minecraft.gameMode = new MultiPlayerGameMode();
        // The login start body is the name, then the UUID.
        final ByteBuf hello = Unpooled.buffer();
        Types.STRING.write(hello, profile.name());
        Types.UUID.write(hello, profile.id());
        System.out.println("  client sent           HELLO " + profile.name() + " " + profile.id());
        this.user.receiveServerbound(ServerboundLoginPackets.HELLO, hello);
        // The pump carries HELLO through the translator, along with everything the answers set
        // off, until no queue moves.
        this.pump();
    }

    /**
     * The game's side of the login's end: the login and then the configuration are acknowledged,
     * after which the client joins in play state.
     */
    private void login(final PacketType type) {
        // Every game packet passes through here, and only these two types cause a reply.
        if (type == ClientboundLoginPackets.LOGIN_FINISHED) {
            System.out.println("  client sent           LOGIN_ACKNOWLEDGED");
            // The acknowledgement moves the translator into configuration.
            this.user.receiveServerbound(ServerboundLoginPackets.LOGIN_ACKNOWLEDGED, Unpooled.EMPTY_BUFFER);
        } else if (type == ClientboundConfigurationPackets1_21_9.FINISH_CONFIGURATION) {
            System.out.println("  client sent           FINISH_CONFIGURATION");
            this.user.receiveServerbound(ServerboundConfigurationPackets1_21_9.FINISH_CONFIGURATION, Unpooled.EMPTY_BUFFER);
            // The client networking joins this listener only once configuration has been
            // acknowledged, so play receivers come after the state change.
            ClientNetworking.connect(this.listener, this.minecraft);
            ClientNetworking.join();
        }
    }

    /**
     * The Bedrock login's client data: the skin id and arm size its skin claims carry.
     */
    private static String loginSkin(final byte[] body) {
        // The body is a 4-byte protocol version, a VarInt total length, and then two strings each
        // preceded by a little-endian int length: the identity, then the client data token.
        final ByteBuf buffer = Unpooled.wrappedBuffer(body).skipBytes(4); // Protocol version
        Types.VAR_INT.readPrimitive(buffer); // Length of the tokens
        buffer.skipBytes(buffer.readIntLE()); // Identity
        final String token = buffer.readCharSequence(buffer.readIntLE(), StandardCharsets.UTF_8).toString();
        // The token has dot-separated parts, and the second is base64url JSON; for example, in
        // "a.b.c" only b is decoded into the claims.
        final JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return "skin id " + claims.get("SkinId").getAsString() + ", arm size " + claims.get("ArmSize").getAsString();
    }

    private void play(final String event) {
        // A limit of 3 keeps the hex body whole, spaces included, in parts[2]; body removes those
        // spaces.
        final String[] parts = event.split("\\s+", 3);
        switch (parts[0]) {
            // The server packet name must be a ClientboundBedrockPackets constant, or valueOf
            // throws and main prints the failure.
            case "server" -> this.user.receiveClientbound(ClientboundBedrockPackets.valueOf(parts[1]), body(parts));
            // The packet name is read from the enum of the client's current state, so the same
            // event line works in login, configuration or play.
            case "client" -> this.user.receiveServerbound(switch (this.user.getProtocolInfo().getClientState()) {
                case LOGIN -> ServerboundLoginPackets.valueOf(parts[1]);
                case CONFIGURATION -> ServerboundConfigurationPackets1_21_9.valueOf(parts[1]);
                default -> ServerboundPackets26_3.valueOf(parts[1]);
            }, body(parts));
            case "ping" -> {
                if (parts[1].equals("hold")) {
                    // A hold starts a new list, and any pings held but not yet answered are
                    // dropped with the old one.
                    this.heldPings = new ArrayList<>();
                } else {
                    final List<byte[]> held = this.heldPings;
                    this.heldPings = null;
                    // Held pings are answered in the order they arrived, and later pings are again
                    // answered at once.
                    held.forEach(this::pong);
                }
            }
            case "click" -> {
                // GUI units to window pixels.
                final int scale = this.minecraft.getWindow().getGuiScale();
                // Event coordinates are multiplied by the GUI scale; at scale 2, click 10 20 moves
                // to 20, 40.
                this.minecraft.mouseHandler.onMove(Double.parseDouble(parts[1]) * scale, Double.parseDouble(parts[2]) * scale);
                // A press and a release of button 1 at that point, making one click.
                this.minecraft.mouseHandler.onButton(1, true, 0);
                this.minecraft.mouseHandler.onButton(1, false, 0);
            }
            case "key" -> {
                // The key code from the event is pressed and then released.
                final KeyEvent key = new KeyEvent(Integer.parseInt(parts[1]), 0);
                this.minecraft.keyboardHandler.keyPress(key, true);
                this.minecraft.keyboardHandler.keyPress(key, false);
            }
            // The text is taken from the whole event line rather than the three-way split, so
            // every space after the first word is typed, one code point at a time.
            case "type" -> event.substring(parts[0].length()).strip().codePoints()
                    .forEach(c -> this.minecraft.keyboardHandler.charTyped(new CharacterEvent(c)));
            case "attack" -> {
                // The crosshair on the middle of the entity, then the game's attack.
                final Entity target = this.minecraft.level.getEntity(Integer.parseInt(parts[1]));
                // The hit result is set before the attack so the game's attack sees the crosshair
                // on the target.
                this.minecraft.hitResult = new EntityHitResult(target, target.getBoundingBox().getCenter());
                this.minecraft.gameMode.attack(this.minecraft.player, target);
            }
            // disconnect closes the game's connection, and main's left check sees that right after
            // this event.
            case "leave" -> this.minecraft.disconnect();
            default -> throw new IllegalArgumentException("Unknown event " + parts[0]);
        }
        // Every event is pumped, so its effects cross before the tick that follows.
        this.pump();
    }

    /**
     * One client tick, then the Java client's end-of-tick packet.
     */
    private void tick() {
        this.minecraft.tick();
        // What the add-on's mixin runs at the head of the packet listener's tick.
        this.listener.bedrockDeathScreens().tick(this.listener, this.minecraft.player, this.minecraft.gui.screen());
        // What the client tick and the death screen tick sent is carried across before the
        // tick-end packet.
        this.pump();
        final List<Level.Particle> particles = this.minecraft.level.particles();
        // The particles field carries over between ticks, so each particle is printed once, in the
        // order the level added it.
        for (; this.particles < particles.size(); this.particles++) {
            System.out.println("  client level          particle " + particles.get(this.particles).type() + " at " + particles.get(this.particles).position());
        }
        // The end-of-tick packet has an empty body, and what it sets off is pumped before the
        // state is printed.
        this.user.receiveServerbound(ServerboundPackets26_3.CLIENT_TICK_END, Unpooled.EMPTY_BUFFER);
        this.pump();
        this.state();
    }

    /**
     * Once the client has left the server (its link closed), prints the client's state that
     * follows and tells the run to end.
     */
    private boolean left() {
        // isConnected turns false after the leave event or after a DISCONNECT packet.
        if (this.connection.isConnected()) return false;
        System.out.println("  client left           the server");
        this.state();
        return true;
    }

    private void state() {
        // The client's world state that follows the Bedrock dimension, when it changes.
        final String world = "nether lighting " + BedrockActorRenderTypes.usesNetherLighting() + ", End sky " + BedrockFog.endSky();
        // The assignment inside the print updates the remembered state only when it has changed.
        if (!world.equals(this.world)) System.out.println("  client state          " + (this.world = world));
        // The Bedrock mode state the client applies to its player (player_mode_v1), when it changes.
        final String mode = String.valueOf(BedrockPlayerModes.current(this.minecraft.player));
        if (!mode.equals(this.mode)) System.out.println("  client player mode    " + (this.mode = mode));
    }

    /**
     * The Java block states a block update or chunk gives the client: the updated block, or the
     * states of the chunk's section palettes.
     */
    private static String javaBlocks(final UserConnection.Packet packet) {
        final Map<Integer, String> names = new HashMap<>();
        // The reverse map, from Java state id to block state string, is rebuilt on every call.
        BedrockProtocol.MAPPINGS.getJavaBlockStates().forEach((state, id) -> names.put(id, state.toBlockStateString()));
        final ByteBuf buffer = Unpooled.wrappedBuffer(packet.data());
        if (packet.type() == ClientboundPackets26_3.BLOCK_UPDATE) {
            // A block update is a position and then the VarInt state id.
            final BlockPosition position = Types.BLOCK_POSITION1_14.read(buffer);
            return position.x() + " " + position.y() + " " + position.z() + " " + names.get(Types.VAR_INT.readPrimitive(buffer));
        }
        // The chunk's x and z, as two ints.
        final String chunk = buffer.readInt() + " " + buffer.readInt();
        // Heightmaps are skipped: each is a VarInt type followed by a VarInt count of longs.
        for (int i = 0, heightmaps = Types.VAR_INT.readPrimitive(buffer); i < heightmaps; i++) {
            Types.VAR_INT.readPrimitive(buffer);
            buffer.skipBytes(Long.BYTES * Types.VAR_INT.readPrimitive(buffer));
        }
        // The section data is one length-prefixed byte array in which block and biome containers
        // alternate, section by section, until it runs out.
        final ByteBuf data = Unpooled.wrappedBuffer(Types.BYTE_ARRAY_PRIMITIVE.read(buffer));
        final Set<String> states = new TreeSet<>();
        for (int container = 0; data.isReadable(); container++) {
            // Even containers hold block states and come after the section's short block count;
            // odd ones hold biomes, whose palettes are not collected.
            final boolean blocks = container % 2 == 0;
            if (blocks) data.readShort();
            final int bits = data.readUnsignedByte();
            // With 0 bits there is one value and no length; up to 8 bits for blocks, or 3 for
            // biomes, a VarInt palette length comes first; above that there is no palette.
            final int palette = bits == 0 ? 1 : bits <= (blocks ? 8 : 3) ? Types.VAR_INT.readPrimitive(data) : 0;
            for (int i = 0; i < palette; i++) {
                final int id = Types.VAR_INT.readPrimitive(data);
                if (blocks) states.add(names.get(id));
            }
            // The data length is the number of values divided by the values per long, rounded up;
            // the negated floorDiv gives the ceiling. For example, 5-bit blocks fit 12 per long,
            // so 4096 / 12 rounds up to 342 longs, and 1-bit biomes need one long for 64 values.
            if (bits > 0) data.skipBytes(Long.BYTES * -Math.floorDiv(-(blocks ? 4096 : 64), 64 / bits));
        }
        return "chunk " + chunk + " " + states;
    }

    /**
     * Carries what waits on either side across until nothing moves, printing each crossing.
     */
    private void pump() {
        // A pass repeats as long as any queue yielded something, because later steps can refill
        // earlier queues.
        for (boolean moved = true; moved; ) {
            moved = false;
            this.announce();
            // moved is set in the update clause, so polling even one item forces another pass.
            for (ClientNetworking.Sent sent; (sent = ClientNetworking.SENT.poll()) != null; moved = true) {
                System.out.println("  client sent           " + sent.channel() + " " + decode(PayloadTypeRegistry.serverboundPlay(), sent.channel(), sent.body()));
                this.toTranslator(sent.channel().toString(), sent.body());
            }
            for (Packet<?> sent; (sent = this.connection.sent.poll()) != null; moved = true) {
                // Only these four kinds of game packet are carried to the translator; any other
                // sent packet is polled and dropped.
                if (sent instanceof final ServerboundCustomClickActionPacket click) this.clickAction(click);
                if (sent instanceof final ServerboundContainerClickPacket click) this.containerClick(click);
                if (sent instanceof final ServerboundClientCommandPacket command) this.clientCommand(command);
                if (sent instanceof final ServerboundInteractPacket attack) this.attack(attack);
            }
            for (UserConnection.Packet packet; (packet = this.user.pollServerbound()) != null; moved = true) {
                System.out.println("  translator -> server  " + packet.type().getName() + " " + hex(packet.data()));
                // The Bedrock login is additionally read back as the server would see it.
                if (packet.type() == ServerboundBedrockPackets.LOGIN) System.out.println("  server reads          LOGIN client data: " + loginSkin(packet.data()));
            }
            for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; moved = true) {
                this.toClient(packet);
            }
            this.screen();
        }
    }

    /**
     * Announces the channels the client got receivers for since the last call (minecraft:register).
     */
    private void announce() {
        // The filter both checks and records each channel, so a channel is announced only the
        // first time its receiver appears; sorting keeps the output in a fixed order.
        final List<String> added = ClientNetworking.received().stream().map(Identifier::toString).filter(this.announced::add).sorted().toList();
        // With no new receivers, no register is sent at all.
        if (added.isEmpty()) return;
        System.out.println("  client sent           minecraft:register " + added);
        // The register body is the new channel names joined with NUL.
        this.toTranslator("minecraft:register", String.join("\0", added).getBytes(StandardCharsets.UTF_8));
    }

    private void toTranslator(final String channel, final byte[] body) {
        final ByteBuf buffer = Unpooled.buffer();
        // A custom payload is the channel string followed by the raw body, with no length prefix.
        Types.STRING.write(buffer, channel);
        buffer.writeBytes(body);
        this.user.receiveServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, buffer);
    }

    private void toClient(final UserConnection.Packet packet) {
        // A client that has left the server gets nothing more.
        if (!this.connection.isConnected()) return;
        // Every game packet other than a custom payload is printed, then offered to each handler
        // that matches its type.
        if (packet.type() != ClientboundPackets26_3.CUSTOM_PAYLOAD) {
            System.out.println("  translator -> client  " + packet.type().getName() + " " + hex(packet.data()));
            if (packet.type() == ClientboundPackets26_3.LEVEL_CHUNK_WITH_LIGHT || packet.type() == ClientboundPackets26_3.BLOCK_UPDATE) {
                System.out.println("  client blocks         " + javaBlocks(packet));
            }
            // login checks the type itself, so every packet passes through it.
            this.login(packet.type());
            // LOGIN and RESPAWN share join, which reads the extra login fields only for LOGIN.
            if (packet.type() == ClientboundPackets26_3.LOGIN || packet.type() == ClientboundPackets26_3.RESPAWN) this.join(packet);
            if (packet.type() == ClientboundPackets26_3.RESOURCE_PACK_PUSH) this.acceptPack(packet.data());
            if (packet.type() == ClientboundPackets26_3.OPEN_SCREEN) this.openMenu(packet.data());
            // The add-on's hook once the game has filled the open menu (this host runs no mixins).
            if (packet.type() == ClientboundPackets26_3.CONTAINER_SET_CONTENT) this.containerContent(packet.data());
            if (packet.type() == ClientboundPackets26_3.SHOW_DIALOG) this.showDialog(packet.data());
            if (packet.type() == ClientboundPackets26_3.PING) {
                // A null list means no hold is active, so the ping is answered at once.
                if (this.heldPings == null) this.pong(packet.data());
                else this.heldPings.add(packet.data());
            }
            if (packet.type() == ClientboundPackets26_3.SYSTEM_CHAT) this.systemChat(packet.data());
            // The health is the first float of the body; the food fields after it are not read.
            if (packet.type() == ClientboundPackets26_3.SET_HEALTH) this.minecraft.player.setHealth(Unpooled.wrappedBuffer(packet.data()).readFloat());
            if (packet.type() == ClientboundPackets26_3.PLAYER_COMBAT_KILL) this.combatKill(packet.data());
            if (packet.type() == ClientboundPackets26_3.CONTAINER_CLOSE) this.minecraft.player.clientSideCloseContainer();
            if (packet.type() == ClientboundPackets26_3.DISCONNECT) {
                System.out.println("  client disconnected   " + text(Types.TAG.read(Unpooled.wrappedBuffer(packet.data()))));
                // The reason is printed before the game's connection closes, and left then ends
                // the run.
                this.minecraft.disconnect();
            }
            if (packet.type() == ClientboundPackets26_3.ADD_ENTITY || packet.type() == ClientboundPackets26_3.REMOVE_ENTITIES
                    || packet.type() == ClientboundPackets26_3.ENTITY_POSITION_SYNC) {
                this.entities(packet);
            }
            return;
        }
        final ByteBuf buffer = Unpooled.wrappedBuffer(packet.data());
        // The channel string is read first; the rest of the buffer is the body.
        final String channel = Types.STRING.read(buffer);
        final byte[] body = ByteBufUtil.getBytes(buffer);
        System.out.println("  translator -> client  CUSTOM_PAYLOAD " + channel + " " + hex(body));
        if (channel.equals("minecraft:register") || channel.equals("minecraft:unregister")) {
            // Register and unregister bodies are NUL-separated, and empty names, such as after a
            // trailing NUL, are dropped.
            final List<Identifier> channels = Arrays.stream(new String(body, StandardCharsets.UTF_8).split("\0")).filter(name -> !name.isEmpty()).map(Identifier::parse).toList();
            System.out.println("  client received       " + channel + " " + channels);
            ClientNetworking.channels(channels, channel.equals("minecraft:register"));
        } else {
            final Identifier id = Identifier.parse(channel);
            // A payload is decoded and delivered only when a codec is registered and the client
            // has a receiver; otherwise it is printed as having none.
            final boolean received = PayloadTypeRegistry.clientboundPlay().get(id) != null && ClientNetworking.received().contains(id);
            System.out.println("  client received       " + channel + " " + (received ? decode(PayloadTypeRegistry.clientboundPlay(), id, body) : "(no receiver)"));
            if (received) ClientNetworking.receive(id, body);
        }
        // A receiver may open or close a screen, so the screen is printed after each payload.
        this.screen();
    }

    /**
     * The game's side of a container's contents: the open menu of that id takes the items and the
     * carried stack; then what the add-on's mixin adds to it runs.
     */
    private void containerContent(final byte[] body) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), null);
        final int id = buffer.readVarInt();
        buffer.readVarInt(); // State id
        final AbstractContainerMenu menu = this.minecraft.player.containerMenu;
        for (int slot = 0, count = buffer.readVarInt(); slot < count; slot++) {
            final ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            // Slots are decoded even when the menu or slot does not match, so the buffer stays
            // aligned for the carried stack that follows.
            if (menu.containerId == id && slot < menu.slots.size()) menu.slots.get(slot).set(stack);
        }
        // The carried stack comes after all slots and is read only for the matching menu.
        if (menu.containerId == id) menu.setCarried(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        // The add-on hook runs for every window id, even one that matches no open menu.
        BedrockNativeContainers.contents(this.minecraft.getConnection(), id);
    }

    /**
     * The game's side of the play join and of a respawn: the player takes the login's entity id,
     * the level the dimension and the game mode the spawn info's.
     */
    private void join(final UserConnection.Packet packet) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(packet.data());
        final LocalPlayer player = this.minecraft.player;
        final boolean login = packet.type() == ClientboundPackets26_3.LOGIN;
        // Only LOGIN has these leading fields; RESPAWN starts directly at the dimension type.
        if (login) {
            player.setId(buffer.readInt());
            buffer.readBoolean(); // Hardcore
            Types.STRING_ARRAY.read(buffer); // Dimensions
            for (int i = 0; i < 3; i++) Types.VAR_INT.readPrimitive(buffer); // Max players, view and simulation distance
            // Three booleans of one byte each.
            buffer.skipBytes(3); // Reduced debug info, respawn screen, limited crafting
        }
        Types.VAR_INT.readPrimitive(buffer); // Dimension type
        final Identifier dimension = Identifier.parse(Types.STRING.read(buffer));
        // The dimension key is made in the overworld key's registry, under the name the packet
        // gives.
        this.minecraft.level.setDimension(new ResourceKey<>(Level.OVERWORLD.registry(), dimension));
        buffer.readLong(); // Hashed seed
        // The game mode is a byte id; it sets the local game mode, not the player.
        final GameType mode = GameType.byId(buffer.readByte());
        this.minecraft.gameMode.setLocalMode(mode);
        // The game makes a new player on a respawn, with its full health after a death, and closes
        // the death screen.
        if (!login && player.isDeadOrDying()) player.setHealth(20.0F);
        if (!login && this.minecraft.gui.screen() instanceof DeathScreen) this.minecraft.setScreenAndShow(null);
        System.out.println((login ? "  client joins          " : "  client respawns       ") + "entity " + player.getId() + " in " + dimension + ", " + mode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The game answers a ping with a pong of the same id.
     */
    private void pong(final byte[] id) {
        System.out.println("  client sent           PONG " + hex(id));
        // The pong body is the ping's bytes, unchanged.
        this.user.receiveServerbound(ServerboundPackets26_3.PONG, Unpooled.wrappedBuffer(id));
    }

    /**
     * The game's side of a system chat message: its text component (the text of its root), then
     * whether it goes to the action bar.
     */
    private void systemChat(final byte[] body) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(body);
        final String text = text(Types.TAG.read(buffer));
        // Only the component's plain text reaches the chat listener; the boolean after it selects
        // the action bar.
        this.minecraft.gui.chatListener().handleSystemMessage(Component.literal(text), buffer.readBoolean());
    }

    /**
     * The game's side of the player's death (its entity id, then the message): with the add-on's
     * mixin at the handler's start, the connection's death screen state takes the death screen of
     * a dying player on a Bedrock connection; otherwise the death screen opens, or the player
     * respawns where the game shows none.
     */
    private void combatKill(final byte[] body) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(body);
        final LocalPlayer player = this.minecraft.player;
        // A death message for any other entity id is ignored.
        if (Types.VAR_INT.readPrimitive(buffer) != player.getId()) return;
        final DeathScreen screen = new DeathScreen(Component.literal(text(Types.TAG.read(buffer))), this.minecraft.level.getLevelData().isHardcore(), player);
        // The Bedrock death screen state is used only on a Bedrock connection and only while the
        // player is dead or dying.
        final boolean bedrock = BedrockInputPermissions.isBedrockConnection() && player.isDeadOrDying();
        // Where the game shows no death screen, the Bedrock state respawns instead of the game.
        // Otherwise the state may take the screen, and if it does not, the vanilla death screen
        // opens.
        if (!player.shouldShowDeathScreen()) {
            if (bedrock) this.listener.bedrockDeathScreens().respawn(this.listener, this.listener, player, null);
            else player.respawn();
        } else if (!bedrock || !this.listener.bedrockDeathScreens().receive(this.listener, this.listener, player, this.minecraft.gui.screen(), screen)) {
            this.minecraft.setScreenAndShow(screen);
        }
    }

    /**
     * The game's side of an added entity (id, UUID, type, position), removed entities and an
     * entity's position: the level makes the entity of that type, takes them out or moves it.
     */
    private void entities(final UserConnection.Packet packet) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(packet.data());
        final Level level = this.minecraft.level;
        if (packet.type() == ClientboundPackets26_3.REMOVE_ENTITIES) {
            // The removed ids come as a VarInt array, and each one is removed and printed.
            for (final int id : Types.VAR_INT_ARRAY_PRIMITIVE.read(buffer)) {
                level.removeEntity(id);
                System.out.println("  client level          entity " + id + " removed");
            }
            return;
        }
        final int id = Types.VAR_INT.readPrimitive(buffer);
        final Entity entity;
        if (packet.type() == ClientboundPackets26_3.ADD_ENTITY) {
            final UUID uuid = Types.UUID.read(buffer);
            // The entity type comes from the registry by its VarInt id; the level creates the
            // entity, and the packet's id and UUID are then set on it.
            entity = EntityTypes.REGISTRY.byId(Types.VAR_INT.readPrimitive(buffer)).create(level);
            entity.setId(id);
            entity.setUUID(uuid);
            level.addEntity(entity);
        } else {
            entity = level.getEntity(id);
            // A position sync for an entity the level does not have is dropped.
            if (entity == null) return;
        }
        // The three position doubles follow the type for an added entity and the id for a position
        // sync.
        entity.setPos(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        System.out.println("  client level          entity " + id + " " + entity.getType() + " at " + entity.position());
    }

    /**
     * The game's side of a pushed server pack: it is downloaded, checked against its SHA-1 and
     * loaded as a server pack, which reloads the client's resources with every server pack it
     * keeps; each step is reported, then the actors the accepted packs define (none are printed
     * without them).
     */
    private void acceptPack(final byte[] body) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(body);
        final UUID id = Types.UUID.read(buffer);
        final String url = Types.STRING.read(buffer);
        final String sha1 = Types.STRING.read(buffer);
        // Statuses go out as accepted (3), downloaded (4), failed download (2) or successfully
        // loaded (0), as the printed names say.
        this.packStatus(id, 3, "accepted");
        final Map<String, byte[]> files = new HashMap<>();
        try (HttpClient http = HttpClient.newHttpClient()) {
            final byte[] zip = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            // The download's SHA-1, formatted as lowercase hex, must equal the pushed hash string,
            // or the pack is reported as failed and not loaded.
            if (!sha1.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)))) {
                this.packStatus(id, 2, "failed download");
                return;
            }
            try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
                // Every zip entry is read into memory under its path; a directory entry gets an
                // empty array.
                for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) files.put(entry.getName(), entries.readAllBytes());
            }
        } catch (final IOException | InterruptedException | NoSuchAlgorithmException e) {
            // A network or digest failure ends the pack handling with an exception, after only
            // accepted has been reported.
            throw new IllegalStateException(e);
        }
        this.packStatus(id, 4, "downloaded");
        System.out.println("  client loads          server pack " + id + " (" + files.size() + " files)");
        // The pack resources read from the in-memory map; a path missing from it returns null.
        this.serverPacks.put(id, new PackResources() {
            @Override
            public IoSupplier<InputStream> getRootResource(final String... path) {
                return this.file(String.join("/", path));
            }

            @Override
            public IoSupplier<InputStream> getResource(final PackType type, final Identifier file) {
                // Assets live under assets/namespace/path, and the pack type is not used.
                return this.file("assets/" + file.getNamespace() + "/" + file.getPath());
            }

            @Override
            public PackLocationInfo location() {
                return new PackLocationInfo("server/" + id, PackSource.SERVER);
            }

            private IoSupplier<InputStream> file(final String path) {
                final byte[] data = files.get(path);
                return data == null ? null : () -> new ByteArrayInputStream(data);
            }
        });
        // The reload gets every server pack kept so far, in arrival order, not only the new one.
        this.minecraft.getResourceManager().reload(List.copyOf(this.serverPacks.values()));
        // What the reload listeners sent is carried across before loaded is reported.
        this.pump();
        this.packStatus(id, 0, "successfully loaded");
        final ResourcePackStorage actors = BedrockActorResources.get();
        // Actors are printed only when the add-on has resources with at least one entity, and
        // their ids are sorted.
        if (actors != null && !actors.getEntities().entities().isEmpty()) System.out.println("  client pack actors    " + new TreeSet<>(actors.getEntities().entities().keySet()) + " from " + this.serverPacks.size() + " server packs");
    }

    /**
     * The game's respawn request goes to the translator: its action.
     */
    private void clientCommand(final ServerboundClientCommandPacket command) {
        System.out.println("  client sent           CLIENT_COMMAND " + command.action());
        final ByteBuf buffer = Unpooled.buffer();
        // The action's ordinal is sent as a VarInt.
        Types.VAR_INT.writePrimitive(buffer, command.action().ordinal());
        this.user.receiveServerbound(ServerboundPackets26_3.CLIENT_COMMAND, buffer);
    }

    /**
     * The game's attack goes to the translator: the entity, the attack action (1) and whether the
     * player sneaks.
     */
    private void attack(final ServerboundInteractPacket attack) {
        System.out.println("  client sent           INTERACT attack entity " + attack.entityId());
        final ByteBuf buffer = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(buffer, attack.entityId());
        Types.VAR_INT.writePrimitive(buffer, 1);
        buffer.writeBoolean(attack.usingSecondaryAction());
        this.user.receiveServerbound(ServerboundPackets26_3.INTERACT, buffer);
    }

    /**
     * Loads each bitmap provider of the default and unicode fonts as the game does, with the
     * add-on's mixin around it (HEAD: owned Unicode pages; RETURN: owned bitmap atlases), and
     * prints which loader served each page and its first glyph.
     */
    private static void loadBitmapFonts(final ResourceManager resources) {
        for (final Identifier font : List.of(Identifier.parse("minecraft:default"), Identifier.parse("viabedrock:unicode"))) {
            for (final Resource definition : resources.getResourceStack(font.withPrefix("font/").withSuffix(".json"))) {
                try (Reader reader = new InputStreamReader(definition.open(), StandardCharsets.UTF_8)) {
                    for (final JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("providers")) {
                        final JsonObject provider = element.getAsJsonObject();
                        if (!provider.get("type").getAsString().equals("bitmap")) continue;
                        final Identifier file = Identifier.parse(provider.get("file").getAsString());
                        // Each chars row becomes an array of its code points, so a character
                        // outside the BMP counts as one cell.
                        final int[][] grid = provider.getAsJsonArray("chars").asList().stream().map(row -> row.getAsString().codePoints().toArray()).toArray(int[][]::new);
                        // The height defaults to 8 when the provider gives none; ascent has no
                        // default.
                        final BitmapProvider.Definition page = new BitmapProvider.Definition(file, provider.has("height") ? provider.get("height").getAsInt() : 8, provider.get("ascent").getAsInt(), grid);
                        // A Unicode page the add-on owns is loaded by its loader in place of the
                        // game's; a bitmap it owns then wraps whatever was loaded.
                        GlyphProvider glyphs = BedrockBitmapFont.ownsUnicode(file)
                            ? BedrockBitmapFont.loadUnicode(resources, file, grid, page.height(), page.ascent()) : page.load(resources);
                        if (BedrockBitmapFont.ownsBitmap(file)) glyphs = BedrockBitmapFont.loadBitmap(glyphs, resources, file, grid);
                        // The first nonzero code point in the grid is the sample; a grid of only
                        // zeros samples 0.
                        final int first = Arrays.stream(grid).flatMapToInt(Arrays::stream).filter(c -> c != 0).findFirst().orElse(0);
                        final UnbakedGlyph glyph = glyphs.getGlyph(first);
                        System.out.println("  client font           " + font + " " + file + ": " + glyphs.getClass().getSimpleName()
                            + (glyph == null ? ", no glyphs" : String.format(", U+%04X advance %s", first, glyph.info().getAdvance())));
                        glyphs.close();
                    }
                } catch (final IOException | RuntimeException e) {
                    System.out.println("  client font           " + font + " failed: " + e);
                }
            }
        }
    }

    private void packStatus(final UUID id, final int action, final String name) {
        System.out.println("  client sent           RESOURCE_PACK " + id + " " + name);
        final ByteBuf buffer = Unpooled.buffer();
        // The status is the pack's UUID, then the action as a VarInt.
        Types.UUID.write(buffer, id);
        Types.VAR_INT.writePrimitive(buffer, action);
        this.user.receiveServerbound(ServerboundPackets26_3.RESOURCE_PACK, buffer);
    }

    /**
     * A click on a server dialog goes to the translator: its id, then its NBT payload with a
     * length before it.
     */
    private void clickAction(final ServerboundCustomClickActionPacket click) {
        final ByteArrayOutputStream nbt = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(nbt)) {
            // An empty payload is written as the single tag type byte 0; otherwise the tag type
            // byte comes first, then the tag body, with no tag name.
            if (click.payload().isEmpty()) {
                output.writeByte(0);
            } else {
                output.writeByte(click.payload().get().getId());
                click.payload().get().write(output);
            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  client sent           CUSTOM_CLICK_ACTION " + click.id() + " " + hex(nbt.toByteArray()));
        final ByteBuf buffer = Unpooled.buffer();
        Types.STRING.write(buffer, click.id().toString());
        Types.BYTE_ARRAY_PRIMITIVE.write(buffer, nbt.toByteArray());
        this.user.receiveServerbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, buffer);
    }

    /**
     * The game's side of an opened chest menu (generic_9x1 to generic_9x6) or furnace: its menu
     * becomes the player's and its container screen opens. Other menus are not shown here.
     */
    private void openMenu(final byte[] body) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(body);
        final int id = Types.VAR_INT.readPrimitive(buffer);
        final int type = Types.VAR_INT.readPrimitive(buffer);
        final String title = text(Types.TAG.read(buffer));
        final LocalPlayer player = this.minecraft.player;
        // Type 14 opens a furnace menu, and types 0 to 5 open chest menus of type + 1 rows; type
        // 2, for example, gives 3 rows and 27 slots.
        if (type == 14) {
            final FurnaceMenu menu = new FurnaceMenu(id, player.getInventory());
            player.containerMenu = menu;
            this.minecraft.setScreenAndShow(new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal(title)) {
            });
            return;
        }
        // Any other type opens no menu and leaves the current screen as it is.
        if (type > 5) return;
        final ChestMenu menu = new ChestMenu(id, player.getInventory(), new SimpleContainer((type + 1) * 9), type + 1);
        player.containerMenu = menu;
        this.minecraft.setScreenAndShow(new ChestScreen(menu, player.getInventory(), Component.literal(title)));
    }

    /**
     * The game's side of a server dialog sent whole (not a registry entry): its screen opens.
     */
    private void showDialog(final byte[] body) {
        final ByteBuf buffer = Unpooled.wrappedBuffer(body);
        // A leading VarInt of 0 marks a dialog sent whole; any other value refers to a registry
        // entry and is skipped.
        if (Types.VAR_INT.readPrimitive(buffer) != 0) return;
        // A tag that is not a compound opens no screen.
        if (Types.TAG.read(buffer) instanceof final CompoundTag dialog) this.minecraft.setScreenAndShow(new DialogScreen(dialog));
    }

    /**
     * A click on a container screen goes to the translator: window, state id, slot, button and
     * click type, then no predicted slots and an empty carried stack.
     */
    private void containerClick(final ServerboundContainerClickPacket click) {
        System.out.println("  client sent           CONTAINER_CLICK window " + click.containerId() + " slot " + click.slotNum() + " button " + click.buttonNum() + " " + click.containerInput());
        final ByteBuf buffer = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(buffer, click.containerId());
        Types.VAR_INT.writePrimitive(buffer, click.stateId());
        buffer.writeShort(click.slotNum());
        buffer.writeByte(click.buttonNum());
        Types.VAR_INT.writePrimitive(buffer, click.containerInput().ordinal());
        Types.VAR_INT.writePrimitive(buffer, 0);
        buffer.writeBoolean(false);
        this.user.receiveServerbound(ServerboundPackets26_3.CONTAINER_CLICK, buffer);
    }

    /**
     * Prints the chat lines the client shows since the last call, then the screen it closed or
     * opened.
     */
    private void screen() {
        final List<Component> chat = this.minecraft.gui.chatListener().messages();
        // Each new chat line is printed once, in order.
        for (; this.chatLines < chat.size(); this.chatLines++) System.out.println("  chat shows            " + chat.get(this.chatLines).getString());
        final Screen current = this.minecraft.gui.screen();
        // Nothing prints unless the screen differs from the last printed one.
        if (current == this.screen) return;
        if (this.screen != null) System.out.println("  screen closed         " + this.screen.getClass().getSimpleName());
        if (current != null) System.out.println("  screen opened         " + current.getClass().getSimpleName() + (current.getTitle() == null ? "" : " \"" + current.getTitle().getString() + "\""));
        this.screen = current;
    }

    /**
     * The payload as the client's codec reads it.
     */
    private static String decode(final PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, final Identifier channel, final byte[] body) {
        return String.valueOf(registry.get(channel).decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), null)));
    }

    /** The plain text of a text component: a string, or its text, or its translation key with its arguments' texts. */
    private static String text(final Tag component) {
        // Examples: a plain string tag returns itself; {text: "Hi"} gives "Hi"; {translate:
        // "death.x", with: ["Steve"]} gives "death.x[Steve]".
        if (component instanceof final StringTag string) return string.getValue();
        if (!(component instanceof final CompoundTag compound)) return "";
        final String text = compound.getString("text", compound.getString("translate", ""));
        // When both text and translate are present, text wins and the with arguments are ignored.
        return compound.contains("text") || !(compound.get("with") instanceof final ListTag<?> with) ? text : text + with.stream().map(ExampleHost::text).toList();
    }

    private static ByteBuf body(final String[] parts) {
        // Whitespace inside the hex is removed, so a body may be split into groups; a line with no
        // body gives an empty buffer.
        return Unpooled.wrappedBuffer(HexFormat.of().parseHex(parts.length > 2 ? parts[2].replaceAll("\\s", "") : ""));
    }

    private static String hex(final byte[] bytes) {
        return ByteBufUtil.hexDump(bytes);
    }

    /**
     * The game's screen of a server dialog: a text field for each text input (the other inputs keep
     * their initial values), then a button for each action, 24 GUI units apart from y 40, 200
     * wide in the middle. An action sends its click, a dynamic one with the inputs' values by key,
     * and closes the dialog; Escape runs the exit action.
     */
    private static final class DialogScreen extends Screen {

        private final CompoundTag dialog;
        private final Map<String, EditBox> texts = new HashMap<>();

        private DialogScreen(final CompoundTag dialog) {
            super(Component.literal(text(dialog.get("title"))));
            this.dialog = dialog;
        }

        @Override
        protected void init() {
            // Widgets are stacked from y 40 in steps of 24: two text inputs sit at 40 and 64, and
            // the first button at 88.
            int y = 40;
            for (final CompoundTag input : this.list("inputs")) {
                // Only text inputs get a widget, and run reads the other inputs from their initial
                // values.
                if (!input.getString("type", "").equals("minecraft:text")) continue;
                final EditBox box = new EditBox(this.font, (this.width - 200) / 2, y, 200, 20, Component.literal(text(input.get("label"))));
                // The maximum length defaults to 32 and the initial value to empty.
                box.setMaxLength(input.getInt("max_length", 32));
                box.setValue(input.getString("initial", ""));
                // Text boxes are kept by input key, so run can read the typed values.
                this.texts.put(input.getString("key"), this.addRenderableWidget(box));
                y += 24;
            }
            final List<CompoundTag> buttons = new ArrayList<>(this.list("actions"));
            // Buttons from the actions list come first, then any single-button keys in this order,
            // so a confirmation's yes comes before its no.
            for (final String key : List.of("yes", "no", "action", "exit_action")) {
                if (this.dialog.get(key) instanceof final CompoundTag button) buttons.add(button);
            }
            for (final CompoundTag button : buttons) {
                this.addRenderableWidget(Button.builder(Component.literal(text(button.get("label"))), pressed -> this.run(button.getCompoundTag("action")))
                        .bounds((this.width - 200) / 2, y, 200, 20).build());
                y += 24;
            }
        }

        @Override
        public void onClose() {
            // Escape runs exit_action, else no, else action; with none of these present, the
            // screen closes as a plain screen.
            final Tag exit = this.dialog.get(this.dialog.contains("exit_action") ? "exit_action" : this.dialog.contains("no") ? "no" : "action");
            if (exit instanceof final CompoundTag button) this.run(button.getCompoundTag("action"));
            else super.onClose();
        }

        private void run(final CompoundTag action) {
            final net.minecraft.nbt.Tag payload;
            // A dynamic custom action sends every input's value under its key, not a fixed
            // payload.
            if (action.getString("type", "").endsWith("dynamic/custom")) {
                final net.minecraft.nbt.CompoundTag values = new net.minecraft.nbt.CompoundTag();
                for (final CompoundTag input : this.list("inputs")) {
                    final String key = input.getString("key");
                    values.put(key, switch (input.getString("type", "")) {
                        case "minecraft:text" -> net.minecraft.nbt.StringTag.valueOf(this.texts.get(key).getValue());
                        case "minecraft:boolean" -> net.minecraft.nbt.ByteTag.valueOf(input.getByte("initial", (byte) 0) != 0);
                        // A number range sends its initial value, else its start, else 0.
                        case "minecraft:number_range" -> new net.minecraft.nbt.FloatTag(input.getFloat("initial", input.getFloat("start", 0F)));
                        // Any other input type sends the id of the first option marked initial, or
                        // "" when none is.
                        default -> net.minecraft.nbt.StringTag.valueOf(this.list(input, "options").stream().filter(option -> option.getByte("initial", (byte) 0) != 0)
                                .map(option -> option.getString("id")).findFirst().orElse(""));
                    });
                }
                payload = values;
            } else {
                // Any other action sends its compound payload converted to the game's tags, or
                // nothing when it has none.
                payload = action.get("payload") instanceof final CompoundTag compound ? game(compound) : null;
            }
            this.minecraft.getConnection().send(new ServerboundCustomClickActionPacket(Identifier.parse(action.getString("id")), Optional.ofNullable(payload)));
            // The dialog always closes after sending its click.
            this.minecraft.setScreenAndShow(null);
        }

        private List<CompoundTag> list(final String key) {
            return this.list(this.dialog, key);
        }

        private List<CompoundTag> list(final CompoundTag tag, final String key) {
            // A missing key, or one that is not a list, gives an empty list.
            return tag.get(key) instanceof final ListTag<?> list ? list.getValue().stream().map(CompoundTag.class::cast).toList() : List.of();
        }

        /** The game's copy of a payload of strings, bytes, ints and floats. */
        private static net.minecraft.nbt.CompoundTag game(final CompoundTag tag) {
            final net.minecraft.nbt.CompoundTag copy = new net.minecraft.nbt.CompoundTag();
            // Strings, bytes, floats and nested compounds are copied as the same kinds; any other
            // number is copied as an int tag.
            tag.forEach(entry -> copy.put(entry.getKey(), switch (entry.getValue()) {
                case final StringTag value -> net.minecraft.nbt.StringTag.valueOf(value.getValue());
                case final ByteTag value -> new net.minecraft.nbt.ByteTag(value.getValue());
                case final FloatTag value -> new net.minecraft.nbt.FloatTag(value.getValue());
                case final CompoundTag value -> game(value);
                default -> new net.minecraft.nbt.IntTag(((NumberTag) entry.getValue()).asInt());
            }));
            return copy;
        }

    }

    /**
     * The game's packet listener with what the add-on's mixins add to it: the connection's death
     * screen state, and the native attack sent in place of the game's attack where the server
     * takes it (the game sends an attack only from its game mode's attack).
     */
    private static final class PacketListener extends ClientPacketListener implements BedrockDeathScreenUpdates.Owner {

        private final BedrockDeathScreenUpdates deathScreens = new BedrockDeathScreenUpdates();

        private PacketListener(final Minecraft minecraft, final Connection connection, final GameProfile profile) {
            super(minecraft, connection, profile);
        }

        @Override
        public BedrockDeathScreenUpdates bedrockDeathScreens() {
            return this.deathScreens;
        }

        @Override
        public void send(final Packet<?> packet) {
            // When the add-on's actor attack returns true, the game's interact is not sent,
            // because the native attack has gone instead.
            if (packet instanceof final ServerboundInteractPacket attack && BedrockActorPicking.attack(this.minecraft.level.getEntity(attack.entityId()))) return;
            super.send(packet);
        }

    }

    /**
     * The game's death screen with what the add-on's mixins add to it: the accessor of its player,
     * hardcore flag, death message and buttons, and while a Bedrock respawn is pending, the buttons
     * held inactive (after init and each tick) and the exit button's handler swallowed.
     */
    private static final class DeathScreen extends net.minecraft.client.gui.screens.DeathScreen implements DeathScreenAccess {

        private DeathScreen(final Component causeOfDeath, final boolean hardcore, final LocalPlayer player) {
            super(causeOfDeath, hardcore, player);
        }

        @Override
        protected void init() {
            super.init();
            this.retainPendingControls();
        }

        @Override
        public void tick() {
            super.tick();
            this.retainPendingControls();
        }

        private void retainPendingControls() {
            // Run after both init and tick, so the buttons stay inactive for as long as the
            // respawn is pending.
            if (BedrockDeathScreenUpdates.respawning(this)) this.bedrockDeathButtons().forEach(button -> button.active = false);
        }

        /** The exit button's handler, swallowed while a Bedrock respawn is pending. */
        @Override
        protected void handleExitToTitleScreen() {
            // While a respawn is pending, the exit button does nothing.
            if (!BedrockDeathScreenUpdates.respawning(this)) super.handleExitToTitleScreen();
        }

        @Override
        public LocalPlayer bedrockDeathPlayer() {
            // The accessors read the game's DeathScreen fields by name through field, and a
            // missing field surfaces as an IllegalStateException.
            return (LocalPlayer) this.field("player", null);
        }

        @Override
        public boolean bedrockDeathHardcore() {
            return (Boolean) this.field("hardcore", null);
        }

        @Override
        public Component bedrockDeathReason() {
            return (Component) this.field("causeOfDeath", null);
        }

        @Override
        public void bedrockDeathReason(final Component reason) {
            this.field("causeOfDeath", reason);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Button> bedrockDeathButtons() {
            return (List<Button>) this.field("exitButtons", null);
        }

        /** The death screen's field of that name, as the accessor reads it; set first when a value is given. */
        private Object field(final String name, final Object value) {
            try {
                // The field is looked up on the game's DeathScreen, where it is declared, not on
                // this subclass.
                final Field field = net.minecraft.client.gui.screens.DeathScreen.class.getDeclaredField(name);
                field.setAccessible(true);
                // A null value means read only, so every getter and the reason setter go through
                // this one method.
                if (value != null) field.set(this, value);
                return field.get(this);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

    }

    /**
     * The game's screen of a chest menu.
     */
    private static final class ChestScreen extends AbstractContainerScreen<ChestMenu> {

        private ChestScreen(final ChestMenu menu, final Inventory inventory, final Component title) {
            super(menu, inventory, title);
        }

    }

}
