/*
 * Runs one shared HTTP server, created lazily by the first offer and stopped by the withdraw that
 * leaves nothing offered. Offers are counted per SHA-1, so identical zips share one URL and need
 * as many withdraws as offers. offer and withdraw lock the class, so creating and stopping the
 * server never overlap. handle runs on the server's threads and only reads the concurrent map.
 * Each offer should be paired with one withdraw of the SHA-1 it returned.
 */
package net.draberia.viabedrock.api.resourcepack.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.platform.ViaBedrockConfig;

/**
 * Serves the converted Java resource packs to the Java client over HTTP, each at
 * /<sha1>.zip, from the address in the settings (this machine's loopback and a free port by
 * default). It runs while at least one pack is offered.
 */
public final class ResourcePackHttpServer {

    /**
     * Null exactly while no server runs; read and written only under the class lock.
     */
    private static ResourcePackHttpServer instance;

    private final HttpServer server;
    /**
     * The host the Java client is told: the configured one, else the loopback address.
     */
    private final String host;
    /**
     * The offered packs by SHA-1, each with the number of offers not yet withdrawn.
     */
    private final Map<String, Offer> packs = new ConcurrentHashMap<>();

    private ResourcePackHttpServer(final HttpServer server, final String host) {
        this.server = server;
        this.host = host;
    }

    /**
     * Serves the pack until it is withdrawn and returns its address and SHA-1, as the Java client
     * checks them.
     */
    public static synchronized Served offer(final byte[] zip) throws IOException {
        if (instance == null) {
            final ViaBedrockConfig config = ViaBedrock.getConfig();
            // Without a config the host is blank, which means the loopback address and port 0, so
            // the system picks a free port.
            final String host = config == null ? "" : config.getResourcePackHost();
            final InetAddress address = host.isBlank() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
            // A backlog of 0 leaves the queue length to the system default.
            final HttpServer server = HttpServer.create(new InetSocketAddress(address, config == null ? 0 : config.getResourcePackPort()), 0);
            instance = new ResourcePackHttpServer(server, host.isBlank() ? address.getHostAddress() : host);
            // The context must be registered before start, so the first request already finds the
            // handler.
            server.createContext("/", instance::handle);
            // Threads take the daemon flag of the thread that starts them, so the server never
            // keeps the host running.
            final Thread starter = new Thread(server::start, "ViaBedrock Resource Pack Server");
            starter.setDaemon(true);
            starter.start();
            try {
                // Waiting here makes offer return only after start has returned, so the URL it
                // hands out is already being served.
                starter.join();
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        final String sha1 = sha1(zip);
        // The first offer of a hash stores count 1, and a second offer of the same bytes makes it
        // 2. Each later offer also replaces the stored array with the newly passed one, which
        // hashes the same.
        instance.packs.compute(sha1, (key, offer) -> new Offer(zip, offer == null ? 1 : offer.count + 1));
        try {
            // getAddress reports the port actually bound, which matters when port 0 was requested.
            // The multi-argument URI constructor quotes the parts and puts brackets around an IPv6
            // literal host.
            return new Served(new URI("http", null, instance.host, instance.server.getAddress().getPort(), "/" + sha1 + ".zip", null, null).toString(), sha1);
        } catch (final URISyntaxException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Takes back one offer of the pack; the server stops when nothing is offered any more.
     */
    public static synchronized void withdraw(final String sha1) {
        if (instance == null) return;
        // A count of 2 drops to 1, and a count of 1 removes the entry. An unknown SHA-1 changes
        // nothing, but the emptiness check below still runs.
        instance.packs.computeIfPresent(sha1, (key, offer) -> offer.count > 1 ? new Offer(offer.zip, offer.count - 1) : null);
        if (instance.packs.isEmpty()) {
            // A delay of 0 stops at once, without waiting for exchanges in progress.
            instance.server.stop(0);
            instance = null;
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        // Closing the exchange in every path ends the response, including the 404 answers.
        try (exchange) {
            final String path = exchange.getRequestURI().getPath();
            // "/abc.zip" looks up "abc". A path with more segments, such as "/x/abc.zip", looks up
            // "x/abc", which never matches a hash. A pack withdrawn after this lookup is still
            // sent from the offer already held.
            final Offer offer = path.endsWith(".zip") ? this.packs.get(path.substring(1, path.length() - 4)) : null;
            if (offer == null || !exchange.getRequestMethod().equals("GET")) {
                // Any method but GET, HEAD included, gets a 404; a length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            // The length is known up front, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, offer.zip.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(offer.zip);
            }
        }
    }

    private static String sha1(final byte[] data) {
        try {
            // Produces 40 lowercase hex characters, the same form used as the map key and in the
            // URL.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Where a served pack is found, and its SHA-1 in hex.
     */
    public record Served(String url, String sha1) {
    }

    /**
     * A zip's bytes and how many offers of it are still open.
     */
    private record Offer(byte[] zip, int count) {
    }

}
