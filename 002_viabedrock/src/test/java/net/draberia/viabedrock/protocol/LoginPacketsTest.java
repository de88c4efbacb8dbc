/*
 * Drives a Bedrock login from the Java side and checks the login the Bedrock server receives and
 * what the Java client gets back. The constructor installs a skin provider that adds two claims.
 * It then puts the connection in the login state with the Bedrock protocol attached and sends the
 * Java hello with a fixed name and profile id, so each test starts just after the hello. One test
 * follows the network-settings exchange, unpacks the identity chain and client token, and answers
 * with a success status to reach play. The other answers with a refusal status and checks the
 * disconnect reason.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.base.ClientboundLoginPackets;
import com.viaversion.viaversion.protocols.base.ServerboundLoginPackets;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ClientboundConfigurationPackets1_21_9;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ServerboundConfigurationPackets1_21_9;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoginPacketsTest extends ProtocolConnectionTest {

    /**
     * Random for each run; the login-finished packet must echo exactly this id.
     */
    private static final UUID PROFILE = UUID.randomUUID();

    LoginPacketsTest() {
        // Registered before the hello is sent, so the login packet built afterwards carries these
        // claims; it takes the provider's default claims map and overwrites only the skin id and
        // arm size, which the first test reads back from the client token.
        Via.getManager().getProviders().use(SkinProvider.class, new SkinProvider() {
            @Override
            public Map<String, Object> getClientPlayerSkin(final UserConnection user) {
                final Map<String, Object> claims = super.getClientPlayerSkin(user);
                claims.put("SkinId", "Custom.Test");
                claims.put("ArmSize", "slim");
                return claims;
            }
        });
        // The state and the protocol are set before the hello so that the hello goes through the
        // Bedrock protocol's login handling.
        this.user.getProtocolInfo().setState(State.LOGIN);
        this.user.addProtocol(new BedrockProtocol());
        this.serverbound(ServerboundLoginPackets.HELLO, b -> {
            Types.STRING.write(b, "Steve");
            Types.UUID.write(b, PROFILE);
        });
    }

    @Test
    void loginCarriesTheSkinClaimsAndTheJavaClientReachesPlay() {
        // The hello is answered with a network-settings request carrying the latest Bedrock
        // version, and the login packet only follows once network settings are sent back.
        assertEquals(BedrockProtocolVersion.BEDROCK_LATEST.getVersion(), this.nextServerbound(ServerboundBedrockPackets.REQUEST_NETWORK_SETTINGS).readInt());
        this.clientbound(ClientboundBedrockPackets.NETWORK_SETTINGS, b -> b.writeShortLE(256).writeShortLE(0).writeBoolean(false).writeByte(0).writeFloatLE(0F));
        final ByteBuf login = this.nextServerbound(ServerboundBedrockPackets.LOGIN);
        assertEquals(BedrockProtocolVersion.BEDROCK_LATEST.getVersion(), login.readInt());
        // After the version, the login packet holds a byte array with two UTF-8 strings, each
        // preceded by a little-endian int length: first the identity JSON, then the client token.
        final ByteBuf tokens = Unpooled.wrappedBuffer(BedrockTypes.BYTE_ARRAY.read(login));
        final JsonObject identity = JsonParser.parseString(tokens.readCharSequence(tokens.readIntLE(), StandardCharsets.UTF_8).toString()).getAsJsonObject();
        // The Certificate field is itself a JSON string; the first entry of its chain array is a
        // token whose extraData.displayName must be the hello's name.
        final String chain = JsonParser.parseString(identity.get("Certificate").getAsString()).getAsJsonObject().getAsJsonArray("chain").get(0).getAsString();
        assertEquals("Steve", claims(chain).getAsJsonObject("extraData").get("displayName").getAsString());
        // This read continues from where the identity string ended, so the two reads must stay in
        // this order.
        final JsonObject client = claims(tokens.readCharSequence(tokens.readIntLE(), StandardCharsets.UTF_8).toString());
        assertEquals("Custom.Test", client.get("SkinId").getAsString());
        assertEquals("slim", client.get("ArmSize").getAsString());

        // A play status of 0 ends the Bedrock login; the Java client then gets login-finished with
        // the hello's id and name, and after acknowledging it goes straight to
        // finish-configuration, whose acknowledgement sets the server state to play.
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(0));
        final ByteBuf finished = this.next(ClientboundLoginPackets.LOGIN_FINISHED);
        assertEquals(PROFILE, Types.UUID.read(finished));
        assertEquals("Steve", Types.STRING.read(finished));
        this.serverbound(ServerboundLoginPackets.LOGIN_ACKNOWLEDGED, b -> {
        });
        this.next(ClientboundConfigurationPackets1_21_9.FINISH_CONFIGURATION);
        this.serverbound(ServerboundConfigurationPackets1_21_9.FINISH_CONFIGURATION, b -> {
        });
        assertEquals(State.PLAY, this.user.getProtocolInfo().getServerState());
    }

    @Test
    void refusedLoginDisconnectsTheJavaClientWithItsReason() {
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(7)); // Server full
        // The refusal reaches the Java client as a login disconnect whose reason is a JSON text
        // component.
        assertEquals("The server is full", JsonParser.parseString(Types.STRING.read(this.next(ClientboundLoginPackets.LOGIN_DISCONNECT))).getAsJsonObject().get("text").getAsString());
    }

    /**
     * Takes the second dot-separated segment of a token and base64url-decodes it as UTF-8 JSON;
     * the signature is not checked.
     */
    private static JsonObject claims(final String token) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

}
