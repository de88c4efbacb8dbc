/*
 * Fetches a list of Bedrock servers, their player counts and their join addresses from an HTTP
 * gatherings service, and turns the JSON replies into immutable records. Each public call runs on
 * the common async pool. It first resolves the service root through service(), which reads a
 * discovery document once and caches it. It then sends a request built by authorized() through
 * request(), which requires a 2xx status and a JSON object body. parse() and parseJoin() read the
 * replies with null-tolerant helpers, so absent or mistyped fields become null, an empty string or
 * a default instead of throwing.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

import org.jetbrains.annotations.Nullable;

public final class BedrockServerCatalog {
    private static final URI DISCOVERY = URI.create("https://client.discovery.minecraft-services.net/api/v1.0/discovery/MinecraftPE/builds/1.26.60");
    private static final String SEARCH_PATH = "/api/v2.0/discovery/blob/client";
    private static final String SCID = "00000000-0000-0000-0000-000000000000";
    private static final String FILTER = "(contentType eq '3PP_V2.0') and platforms/any(tp: tp eq 'xboxone.store' and tp eq 'title.bedrockvanilla')";
    /**
     * One client is shared by all requests. Connecting gives up after 10 seconds, and each request
     * sets its own overall timeout of 15 or 20 seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Null until the first successful discovery. It is volatile so a value stored by one pool
     * thread is seen by the others; two callers racing on first use may both fetch discovery
     * before either stores a value.
     */
    private static volatile @Nullable URI serviceUri;

    private BedrockServerCatalog() {
    }

    /**
     * Asks the search endpoint for up to 75 entries ordered newest first by start date. parse()
     * then replaces that order with its featured-then-rank order, keeping the service order only
     * among equal keys.
     */
    public static CompletableFuture<List<Server>> load(final BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final var query = new JsonObject();
                query.addProperty("count", true);
                query.addProperty("filter", FILTER);
                query.addProperty("orderBy", "startDate desc");
                query.addProperty("scid", SCID);
                query.addProperty("select", "images");
                query.addProperty("top", 75);
                final var listing = authorized(service().resolve(SEARCH_PATH), account)
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("Accept-Language", Locale.getDefault().toLanguageTag())
                    .POST(HttpRequest.BodyPublishers.ofString(query.toString()))
                    .build();
                return parse(request(listing));
            } catch (final Exception exception) {
                // Checked and unchecked failures alike are wrapped here, so callers see them as
                // the cause of the future's exceptional completion.
                throw new IllegalStateException("Could not load Bedrock servers", exception);
            }
        });
    }

    /**
     * Maps each experience ID to its player count. A reply without a result array fails,
     * non-object entries and blank IDs are skipped, a missing or non-numeric count becomes 0, and
     * a repeated ID keeps the last count seen.
     */
    public static CompletableFuture<Map<String, Integer>> playerCounts(final BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final var response = request(authorized(service().resolve("/api/v2.0/dataquery/playercounts"), account)
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build());
                final var entries = array(response, "result");
                if (entries == null) throw new IOException("Bedrock player counts response has no entries");

                final var counts = new HashMap<String, Integer>();
                for (final var element : entries) {
                    if (!element.isJsonObject()) continue;
                    final var data = element.getAsJsonObject();
                    final var experienceId = string(data, "experienceId");
                    if (!experienceId.isBlank()) counts.put(experienceId, number(data, "playerCount", 0));
                }
                return Map.copyOf(counts);
            } catch (final Exception exception) {
                throw new IllegalStateException("Could not load Bedrock player counts", exception);
            }
        });
    }

    /**
     * Sends the server's experience ID to the join endpoint; parse() set that ID to the item Id
     * when the listing gave none. The reply is decoded by parseJoin().
     */
    public static CompletableFuture<JoinAddress> join(final BedrockAuthManager account, final Server server) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final var body = new JsonObject();
                body.addProperty("experienceId", server.experienceId());
                final var response = request(authorized(service().resolve("/api/v2.0/join/experience"), account)
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build());
                return parseJoin(response);
            } catch (final Exception exception) {
                throw new IllegalStateException("Could not join Bedrock experience", exception);
            }
        });
    }

    static JoinAddress parseJoin(final JsonObject response) throws IOException {
        final var experience = object(response, "result");
        final var protocol = string(experience, "networkProtocol");
        if (protocol.equalsIgnoreCase("NETHERNET_JSONRPC")) {
            final var address = string(experience, "netherNetId");
            if (address.isBlank()) throw new IOException("Bedrock experience returned no usable NetherNet ID");
            return new JoinAddress(address, protocol);
        }
        final var netherNet = protocol.equalsIgnoreCase("NETHERNET");
        if (!protocol.isBlank() && !protocol.equalsIgnoreCase("DEFAULT") && !netherNet) {
            throw new IOException("Bedrock experience returned an unsupported transport");
        }
        final var host = string(experience, "ipV4Address");
        // number() dereferences its parent, so a missing result object is guarded here. string()
        // already returns "" in that case, which fails the host check below.
        final var port = experience == null ? 0 : number(experience, "port", 0);
        if (host.isBlank() || port < 1 || port > 65535) {
            throw new IOException("Bedrock experience returned no usable server address");
        }
        final var scheme = netherNet ? "nethernet://" : "";
        return new JoinAddress(scheme + host + ":" + port, protocol);
    }

    // Resolves the gatherings service endpoint from the discovery document once and caches it
    private static URI service() throws IOException, InterruptedException {
        // The volatile field is read once so the null check and the returned value agree even if
        // another thread stores a value concurrently.
        var value = serviceUri;
        if (value == null) {
            final var response = request(HttpRequest.newBuilder(DISCOVERY).timeout(Duration.ofSeconds(15)).GET().build());
            final var environment = object(object(object(response, "result"), "serviceEnvironments"), "gatherings");
            value = URI.create(string(object(environment, "prod"), "serviceUri"));
            // Only an https URI on a host ending in ".minecraft-services.net" is accepted. A
            // missing serviceUri becomes an empty URI with no scheme and fails here too. Nothing
            // is cached on failure, so the next call retries discovery.
            if (!"https".equals(value.getScheme()) || value.getHost() == null || !value.getHost().endsWith(".minecraft-services.net")) {
                throw new IOException("Discovery returned an unexpected Bedrock gatherings service");
            }
            serviceUri = value;
        }
        return value;
    }

    /**
     * getUpToDate() is called on every request, so the authorization header comes from the
     * account's current session, and any failure there propagates to the public method's catch.
     */
    private static HttpRequest.Builder authorized(final URI uri, final BedrockAuthManager account) throws Exception {
        return HttpRequest.newBuilder(uri)
            .header("Authorization", account.getMinecraftSession().getUpToDate().getAuthorizationHeader())
            .header("Client-Version", "1.26.60")
            .header("User-Agent", "libhttpclient/1.0.0.0");
    }

    /**
     * Sends synchronously on the calling pool thread. A status outside 200..299 or a body that is
     * not a JSON object becomes IOException, and malformed JSON throws from the parser, which the
     * callers' catch also wraps.
     */
    private static JsonObject request(final HttpRequest request) throws IOException, InterruptedException {
        final var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Bedrock catalog returned HTTP " + response.statusCode());
        }
        final var body = JsonParser.parseString(response.body());
        if (!body.isJsonObject()) throw new IOException("Bedrock catalog returned invalid JSON");
        return body.getAsJsonObject();
    }

    /**
     * Builds Server records from a listing reply, skipping any item that is not an object or that
     * lacks an Id, a localized Title or a DisplayProperties object.
     */
    static List<Server> parse(final JsonObject response) throws IOException {
        final var payload = object(response, "data");
        final var items = array(payload, "Items");
        if (items == null) throw new IOException("Bedrock catalog response has no server items");
        final var servers = new ArrayList<Server>();
        for (final var element : items) {
            if (!element.isJsonObject()) continue;
            final var item = element.getAsJsonObject();
            final var display = object(item, "DisplayProperties");
            final var id = string(item, "Id");
            final var name = localized(object(item, "Title"));
            if (id.isBlank() || name.isBlank() || display == null) continue;

            final var images = new HashMap<String, String>();
            final var itemImages = array(item, "Images");
            if (itemImages != null) {
                for (final var imageElement : itemImages) {
                    if (!imageElement.isJsonObject()) continue;
                    final var image = imageElement.getAsJsonObject();
                    // Tags are matched case-insensitively, and the first image for a tag wins, so
                    // a later duplicate never replaces it.
                    images.putIfAbsent(string(image, "Tag").toLowerCase(Locale.ROOT), string(image, "Url"));
                }
            }

            final var activities = new ArrayList<Activity>();
            final var games = array(display, "availableGames");
            if (games != null) {
                for (final var gameElement : games) {
                    if (!gameElement.isJsonObject()) continue;
                    final var game = gameElement.getAsJsonObject();
                    activities.add(new Activity(
                        string(game, "title"),
                        string(game, "subtitle"),
                        string(game, "description"),
                        images.getOrDefault(string(game, "imageTag").toLowerCase(Locale.ROOT), "")
                    ));
                }
            }

            // Only a numeric rank counts, and its presence alone marks the server as featured. An
            // absent or non-numeric rank gives featured false and rank 0.
            final var hasRank = display.has("rank") && display.get("rank").isJsonPrimitive() && display.get("rank").getAsJsonPrimitive().isNumber();
            final var rank = hasRank ? display.get("rank").getAsInt() : 0;
            final var experienceId = string(display, "experienceId");
            // Missing text fields become empty strings and the port defaults to 19132. The icon
            // prefers the "icon" image, then "thumbnail", then "".
            servers.add(new Server(
                id,
                experienceId.isBlank() ? id : experienceId,
                name,
                localized(object(item, "Description")),
                string(display, "creatorName"),
                string(display, "url"),
                number(display, "port", 19132),
                hasRank,
                rank,
                string(display, "newsTitle"),
                string(display, "news"),
                images.getOrDefault("icon", images.getOrDefault("thumbnail", "")),
                images.getOrDefault("banner", ""),
                List.copyOf(activities)
            ));
        }
        // Featured servers come first, then higher ranks before lower ones. List.sort is stable,
        // so equal entries keep the reply's order; for example, ranks 5, unranked, 2 in that order
        // become 5, 2, unranked.
        servers.sort(Comparator.comparing(Server::featured).reversed()
            .thenComparing(Comparator.comparingInt(Server::rank).reversed()));
        return List.copyOf(servers);
    }

    /**
     * The object, array and string helpers accept a null parent and return null or "" for an
     * absent or mistyped field, so lookups can be chained without checks.
     */
    private static @Nullable JsonObject object(final @Nullable JsonObject parent, final String field) {
        final var value = parent == null ? null : parent.get(field);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static @Nullable JsonArray array(final @Nullable JsonObject parent, final String field) {
        final var value = parent == null ? null : parent.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Any JSON primitive is read as text, so a numeric or boolean field also yields a string.
     */
    private static String string(final @Nullable JsonObject parent, final String field) {
        final var value = parent == null ? null : parent.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Unlike the helpers above, this one needs a non-null parent; the fallback covers only a
     * missing or non-numeric field.
     */
    private static int number(final JsonObject parent, final String field, final int fallback) {
        final var value = parent.get(field);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
            ? value.getAsInt()
            : fallback;
    }

    /**
     * Returns the first non-blank entry found. For a de_DE default locale it tries "de_DE",
     * "de-DE", "neutral", "NEUTRAL", "en_US" and "en-US" in turn, and returns "" if all are blank.
     */
    private static String localized(final @Nullable JsonObject values) {
        if (values == null) return "";
        final var locale = Locale.getDefault().toString();
        for (final var key : List.of(locale, locale.replace('_', '-'), "neutral", "NEUTRAL", "en_US", "en-US")) {
            final var value = string(values, key);
            if (!value.isBlank()) return value;
        }
        return "";
    }

    /**
     * networkProtocol keeps the reply's original spelling; BedrockServerConnection chooses a
     * transport from it case-insensitively.
     */
    public record JoinAddress(String address, String networkProtocol) {
    }

    public record Server(
        String id,
        String experienceId,
        String name,
        String description,
        String creator,
        String host,
        int port,
        boolean featured,
        int rank,
        String newsTitle,
        String news,
        String icon,
        String banner,
        List<Activity> activities
    ) {
        /**
         * Applies the same 1..65535 port range that parseJoin() uses, here to the host and port
         * from the listing.
         */
        public boolean hasAddress() {
            return !host.isBlank() && port > 0 && port <= 65535;
        }
        public String address() {
            return host + ':' + port;
        }
    }

    public record Activity(String title, String subtitle, String description, String image) {
    }
}
