/*
 * Plays Bedrock emotes for the local player and for other players on the current connection,
 * feeding an emote wheel, custom network payloads and per-frame bone animation. Per-account state
 * (wardrobe items, wheel ids, names, downloaded assets) is reset in tick when the selected account
 * changes, while per-connection state (playing emotes, advertised lists, names, chat policy) is
 * reset by synchronizeConnection when the game connection or the protocol connection changes.
 * Incoming plays are queued while the wheel loads, replayed when refresh finishes, resolved
 * through the asset cache and stored by start. Renderers call sample each frame, and tick sends a
 * Stop action once the local emote ends. Generation counters make late async results from an older
 * account or refresh do nothing.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.BedrockEmoteWheelScreen;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.util.Pair;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.api.model.EmoteAction;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;

/**
 * Async completions re-enter through Minecraft.execute before touching the maps; connection and
 * localEmoting are volatile because isLocalEmoting reads them.
 */
public final class BedrockEmotePlayback {
    /**
     * Each press is handled in tick, which opens the emote wheel only when emotes are enabled and
     * no screen is open.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.viafabricplus-bedrock.emote",
            5,
            KeyMapping.Category.MULTIPLAYER
    );
    /**
     * Player UUID to the emote that player is playing; entries go away on expiry, stop, movement,
     * input cancel or a connection reset.
     */
    private static final Map<UUID, Playing> PLAYING = new HashMap<>();
    /**
     * Wardrobe emote items keyed by pack id parsed as a UUID; filled by refresh and cleared on an
     * account change.
     */
    private static final Map<UUID, BedrockCharacterProfiles.WardrobeItem> ITEMS = new HashMap<>();
    /**
     * Insertion order lets asset evict the oldest entry first; failed futures are kept here so
     * unavailable can report the slot.
     */
    private static final Map<UUID, CompletableFuture<BedrockEmotes.Emote>> ASSETS = new LinkedHashMap<>();
    /**
     * Emotes each player has advertised; a player with no entry accepts any emote in receive, but
     * a listed player only accepts listed ones.
     */
    private static final Map<UUID, List<UUID>> AVAILABLE = new HashMap<>();
    private static final Map<UUID, String> NATIVE_NAMES = new HashMap<>();
    /**
     * Player to the nanoTime of that player's latest incoming play; a download completion starts
     * the emote only if its timestamp still matches, so a newer play supersedes an older one.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Per-player repeat state that picks the alternate message or suppresses the announcement.
     */
    private static final Map<UUID, BedrockEmoteMessages.Repeat> ANNOUNCEMENTS = new HashMap<>();
    /**
     * Bit value 2 in the flags passed to announce; when set, no chat line is shown.
     */
    private static final int MUTE_EMOTE_CHAT = 1 << 1;
    /**
     * Display name per wheel slot, blank until refresh fills it from the wardrobe.
     */
    private static List<String> names = List.of("", "", "", "");
    /**
     * Wheel entries may carry a "/" suffix; wheelId parses only the part before it.
     */
    private static List<String> wheel = BedrockCharacterProfiles.defaultEmoteIds();
    private static BedrockAuthManager account;
    private static volatile UserConnection connection;
    private static Connection networkConnection;
    /**
     * Incremented on an account change and on every refresh; async callbacks compare against the
     * value they captured.
     */
    private static long generation;
    private static boolean loading;
    private static boolean failed;
    private static volatile boolean localEmoting;
    /**
     * Null means nothing has been advertised since the last reset, which also forces the next
     * non-empty list to be sent.
     */
    private static UUID[] lastAdvertised;
    private static boolean sentLocalEmote;
    private static boolean policyReceived;
    /**
     * Starts muted and returns to muted on reset until a policy payload says otherwise.
     */
    private static boolean worldEmoteChatMuted = true;
    /**
     * Plays received while loading, capped at 32 by queue.
     */
    private static final ArrayDeque<Pending> PENDING = new ArrayDeque<>();

    private BedrockEmotePlayback() {
    }

    /**
     * Registers the three payload types and, for every play connection, handlers that run on the
     * client thread and ignore a payload once its listener is no longer the current one.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(
                NativeEmoteActionPayload.TYPE,
                NativeEmoteActionPayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                NativeEmotePayload.TYPE,
                NativeEmotePayload.CODEC
        );
        PayloadTypeRegistry.clientboundPlay().register(
                NativeEmotePolicyPayload.TYPE,
                NativeEmotePolicyPayload.CODEC
        );
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(NativeEmotePolicyPayload.TYPE, (payload, context) -> client.execute(() -> {
                if (client.getConnection() != listener) {
                    return;
                }
                // Synchronizing first wipes state left by an older connection, so the policy set
                // below is not cleared by a later synchronize.
                synchronizeConnection();
                worldEmoteChatMuted = payload.policy().muteChat();
                // Blank names are skipped so announce falls back to the tab list or the account
                // name.
                if (!payload.policy().name().isBlank()) {
                    NATIVE_NAMES.put(payload.policy().player(), payload.policy().name());
                }
                policyReceived = true;
            }));
            ClientPlayNetworking.registerReceiver(NativeEmotePayload.TYPE, (payload, context) -> client.execute(() -> {
                if (client.getConnection() != listener) {
                    return;
                }
                synchronizeConnection();
                switch (payload.message()) {
                    // Play payloads carry no UserConnection, so receive(Pending) skips the
                    // protocol-connection check for them.
                    case NativeEmotePayload.Play play -> queue(new Pending(
                            listener.getConnection(),
                            null,
                            play.player(),
                            play.emote(),
                            System.nanoTime(),
                            play.ticks(),
                            play.flags()
                    ));
                    case NativeEmotePayload.Available available -> {
                        AVAILABLE.put(available.player(), available.emotes());
                    }
                }
            }));
        });
        // Clears only when the closing connection is the tracked one; storing nulls makes the next
        // live connection trigger another reset.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            if (networkConnection == listener.getConnection()) {
                clearConnection(null, null);
            }
        });
        ServerboundPlayChannelEvents.REGISTER.register((listener, sender, client, channels) -> channelsChanged(client, listener, channels, true));
        ServerboundPlayChannelEvents.UNREGISTER.register((listener, sender, client, channels) -> channelsChanged(client, listener, channels, false));
    }

    /**
     * Reacts only for the current listener and only when the action channel is among the changed
     * ones. Any change forces a fresh advertisement. On unregister the local emote stops without
     * sending Stop, since sentLocalEmote is cleared, and if sending is no longer possible the
     * policy is dropped so enabled turns false.
     */
    static void channelsChanged(Minecraft client, ClientPacketListener listener, List<Identifier> channels, boolean registered) {
        if (client.getConnection() != listener || !channels.contains(NativeEmoteActionPayload.TYPE.id())) {
            return;
        }
        lastAdvertised = null;
        if (!registered) {
            if (client.player != null) {
                PLAYING.remove(client.player.getUUID());
            }
            localEmoting = false;
            sentLocalEmote = false;
            if (!ClientPlayNetworking.canSend(NativeEmoteActionPayload.TYPE)) {
                policyReceived = false;
                worldEmoteChatMuted = true;
            }
        }
    }

    /**
     * Compares both the game connection and the protocol user connection by identity with the
     * recorded ones; a change in either triggers a full per-connection reset. Entry points call it
     * first so state from two connections never mixes.
     */
    private static void synchronizeConnection() {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        Connection network = listener == null ? null : listener.getConnection();
        UserConnection current = ViaFabricPlus.api().userConnection();
        if (network != networkConnection || current != connection) {
            clearConnection(network, current);
        }
    }

    /**
     * Account-level data (ITEMS, ASSETS, wheel, names) survives, so the wheel stays loaded across
     * servers.
     */
    private static void clearConnection(Connection network, UserConnection current) {
        BedrockSoundPlayback.stop();
        BedrockParticlePlayback.stop();
        PLAYING.clear();
        AVAILABLE.clear();
        NATIVE_NAMES.clear();
        REQUESTS.clear();
        ANNOUNCEMENTS.clear();
        connection = current;
        networkConnection = network;
        PENDING.clear();
        lastAdvertised = null;
        localEmoting = false;
        sentLocalEmote = false;
        policyReceived = false;
        worldEmoteChatMuted = true;
    }

    /**
     * Runs each client tick: account switch, asset preloading, wheel key, expiry and input cancel,
     * then Stop and advertisement, in that order.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        synchronizeConnection();
        BedrockAuthManager selected = ViaFabricPlusBedrock.impl().account().get();
        if (selected != account) {
            BedrockSoundPlayback.stop();
            BedrockParticlePlayback.stop();
            account = selected;
            // Bumping generation makes pending refresh and download callbacks of the old account
            // return without effect.
            generation++;
            ITEMS.clear();
            ASSETS.clear();
            PLAYING.clear();
            wheel = BedrockCharacterProfiles.defaultEmoteIds();
            names = List.of("", "", "", "");
            REQUESTS.clear();
            ANNOUNCEMENTS.clear();
            // Cleared so refresh can start for the new account even while the old account was
            // still loading.
            loading = false;
            failed = false;
            if (account != null) {
                refresh();
            }
        }
        if (enabled()) {
            prepareWheelAssets();
        }
        // Drains every queued press so extra clicks do not reopen the wheel on later ticks.
        while (KEY.consumeClick()) {
            if (enabled() && minecraft.gui.screen() == null) {
                minecraft.gui.setScreen(new BedrockEmoteWheelScreen());
            }
        }
        PLAYING.entrySet().removeIf(entry -> entry.getValue().expired(System.nanoTime()));
        if (minecraft.player != null) {
            Input input = minecraft.player.input.keyPresses;
            // Any movement, jump, sneak, attack or use input cancels the local emote, as does
            // emotes becoming disabled.
            if (!enabled()
                || input.forward()
                || input.backward()
                || input.left()
                || input.right()
                || input.jump()
                || input.shift()
                || minecraft.options.keyAttack.isDown()
                || minecraft.options.keyUse.isDown()
            ) {
                PLAYING.remove(minecraft.player.getUUID());
            }
            localEmoting = PLAYING.containsKey(minecraft.player.getUUID());
        } else {
            localEmoting = false;
        }
        // Stop is sent once when a local emote ends for any reason; if sending is no longer
        // enabled the flag is just cleared.
        if (sentLocalEmote && !localEmoting) {
            if (enabled()) {
                ClientPlayNetworking.send(new NativeEmoteActionPayload(new EmoteAction.Stop()));
            }
            sentLocalEmote = false;
        }
        // Runs last so assets that finished during this tick are included.
        advertise();
    }

    /**
     * Only one refresh runs at a time; the new generation makes callbacks of any earlier refresh
     * return without effect. Wardrobe and item lists are fetched together and handled on the
     * client thread.
     */
    public static void refresh() {
        if (account == null || loading) {
            return;
        }
        loading = true;
        failed = false;
        long request = ++generation;
        BedrockCharacterProfiles.load(account)
                .thenCombine(BedrockCharacterProfiles.loadItems(account, BedrockCharacterProfiles.Category.EMOTES), (wardrobe, items) -> new AccountEmotes(items, BedrockCharacterProfiles.emoteIds(wardrobe, items)))
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    if (request != generation) {
                        return;
                    }
                    loading = false;
                    // A failure leaves the previous ITEMS, wheel and names in place and keeps
                    // PENDING queued.
                    failed = error != null;
                    if (error != null) {
                        ViaFabricPlusBedrock.impl().logger().warn("Could not load the Bedrock emote wheel", error);
                        return;
                    }
                    ITEMS.clear();
                    for (BedrockCharacterProfiles.WardrobeItem item : result.items()) {
                        // Only persona emote items are indexed; items whose pack id is not a UUID
                        // are skipped.
                        if (!"persona_emote".equals(item.type())) {
                            continue;
                        }
                        try {
                            ITEMS.put(UUID.fromString(item.packId()), item);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    wheel = result.wheel();
                    // Each slot takes the first item matching its wheel id, or "" when none
                    // matches, which makes wheelNames fall back to the asset title.
                    names = wheel.stream()
                            .map(id -> result.items().stream()
                                    .filter(item -> item.matches(id))
                                    .map(BedrockCharacterProfiles.WardrobeItem::name)
                                    .findFirst()
                                    .orElse(""))
                            .toList();
                    // Failed downloads are dropped so prepareWheelAssets retries them with the new
                    // item data.
                    ASSETS.entrySet().removeIf(entry -> entry.getValue().isCompletedExceptionally());
                    prepareWheelAssets();
                    // Plays held while loading are replayed through receive(Pending) directly, as
                    // loading is already false here.
                    while (!PENDING.isEmpty()) {
                        receive(PENDING.removeFirst());
                    }
                }));
    }

    /**
     * Cached futures are returned as is, failed ones included. Builtin emotes are never limited;
     * others need an account, allow at most 8 unfinished downloads and a cache of 128 entries.
     * Futures failed for these limits are not stored, so a later call tries again.
     */
    private static CompletableFuture<BedrockEmotes.Emote> asset(UUID id) {
        CompletableFuture<BedrockEmotes.Emote> cached = ASSETS.get(id);
        if (cached != null) {
            return cached;
        }
        if (BedrockEmotes.isBuiltin(id.toString())) {
            CompletableFuture<BedrockEmotes.Emote> future = BedrockEmotes.loadBuiltin(id);
            ASSETS.put(id, future);
            return future;
        }
        // Without a wardrobe item, such as another player's emote, the asset is fetched remotely
        // by id.
        BedrockCharacterProfiles.WardrobeItem item = ITEMS.get(id);
        if (account == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("This emote has no available account asset"));
        }
        if (ASSETS.values().stream().filter(future -> !future.isDone()).count() >= 8) {
            return CompletableFuture.failedFuture(new IllegalStateException("Too many Bedrock emote downloads are pending"));
        }
        // Removes at most one entry, and only a finished one that no wheel slot uses.
        if (ASSETS.size() >= 128) {
            // Evict the oldest finished asset that is not on the wheel
            Iterator<Map.Entry<UUID, CompletableFuture<BedrockEmotes.Emote>>> entries = ASSETS.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<UUID, CompletableFuture<BedrockEmotes.Emote>> entry = entries.next();
                if (entry.getValue().isDone() && IntStream.range(0, 4)
                        .noneMatch(index -> entry.getKey().equals(wheelId(index)))) {
                    entries.remove();
                    break;
                }
            }
            if (ASSETS.size() >= 128) {
                return CompletableFuture.failedFuture(new IllegalStateException("Too many Bedrock emote downloads are pending"));
            }
        }
        // Storing the future before it completes makes later calls share this download.
        CompletableFuture<BedrockEmotes.Emote> future = item == null
                ? BedrockEmotes.loadRemote(account, id)
                : BedrockEmotes.load(account, item);
        ASSETS.put(id, future);
        return future;
    }

    /**
     * True only for the protocol connection this class is tracking.
     */
    public static boolean isLocalEmoting(UserConnection user) {
        return user == connection && localEmoting;
    }

    /**
     * Requires a received policy, a player, the tracked connection still being current and the
     * action channel open.
     */
    public static boolean enabled() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener listener = minecraft.getConnection();
        return policyReceived
            && minecraft.player != null
            && listener != null
            && listener.getConnection() == networkConnection
            && ClientPlayNetworking.canSend(NativeEmoteActionPayload.TYPE);
    }

    /**
     * Sends the distinct ready wheel ids in slot order, only when the list changed. For slots A,
     * A, B not ready and an unparseable id, the list is [A]. An empty list is not sent until
     * something non-empty has been sent.
     */
    private static void advertise() {
        if (!enabled()) {
            return;
        }
        UUID[] ids = IntStream.range(0, 4)
                .filter(BedrockEmotePlayback::ready)
                .mapToObj(BedrockEmotePlayback::wheelId)
                .distinct()
                .toArray(UUID[]::new);
        if (Arrays.equals(lastAdvertised, ids) || lastAdvertised == null && ids.length == 0) {
            return;
        }
        ClientPlayNetworking.send(new NativeEmoteActionPayload(new EmoteAction.Available(List.of(ids))));
        lastAdvertised = ids;
    }

    /**
     * A slot with no future yet is not unavailable; only a failed download counts.
     */
    public static boolean unavailable(int slot) {
        CompletableFuture<BedrockEmotes.Emote> future = ASSETS.get(wheelId(slot));
        return future != null && future.isCompletedExceptionally();
    }

    /**
     * The wardrobe name wins; otherwise the loaded asset's title in the client language, otherwise
     * "".
     */
    public static List<String> wheelNames() {
        String language = Minecraft.getInstance().options.languageCode;
        return IntStream.range(0, 4)
                .mapToObj(slot -> {
                    if (!names.get(slot).isBlank()) {
                        return names.get(slot);
                    }
                    CompletableFuture<BedrockEmotes.Emote> future = ASSETS.get(wheelId(slot));
                    BedrockEmotes.Emote emote = future == null || future.isCompletedExceptionally()
                            ? null
                            : future.getNow(null);
                    return emote == null ? "" : emote.messages().title(language);
                })
                .toList();
    }

    /**
     * True while refresh runs or while any parseable wheel id has no finished asset; unparseable
     * ids are ignored.
     */
    public static boolean loading() {
        return loading || IntStream.range(0, 4).anyMatch(slot -> {
            UUID id = wheelId(slot);
            CompletableFuture<BedrockEmotes.Emote> future = ASSETS.get(id);
            return id != null && (future == null || !future.isDone());
        });
    }

    private static void prepareWheelAssets() {
        for (int slot = 0; slot < 4; slot++) {
            UUID id = wheelId(slot);
            if (id != null && !ASSETS.containsKey(id)) {
                asset(id);
            }
        }
    }

    public static boolean failed() {
        return failed;
    }

    public static boolean ready(int slot) {
        CompletableFuture<BedrockEmotes.Emote> future = ASSETS.get(wheelId(slot));
        return future != null && future.isDone() && !future.isCompletedExceptionally();
    }

    /**
     * For "id/extra" only "id" is parsed; anything that is not a UUID gives null, which every
     * caller treats as an empty slot.
     */
    private static UUID wheelId(int slot) {
        String id = wheel.get(slot).split("/", 2)[0];
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Plays a wheel slot for the local player and tells the server.
     */
    public static void play(int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        synchronizeConnection();
        if (!enabled() || !ready(slot)) {
            return;
        }
        // ready guarantees the future completed normally, so join does not block.
        BedrockEmotes.Emote emote = ASSETS.get(wheelId(slot)).join();
        // Seconds to ticks, rounded up: a 2.51 s animation gives ceil(50.2) = 51 ticks; anything
        // above 12,000 ticks (600 s) is not played.
        long ticks = (long) Math.ceil(emote.animation().length() * 20.0);
        if (ticks < 0 || ticks > 12_000) {
            return;
        }
        // Advertising first makes the Available list reflect current readiness before the Play
        // action goes out.
        advertise();
        ClientPlayNetworking.send(new NativeEmoteActionPayload(
                new EmoteAction.Play(emote.id(), ticks)
        ));
        sentLocalEmote = true;
        start(minecraft.player.getUUID(), emote, System.nanoTime(), ticks);
        // A null user skips the protocol session and player list, so the name comes from
        // NATIVE_NAMES, the tab list or the local account.
        announce(null, minecraft.player.getUUID(), emote, worldEmoteChatMuted ? MUTE_EMOTE_CHAT : 0);
        localEmoting = true;
        minecraft.gui.setScreen(null);
    }

    /**
     * Entry point for plays from the protocol side; drops them when they belong to another user
     * connection or no game connection is tracked.
     */
    public static void receive(UserConnection user, UUID player, UUID emote, long ticks, int flags) {
        synchronizeConnection();
        if (user != connection || networkConnection == null) {
            return;
        }
        queue(new Pending(networkConnection, user, player, emote, System.nanoTime(), ticks, flags));
    }

    /**
     * While loading, at most 32 plays are held and the oldest is dropped when full.
     */
    private static void queue(Pending pending) {
        if (loading) {
            if (PENDING.size() == 32) {
                PENDING.removeFirst();
            }
            PENDING.addLast(pending);
        } else {
            receive(pending);
        }
    }

    /**
     * Drops plays of a stale connection, emotes the player did not advertise and echoes of the
     * local player. Otherwise it records the receipt time, stops the current emote at once and
     * starts the new one after the asset loads.
     */
    private static void receive(Pending pending) {
        if (pending.owner() != networkConnection
            || (pending.user() != null && pending.user() != connection)) {
            return;
        }
        List<UUID> advertised = AVAILABLE.get(pending.player());
        if (advertised != null && !advertised.contains(pending.emote())) {
            return;
        }
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && local.getUUID().equals(pending.player())) {
            return;
        }
        long request = generation;
        REQUESTS.put(pending.player(), pending.received());
        PLAYING.remove(pending.player());
        asset(pending.emote()).whenComplete((animation, error) -> Minecraft.getInstance().execute(() -> {
            // The generation, connections and REQUESTS entry may all have changed while
            // downloading; any mismatch discards this result.
            if (request != generation
                || pending.owner() != networkConnection
                || (pending.user() != null && pending.user() != connection)
                || !Objects.equals(REQUESTS.get(pending.player()), pending.received())) {
                return;
            }
            REQUESTS.remove(pending.player());
            if (error != null) {
                return;
            }
            // The original receipt time is kept, so download delay counts against the duration and
            // a play that already ended is not stored by start.
            start(pending.player(), animation, pending.received(), pending.ticks());
            announce(
                    pending.user(),
                    pending.player(),
                    animation,
                    pending.flags()
            );
        }));
    }

    /**
     * Posts a localized chat line about an emote unless a flag, the session, the mod setting, chat
     * settings or blocking mute it, or no name is found.
     */
    private static void announce(UserConnection user, UUID player, BedrockEmotes.Emote emote, int flags) {
        Minecraft minecraft = Minecraft.getInstance();
        GameSessionStorage session = user == null
                ? null
                : user.get(GameSessionStorage.class);
        if ((flags & MUTE_EMOTE_CHAT) != 0
                || session != null && session.isEmoteChatMuted()
                || ViaFabricPlusBedrock.impl().settings().muteEmoteChat().isActive()
                || !minecraft.computeChatAbilities().canReceivePlayerMessages()
                || minecraft.isBlocked(player)) {
            return;
        }
        PlayerListStorage players = user == null
                ? null
                : user.get(PlayerListStorage.class);
        Pair<Long, String> listed = players == null ? null : players.getPlayer(player);
        ClientPacketListener listener = minecraft.getConnection();
        PlayerInfo javaPlayer = listener == null ? null : listener.getPlayerInfo(player);
        final String name;
        // Name order: protocol player list, policy names, tab list profile, then the local account
        // for the local player; with none of these nothing is posted.
        if (listed != null) {
            name = listed.value();
        } else if (NATIVE_NAMES.containsKey(player)) {
            name = NATIVE_NAMES.get(player);
        } else if (javaPlayer != null && !javaPlayer.getProfile().name().isBlank()) {
            name = javaPlayer.getProfile().name();
        } else if (minecraft.player != null && minecraft.player.getUUID().equals(player)) {
            name = minecraft.getUser().getName();
        } else {
            return;
        }
        // Time in milliseconds; a null result means this repeat is suppressed.
        Boolean alternate = ANNOUNCEMENTS.computeIfAbsent(player, uuid -> new BedrockEmoteMessages.Repeat())
                .select(emote.id(), System.nanoTime() / 1_000_000);
        if (alternate == null) {
            return;
        }
        String message = emote.messages().message(
                minecraft.options.languageCode,
                alternate,
                name
        );
        if (message.isEmpty()) {
            return;
        }
        // The message is turned into JSON text and parsed as a chat component; getOrThrow throws
        // if that parse fails.
        Component component = ComponentSerialization.CODEC.parse(
                JsonOps.INSTANCE,
                JsonParser.parseString(TextUtil.stringToJson(message))
        ).getOrThrow();
        minecraft.gui.chatListener().handleSystemMessage(component, false);
    }

    /**
     * Stores another player's advertised emotes under the same connection checks as receive.
     */
    public static void available(UserConnection user, UUID player, UUID[] emotes) {
        synchronizeConnection();
        if (user != connection || networkConnection == null) {
            return;
        }
        AVAILABLE.put(player, List.of(emotes));
    }

    /**
     * Ticks of zero or less play with no time limit; 40 ticks gives 2.0 s. The origin stays null
     * until the first sample records it.
     */
    public static void start(UUID player, BedrockEmotes.Emote emote, long received, long ticks) {
        REQUESTS.remove(player);
        float duration = ticks > 0 ? ticks / 20.0F : Float.POSITIVE_INFINITY;
        Playing playing = new Playing(emote.id(), emote.animation().playback(), received, duration, null);
        if (!playing.expired(System.nanoTime())) {
            PLAYING.put(player, playing);
        }
    }

    public static boolean playing(UUID player) {
        Playing playing = PLAYING.get(player);
        return playing != null && !playing.expired(System.nanoTime());
    }

    /**
     * Returns this frame's bone transforms for a player's emote, or an empty map when none plays.
     * The first call records the position, and moving more than 0.02 blocks from it (squared
     * distance 0.0004) cancels the emote.
     */
    public static Map<String, BedrockBoneAnimation.Transform> sample(
            UUID player,
            Vec3 position,
            Map<String, ?> queries,
            boolean eventsEnabled,
            Consumer<BedrockAnimationSound> sounds,
            Consumer<BedrockAnimationParticle.Cue> particles
    ) {
        Playing playing = PLAYING.get(player);
        long now = System.nanoTime();
        if (playing == null) {
            return Map.of();
        }
        // Moving away from the position the emote started at cancels it
        if (playing.expired(now) || playing.origin() != null && playing.origin().distanceToSqr(position) > 0.0004) {
            PLAYING.remove(player);
            return Map.of();
        }
        if (playing.origin() == null) {
            // Records cannot change, so a copy with the origin replaces the entry.
            playing = new Playing(playing.id(), playing.animation(), playing.started(), playing.duration(), position);
            PLAYING.put(player, playing);
        }
        // Elapsed time in seconds since receipt or local start.
        Map<String, BedrockBoneAnimation.Transform> pose = playing.animation().sample(
                (now - playing.started()) / 1_000_000_000F,
                queries,
                eventsEnabled,
                sounds,
                particles
        );
        // Checked after sampling, since sampling can stop the playback.
        if (playing.animation().stopped()) {
            PLAYING.remove(player);
        }
        return pose;
    }

    private record AccountEmotes(List<BedrockCharacterProfiles.WardrobeItem> items, List<String> wheel) {
    }

    private record Pending(
            Connection owner,
            UserConnection user,
            UUID player,
            UUID emote,
            long received,
            long ticks,
            int flags
    ) {
    }

    /**
     * One active emote: playback state, start nanoTime, duration in seconds and the position it
     * started at.
     */
    private record Playing(
            UUID id,
            BedrockBoneAnimation.Playback animation,
            long started,
            float duration,
            Vec3 origin
    ) {
        /**
         * Ends when the playback stops or the elapsed seconds reach the duration, which never
         * happens for an infinite duration.
         */
        boolean expired(long now) {
            return animation.stopped() || (now - started) / 1_000_000_000D >= duration;
        }
    }

    /**
     * Samples the same emote for a GUI preview using its own fork of the playback, re-forked
     * whenever the player's Playing entry is replaced.
     */
    public static final class GuiPlayback {
        private Playing source;
        private BedrockBoneAnimation.Playback animation;

        public Map<String, BedrockBoneAnimation.Transform> sample(
                UUID player,
                Map<String, ?> queries,
                Consumer<BedrockAnimationSound> sounds,
                Consumer<BedrockAnimationParticle.Cue> particles
        ) {
            Playing current = PLAYING.get(player);
            long now = System.nanoTime();
            // Dropping the fork means a later emote starts from a fresh fork.
            if (current == null || current.expired(now)) {
                source = null;
                animation = null;
                return Map.of();
            }
            // Fork the playback so the GUI preview does not advance the world animation state
            if (source != current) {
                source = current;
                animation = current.animation().fork();
            }
            // Events are always enabled here, so the preview passes sound and particle cues to its
            // consumers.
            return animation.sample((now - current.started()) / 1_000_000_000F, queries, true, sounds, particles);
        }
    }
}
