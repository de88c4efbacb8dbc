/*
 * Checks the parsing of the server catalog and of join responses. A catalog reply is turned into
 * servers sorted with ranked entries first, highest rank first, with unranked entries after them.
 * Entries without DisplayProperties are dropped. A join reply is turned into an address whose form
 * depends on its network protocol, and an unsupported protocol or a missing result fails with
 * IOException.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BedrockServerCatalogTest {

    @Test
    void catalogListsFeaturedServersFirstByRank() throws IOException {
        // The sample has a without a rank, b with rank 2, c with rank 5 and two images, and d with
        // no DisplayProperties at all.
        final List<BedrockServerCatalog.Server> servers = BedrockServerCatalog.parse(JsonParser.parseString("""
            {"data": {"Items": [
              {"Id": "a", "Title": {"neutral": "Plain"}, "DisplayProperties": {"url": "plain.example", "port": 19133}},
              {"Id": "b", "Title": {"neutral": "Second"}, "DisplayProperties": {"rank": 2, "experienceId": "exp-b"}},
              {"Id": "c", "Title": {"neutral": "First"}, "DisplayProperties": {"rank": 5},
               "Images": [{"Tag": "Icon", "Url": "https://img/icon"}, {"Tag": "icon", "Url": "https://img/other"}]},
              {"Id": "d", "Title": {"neutral": "No display"}}]}}""").getAsJsonObject());

        // c (rank 5) comes before b (rank 2), the unranked a comes last, and d does not appear.
        assertEquals(List.of("First", "Second", "Plain"), servers.stream().map(BedrockServerCatalog.Server::name).toList());
        // Of c's two images, the first one, tagged Icon, supplies the icon URL.
        assertEquals("https://img/icon", servers.getFirst().icon());
        // b uses its own experienceId, while c and a, which have none, fall back to their Id.
        assertEquals(List.of("c", "exp-b", "a"), servers.stream().map(BedrockServerCatalog.Server::experienceId).toList());
        // An explicit url and port are joined as host:port.
        assertEquals("plain.example:19133", servers.getLast().address());
    }

    @Test
    void joinAddressFollowsTheExperiencesTransport() throws IOException {
        assertEquals(new BedrockServerCatalog.JoinAddress("nethernet://play.example:7551", "NETHERNET"), BedrockServerCatalog.parseJoin(JsonParser.parseString(
            "{\"result\": {\"networkProtocol\": \"NETHERNET\", \"ipV4Address\": \"play.example\", \"port\": 7551}}").getAsJsonObject()));
        assertEquals(new BedrockServerCatalog.JoinAddress("12345", "NETHERNET_JSONRPC"), BedrockServerCatalog.parseJoin(JsonParser.parseString(
            "{\"result\": {\"networkProtocol\": \"NETHERNET_JSONRPC\", \"netherNetId\": \"12345\"}}").getAsJsonObject()));
        // A protocol outside these two, such as WEBRTC, is rejected even when an address and port
        // are present.
        assertThrows(IOException.class, () -> BedrockServerCatalog.parseJoin(JsonParser.parseString(
            "{\"result\": {\"networkProtocol\": \"WEBRTC\", \"ipV4Address\": \"play.example\", \"port\": 7551}}").getAsJsonObject()));
        // A reply without a result object also fails with IOException instead of returning an
        // empty address.
        assertThrows(IOException.class, () -> BedrockServerCatalog.parseJoin(JsonParser.parseString("{}").getAsJsonObject()));
    }
}
