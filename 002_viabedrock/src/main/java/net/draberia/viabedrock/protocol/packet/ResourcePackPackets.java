/*
 * Runs the Bedrock resource pack handshake for the Java client and turns its result into pushed
 * Java packs. RESOURCE_PACKS_INFO creates the connection's Downloads and either requests the
 * readable packs or reports having them all. DATA_INFO and CHUNK_DATA then fetch each requested
 * pack one chunk at a time, answering HAVE_ALL_PACKS once nothing is missing. RESOURCE_PACK_STACK
 * builds the ResourcePackStorage from the downloaded and built-in packs, converts and pushes the
 * Java pack, then completes the handshake. The Java client's RESOURCE_PACK answer marks the
 * storage loaded. offerCustomBlocks reuses the same Downloads and storage for a second pack.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.SubpackContent;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;
import net.draberia.viabedrock.api.resourcepack.http.ResourcePackHttpServer;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockCompiler;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockVisualCache;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's resource packs: downloaded in chunks, stacked with the built-in packs, converted to
 * one Java pack that the Java client gets pushed, and the UI context the client must confirm. The
 * custom blocks of the game start follow as a second pushed pack.
 */
public final class ResourcePackPackets {

    /** Client response statuses, by their wire number. */
    private static final List<String> STATUSES = List.of("refused", "send_packs", "have_all_packs", "completed");
    /**
     * These index STATUSES, so respond writes both the number and its name; for example, 2 gives
     * "have_all_packs".
     */
    private static final int SEND_PACKS = 1;
    private static final int HAVE_ALL_PACKS = 2;
    private static final int COMPLETED = 3;
    /** The Java client's resource pack action "successfully loaded". */
    private static final int JAVA_LOADED = 0;

    public static void register(final BedrockProtocol protocol) {
        // Required, add-ons, scripts, vibrant visuals off, world template id and version, then the
        // packs: uuid, version, size, content key, subpack, content identity, scripts, add-on,
        // ray tracing, CDN url.
        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, null, wrapper -> {
            wrapper.cancel();
            // The first flag decides whether the Java client must accept every pack pushed for
            // this connection.
            final Downloads downloads = new Downloads(wrapper.read(Types.BOOLEAN));
            for (int i = 0; i < 3; i++) wrapper.read(Types.BOOLEAN);
            wrapper.read(BedrockTypes.UUID);
            wrapper.read(BedrockTypes.STRING);
            final int count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            for (int i = 0; i < count; i++) {
                // The key "uuid_version" is the form the data info and chunk packets use and the
                // form respond requests packs by.
                final String id = wrapper.read(BedrockTypes.UUID) + "_" + wrapper.read(BedrockTypes.STRING);
                wrapper.read(BedrockTypes.LONG_LE);
                // Packs encrypted with a content key cannot be read here; they stay out of the stack.
                if (wrapper.read(BedrockTypes.STRING).isEmpty()) downloads.missing.add(id);
                for (int j = 0; j < 2; j++) wrapper.read(BedrockTypes.STRING);
                for (int j = 0; j < 3; j++) wrapper.read(Types.BOOLEAN);
                wrapper.read(BedrockTypes.STRING);
            }
            // A later info packet replaces this Downloads with a fresh one.
            wrapper.user().put(downloads);
            // With nothing readable, HAVE_ALL_PACKS goes at once; otherwise SEND_PACKS lists the
            // ids in the order they were listed.
            respond(wrapper.user(), downloads.missing.isEmpty() ? HAVE_ALL_PACKS : SEND_PACKS, downloads.missing);
        });
        // Pack id, chunk size, chunk count, pack size, hash, premium, type: the first chunk is asked for.
        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, null, wrapper -> {
            wrapper.cancel();
            final Downloads downloads = wrapper.user().get(Downloads.class);
            final String id = wrapper.read(BedrockTypes.STRING);
            // The chunk size is skipped because each chunk packet carries its own offset.
            wrapper.read(BedrockTypes.INT_LE);
            // Masking reads the count as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than
            // -1.
            final long chunks = wrapper.read(BedrockTypes.INT_LE) & 0xFFFFFFFFL;
            final long size = wrapper.read(BedrockTypes.LONG_LE);
            // Packs that were not requested, or data info with no pack list before it, are ignored
            // after their fields are read.
            if (downloads == null || !downloads.missing.contains(id)) return;
            // The buffer holds the whole pack; Math.toIntExact throws ArithmeticException rather
            // than truncating a size above Integer.MAX_VALUE.
            downloads.pending.put(id, new Download(new byte[Math.toIntExact(size)], chunks));
            // Only chunk 0 is asked for here; each chunk packet asks for the next, so chunks come
            // one at a time and in order.
            requestChunk(wrapper.user(), id, 0);
        });
        // Pack id, chunk index, offset, data: each chunk asks for the next; a full pack is unpacked.
        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final Downloads downloads = user.get(Downloads.class);
            final String id = wrapper.read(BedrockTypes.STRING);
            final int index = wrapper.read(BedrockTypes.INT_LE);
            final long offset = wrapper.read(BedrockTypes.LONG_LE);
            final byte[] data = wrapper.read(BedrockTypes.BYTE_ARRAY);
            final Download download = downloads == null ? null : downloads.pending.get(id);
            // Chunks for ids that are not pending are dropped.
            if (download == null) return;
            // Data lands at the server's offset; arraycopy throws if offset plus length runs past
            // the buffer.
            System.arraycopy(data, 0, download.data, Math.toIntExact(offset), data.length);
            // Completion follows the index, not the byte count. With 3 chunks, index 0 requests 1,
            // index 1 requests 2, and index 2 fails 3 < 3, so the pack is finished.
            if (index + 1L < download.chunks) {
                requestChunk(user, id, index + 1);
                return;
            }
            // The pack leaves pending before unpacking, so a failed unzip does not leave it
            // waiting.
            downloads.pending.remove(id);
            try {
                // Packs are keyed by the part before the first '_' (the whole id if there is
                // none), so "abc_1.0.0" is stored as "abc" for stackEntries to find.
                downloads.packs.put(id.substring(0, id.indexOf('_') < 0 ? id.length() : id.indexOf('_')), new ZipContent(download.data));
            } catch (final IOException e) {
                // A pack that cannot be read is logged and left out, but it still counts as done
                // below, so the handshake goes on.
                ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Could not read the server's resource pack " + id, e);
            }
            downloads.missing.remove(id);
            // Sent once, when the last missing pack finishes.
            if (downloads.missing.isEmpty()) respond(user, HAVE_ALL_PACKS, Set.of());
        });
        // Required, the packs (each id, version, subpack; top first), game version, experiments.
        protocol.registerClientbound(ClientboundBedrockPackets.RESOURCE_PACK_STACK, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // A stack with no pack list before it gets an empty, not required Downloads, so the
            // code below always has one.
            if (!user.has(Downloads.class)) user.put(new Downloads(false));
            final Downloads downloads = user.get(Downloads.class);
            wrapper.read(Types.BOOLEAN);
            // Packs that were never downloaded, whether encrypted or unreadable, drop out here.
            final List<ResourcePack> topToBottom = stackEntries(wrapper, downloads);
            // A version string that cannot be parsed falls back to BaseGameVersion.CURRENT.
            BaseGameVersion version;
            try {
                version = BaseGameVersion.parse(wrapper.read(BedrockTypes.STRING));
            } catch (final IllegalArgumentException unknown) {
                version = BaseGameVersion.CURRENT;
            }
            final ResourcePackStorage storage = new ResourcePackStorage(topToBottom, builtins(user, version), version);
            user.put(storage);
            // The Java pack is pushed before COMPLETED goes to the server; offer swallows its own
            // failures, so COMPLETED is always sent.
            offer(user, storage, downloads);
            respond(user, COMPLETED, Set.of());
        });
        // The Java client's answer to the pushed pack: once it is loaded, the native UI may run.
        protocol.registerServerbound(ServerboundPackets26_3.RESOURCE_PACK, null, wrapper -> {
            wrapper.cancel();
            final UUID pack = wrapper.read(Types.UUID);
            final Downloads downloads = wrapper.user().get(Downloads.class);
            // The VAR_INT is always read, but only "loaded" for the latest main pack's id counts;
            // answers for the custom block pack or for packs replaced earlier are ignored.
            if (wrapper.read(Types.VAR_INT) == JAVA_LOADED && downloads != null && pack.equals(downloads.javaPack)) {
                wrapper.user().get(ResourcePackStorage.class).setLoadedOnJavaClient();
            }
        });
    }

    /**
     * The downloaded packs of a stack list, in its order; a selected subpack overlays its pack.
     */
    private static List<ResourcePack> stackEntries(final PacketWrapper wrapper, final Downloads downloads) {
        final List<ResourcePack> packs = new ArrayList<>();
        for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) {
            // Each stack entry is matched against the downloaded packs by id; entries with no
            // download are skipped.
            final Content content = downloads.packs.get(wrapper.read(BedrockTypes.STRING));
            wrapper.read(BedrockTypes.STRING); // Version
            final String subpack = wrapper.read(BedrockTypes.STRING);
            // A non-empty subpack name wraps the pack's content so the subpack overlays it.
            if (content != null) packs.add(new ResourcePack(subpack.isEmpty() ? content : new SubpackContent(content, subpack)));
        }
        return packs;
    }

    /**
     * Converts the stack to the Java pack, sets the UI context token the client will confirm for
     * it, and pushes the pack to the Java client. A failed conversion leaves the client without it.
     */
    private static void offer(final UserConnection user, final ResourcePackStorage storage, final Downloads downloads) {
        try {
            final Content converted = ResourcePackRewriter.convert(storage);
            // The token comes from the converted pack's own pack.mcmeta metadata, so it is set
            // only after conversion succeeds.
            storage.setUiContextToken(NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(
                    converted.getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION))));
            final ResourcePackHttpServer.Served served = ResourcePackHttpServer.offer(converted.toZip());
            // serve must run before push, because push reads the javaPack id that serve derives
            // from this hash.
            downloads.serve(served.sha1());
            push(user, downloads.javaPack, served, downloads.required);
        } catch (final IOException | RuntimeException e) {
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Could not convert the server's resource packs", e);
        }
    }

    /**
     * Compiles START_GAME's custom blocks for the stacked packs (through the compiled-block
     * cache), keeps them in the storage and pushes their Java resources as a second pack under the
     * custom block pack id. Without the pack stack's downloads nothing is pushed.
     */
    static void offerCustomBlocks(final UserConnection user, final BlockProperties[] blocks) {
        final ResourcePackStorage storage = user.get(ResourcePackStorage.class);
        final Downloads downloads = user.get(Downloads.class);
        try {
            // Loads cached visuals for these blocks, or runs the compiler through the supplier
            // when none are cached.
            final CustomBlockVisualCache.Snapshot compiled = CustomBlockVisualCache.load(storage, blocks, () -> CustomBlockCompiler.compile(blocks));
            storage.setCustomBlockVisuals(compiled.visuals());
            storage.setCustomBlockStateMappings(compiled.mappings());
            // The visuals and mappings stay stored even when nothing is pushed: no visuals, or no
            // Downloads on the connection.
            if (compiled.visuals().isEmpty() || downloads == null) return;
            final ResourcePackHttpServer.Served served = ResourcePackHttpServer.offer(CustomBlockCompiler.pack(storage).toZip());
            // Withdraws the previously served custom block pack and takes an id derived from the
            // new hash.
            storage.setCustomBlockPackId(downloads.serveCustomBlocks(served.sha1()));
            push(user, storage.getCustomBlockPackId(), served, downloads.required);
        } catch (final IOException | RuntimeException e) {
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Could not convert the server's custom blocks", e);
        }
    }

    /**
     * Writes id, URL, hash, the required flag and no prompt, in that order.
     */
    private static void push(final UserConnection user, final UUID id, final ResourcePackHttpServer.Served served, final boolean required) {
        final PacketWrapper push = PacketWrapper.create(ClientboundPackets26_3.RESOURCE_PACK_PUSH, user);
        push.write(Types.UUID, id);
        push.write(Types.STRING, served.url());
        push.write(Types.STRING, served.sha1());
        push.write(Types.BOOLEAN, required);
        push.write(Types.BOOLEAN, false); // No prompt
        push.send(BedrockProtocol.class);
    }

    /**
     * The bundled image packs of the stack's base game version; none when they cannot be loaded.
     */
    private static List<ResourcePack> builtins(final UserConnection user, final BaseGameVersion version) {
        try {
            // Any exception gives an empty list, so the stack continues with the server's packs
            // only.
            return Via.getManager().getProviders().get(BuiltinResourcePackProvider.class).load(user, version);
        } catch (final Exception e) {
            ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Could not load the built-in image packs", e);
            return List.of();
        }
    }

    /**
     * Status, its name, then for a request of packs their ids ("uuid_version").
     */
    private static void respond(final UserConnection user, final int status, final Set<String> packs) {
        // STATUSES.get throws for any status outside 0 to 3.
        final PacketWrapper response = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE, user);
        response.write(BedrockTypes.UNSIGNED_VAR_INT, status);
        response.write(BedrockTypes.STRING, STATUSES.get(status));
        // Only SEND_PACKS carries the id list; for other statuses the packs argument is not
        // written.
        if (status == SEND_PACKS) response.write(BedrockTypes.STRING_ARRAY, packs.toArray(String[]::new));
        response.sendToServer(BedrockProtocol.class);
    }

    private static void requestChunk(final UserConnection user, final String id, final int index) {
        // Writes the pack's full "uuid_version" id and the index of the chunk wanted.
        final PacketWrapper request = PacketWrapper.create(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST, user);
        request.write(BedrockTypes.STRING, id);
        request.write(BedrockTypes.INT_LE, index);
        request.sendToServer(BedrockProtocol.class);
    }

    /**
     * The packs of the server's list: those still missing, those being downloaded and those
     * downloaded (by uuid), and the Java pack made of them while it is served.
     */
    static final class Downloads implements StorableObject {

        /**
         * Set from the info packet and passed to every push.
         */
        private final boolean required;
        /**
         * Ids still owed by the server, in insertion order, so requests keep the list's order.
         */
        private final Set<String> missing = new LinkedHashSet<>();
        /**
         * Downloads under way, keyed by their full "uuid_version" id.
         */
        private final Map<String, Download> pending = new HashMap<>();
        /**
         * Finished packs keyed by uuid alone, which is how stackEntries looks them up.
         */
        private final Map<String, Content> packs = new LinkedHashMap<>();
        /**
         * Null until the first serve; compared with the Java client's answer in the RESOURCE_PACK
         * handler.
         */
        private UUID javaPack;
        /**
         * The hash of the main pack being served, so it can be withdrawn when it is replaced or
         * removed.
         */
        private String served;
        private String customBlocks;

        Downloads(final boolean required) {
            this.required = required;
        }

        private void serve(final String sha1) {
            if (this.served != null) ResourcePackHttpServer.withdraw(this.served);
            this.served = sha1;
            // nameUUIDFromBytes gives the same UUID for the same hash, so identical converted
            // content keeps its Java pack id.
            this.javaPack = UUID.nameUUIDFromBytes(sha1.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * The custom blocks' pack in place of the one served before; its Java pack id.
         */
        private UUID serveCustomBlocks(final String sha1) {
            if (this.customBlocks != null) ResourcePackHttpServer.withdraw(this.customBlocks);
            this.customBlocks = sha1;
            return UUID.nameUUIDFromBytes(sha1.getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void onRemove() {
            if (this.served != null) ResourcePackHttpServer.withdraw(this.served);
            if (this.customBlocks != null) ResourcePackHttpServer.withdraw(this.customBlocks);
            this.served = null;
            this.customBlocks = null;
        }

    }

    /**
     * The whole pack's buffer and its chunk count, which is kept as a long so the unsigned count
     * fits.
     */
    private record Download(byte[] data, long chunks) {
    }

    /**
     * Only static members; never instantiated.
     */
    private ResourcePackPackets() {
    }

}
