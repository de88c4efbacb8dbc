// Stand-in for the game's net.minecraft.client.Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.chat.ChatAbilities;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.network.PacketProcessor;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client shell: one instance holding the player, level, options, GUI and font. Work handed to
 * {@link #execute} from other threads runs on the next {@link #tick}; {@link #tick} also runs the
 * registered tick callbacks and the current screen's tick.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;
    private final Thread gameThread = Thread.currentThread();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<UUID> blockedPlayers = new HashSet<>();
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final PalettedTextureManager palettedTextureManager = new PalettedTextureManager();
    private final PacketProcessor packetProcessor = new PacketProcessor(this.gameThread);
    /**
     * A fixed offline name and UUID; the game takes the user from its launch arguments.
     */
    private final User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private Entity cameraEntity;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private GuiEventListener textInput;

    public Minecraft() {
        instance = this;
    }

    /** The running client, created on first use. */
    public static synchronized Minecraft getInstance() {
        // Creates a client on the first call; the game's getInstance only returns the one built at
        // launch.
        if (instance == null) new Minecraft();
        return instance;
    }

    public ClientPacketListener getConnection() {
        return this.player == null ? null : this.player.connection;
    }

    public Entity getCameraEntity() {
        // Falls back to the player when unset; the game sets the player as the camera entity
        // itself.
        return this.cameraEntity != null ? this.cameraEntity : this.player;
    }

    public void setCameraEntity(final Entity entity) {
        this.cameraEntity = entity;
    }

    public Window getWindow() {
        return this.window;
    }

    public User getUser() {
        return this.user;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public AtlasManager getAtlasManager() {
        return this.atlasManager;
    }

    public PalettedTextureManager getPalettedTextureManager() {
        return this.palettedTextureManager;
    }

    /** The client's resources; {@code reload} on it swaps the pack stack. */
    public ReloadableResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public DeltaTracker getDeltaTracker() {
        // Always a full tick, so anything interpolated between ticks lands on the current tick's
        // values; the game's tracker gives the fraction of the frame.
        return DeltaTracker.ONE;
    }

    public PacketProcessor packetProcessor() {
        return this.packetProcessor;
    }

    /** Shows the screen (or none) through the GUI. */
    public void setScreenAndShow(final net.minecraft.client.gui.screens.Screen screen) {
        this.gui.setScreen(screen);
    }

    /**
     * Leaves the server, as the game does when the player leaves or the connection ends: the link
     * closes, the mod loader ends the play connection (its DISCONNECT), the level and player are
     * cleared and the open screen closes.
     */
    public void disconnect() {
        final ClientPacketListener listener = this.getConnection();
        if (listener == null || !listener.getConnection().isConnected()) return;
        listener.getConnection().disconnect();
        ClientNetworking.disconnect();
        this.level = null;
        this.player = null;
        this.setScreenAndShow(null);
    }

    /** A multiplayer client never pauses the game. */
    public boolean isPaused() {
        return false;
    }

    public ChatAbilities computeChatAbilities() {
        return new ChatAbilities(this.options.chatVisible);
    }

    public boolean isBlocked(final UUID player) {
        return this.blockedPlayers.contains(player);
    }

    public void setBlocked(final UUID player, final boolean blocked) {
        if (blocked) this.blockedPlayers.add(player);
        else this.blockedPlayers.remove(player);
    }

    /** Records which listener currently takes text input (null when none). */
    public void onTextInputFocusChange(final GuiEventListener listener, final boolean focused) {
        if (focused) this.textInput = listener;
        else if (this.textInput == listener) this.textInput = null;
    }

    public GuiEventListener textInput() {
        return this.textInput;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.gameThread;
    }

    /** Runs the task now on the game thread, otherwise queues it for the next tick. */
    @Override
    public void execute(final Runnable task) {
        if (this.isSameThread()) task.run();
        else this.tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) task.run();
    }

    /** One client tick: queued tasks, start callbacks, the screen's tick or the key bindings, end callbacks. */
    public void tick() {
        this.runAllTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (this.gui.screen() != null) this.gui.screen().tick();
        else this.handleKeybinds();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** With no screen open, the inventory key opens the player's inventory screen. */
    private void handleKeybinds() {
        // Only the inventory key is handled here; the game also handles hotbar, drop, chat,
        // perspective and other bindings.
        while (this.options.keyInventory.consumeClick()) {
            if (this.player != null) this.setScreenAndShow(new net.minecraft.client.gui.screens.inventory.InventoryScreen(this.player));
        }
    }
}
