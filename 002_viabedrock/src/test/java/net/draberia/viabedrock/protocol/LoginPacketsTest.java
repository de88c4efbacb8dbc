/*
 * Runs a simulated connection through the Bedrock login: the Java client's hello goes out, the
 * test plays the Bedrock server's replies, and it checks what the protocol sends in each
 * direction. The constructor sets the login state, adds the protocol and sends the hello, so each
 * test starts with the request for network settings already queued. The parent class's helpers
 * inject packets (serverbound, clientbound) and take the translated ones in order (next,
 * nextServerbound). claims turns a dot-separated token into the JSON object of its middle part.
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
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PacketCompressionAlgorithm;
import net.draberia.viabedrock.protocol.provider.NettyPipelineProvider;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class LoginPacketsTest extends ProtocolConnectionTest {

    /**
     * A random profile per run; the login finished packet must hand back this exact UUID.
     */
    private static final UUID PROFILE = UUID.randomUUID();

    LoginPacketsTest() {
        // The skin provider is replaced before the protocol is added and the hello is sent. The
        // override adds two claims on top of the defaults, so the test can find these values in
        // the client token of the login.
        Via.getManager().getProviders().use(SkinProvider.class, new SkinProvider() {
            @Override
            public Map<String, Object> getClientPlayerSkin(final UserConnection user) {
                // put is called on the map the default returns, so this override depends on that
                // map accepting new entries.
                final Map<String, Object> claims = super.getClientPlayerSkin(user);
                claims.put("SkinId", "Custom.Test");
                claims.put("ArmSize", "slim");
                return claims;
            }
        });
        // The state is set before the protocol is added and the hello is sent, so the hello is
        // handled as a login packet.
        this.user.getProtocolInfo().setState(State.LOGIN);
        this.user.addProtocol(new BedrockProtocol());
        // The name and profile given here come back later: the name in the chain claims and both
        // in LOGIN_FINISHED.
        this.serverbound(ServerboundLoginPackets.HELLO, b -> {
            Types.STRING.write(b, "Steve");
            Types.UUID.write(b, PROFILE);
        });
    }

    @Test
    void loginCarriesTheSkinClaimsAndTheJavaClientReachesPlay() {
        // The protocol's first serverbound packet is the request for network settings, which
        // carries the latest Bedrock version as an int.
        assertEquals(BedrockProtocolVersion.BEDROCK_LATEST.getVersion(), this.nextServerbound(ServerboundBedrockPackets.REQUEST_NETWORK_SETTINGS).readInt());
        // Once the server's network settings arrive, the protocol goes on to send the login.
        this.clientbound(ClientboundBedrockPackets.NETWORK_SETTINGS, b -> b.writeShortLE(256).writeShortLE(0).writeBoolean(false).writeByte(0).writeFloatLE(0F));
        final ByteBuf login = this.nextServerbound(ServerboundBedrockPackets.LOGIN);
        assertEquals(BedrockProtocolVersion.BEDROCK_LATEST.getVersion(), login.readInt());
        // After the version, the login body is a byte array holding two strings, each with a
        // little-endian int length: the identity JSON first, then the client token.
        final ByteBuf tokens = Unpooled.wrappedBuffer(BedrockTypes.BYTE_ARRAY.read(login));
        final JsonObject identity = JsonParser.parseString(tokens.readCharSequence(tokens.readIntLE(), StandardCharsets.UTF_8).toString()).getAsJsonObject();
        // Certificate is a JSON string that itself holds a chain array, and its first token
        // carries extraData.displayName.
        final String chain = JsonParser.parseString(identity.get("Certificate").getAsString()).getAsJsonObject().getAsJsonArray("chain").get(0).getAsString();
        assertEquals("Steve", claims(chain).getAsJsonObject("extraData").get("displayName").getAsString());
        // This reads from the same buffer just after the identity string, so the two reads must
        // stay in this order.
        final JsonObject client = claims(tokens.readCharSequence(tokens.readIntLE(), StandardCharsets.UTF_8).toString());
        assertEquals("Custom.Test", client.get("SkinId").getAsString());
        assertEquals("slim", client.get("ArmSize").getAsString());

        // Status 0 makes the protocol finish the Java login, with the UUID written before the
        // name.
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(0));
        final ByteBuf finished = this.next(ClientboundLoginPackets.LOGIN_FINISHED);
        assertEquals(PROFILE, Types.UUID.read(finished));
        assertEquals("Steve", Types.STRING.read(finished));
        // The acknowledgement moves the Java side into configuration, and the protocol answers
        // with FINISH_CONFIGURATION. Once the client echoes it, the server state is PLAY.
        this.serverbound(ServerboundLoginPackets.LOGIN_ACKNOWLEDGED, b -> {
        });
        this.next(ClientboundConfigurationPackets1_21_9.FINISH_CONFIGURATION);
        this.serverbound(ServerboundConfigurationPackets1_21_9.FINISH_CONFIGURATION, b -> {
        });
        assertEquals(State.PLAY, this.user.getProtocolInfo().getServerState());
    }

    @Test
    void serverHandshakeEnablesEncryptionWithTheAgreedKey() throws Exception {
        final List<SecretKey> enabled = new ArrayList<>();
        // The pipeline provider records each key passed to enableEncryption instead of touching a
        // real pipeline. Compression requests are ignored.
        Via.getManager().getProviders().use(NettyPipelineProvider.class, new NettyPipelineProvider() {
            @Override
            public void enableCompression(final UserConnection user, final PacketCompressionAlgorithm algorithm, final int threshold) {
            }

            @Override
            public void enableEncryption(final UserConnection user, final SecretKey key) {
                enabled.add(key);
            }
        });
        this.nextServerbound(ServerboundBedrockPackets.REQUEST_NETWORK_SETTINGS);
        this.clientbound(ClientboundBedrockPackets.NETWORK_SETTINGS, b -> b.writeShortLE(256).writeShortLE(0).writeBoolean(false).writeByte(0).writeFloatLE(0F));
        final ByteBuf login = this.nextServerbound(ServerboundBedrockPackets.LOGIN);
        // The version was already checked in the first test and is skipped here.
        login.readInt();
        final ByteBuf tokens = Unpooled.wrappedBuffer(BedrockTypes.BYTE_ARRAY.read(login));
        final JsonObject identity = JsonParser.parseString(tokens.readCharSequence(tokens.readIntLE(), StandardCharsets.UTF_8).toString()).getAsJsonObject();
        final String chain = JsonParser.parseString(identity.get("Certificate").getAsString()).getAsJsonObject().getAsJsonArray("chain").get(0).getAsString();
        // The client's public key comes from the identityPublicKey claim as base64 X.509 bytes, so
        // the test can agree a secret with it.
        final PublicKey client = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
            Base64.getDecoder().decode(claims(chain).get("identityPublicKey").getAsString())));

        // The test plays the server with its own secp384r1 key pair.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        final KeyPair server = generator.generateKeyPair();
        final byte[] salt = "salt of this login".getBytes(StandardCharsets.UTF_8);
        final Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The token has three dot-joined parts, the first two base64url-encoded without padding.
        // The header's x5u holds the server's public key in standard base64, and the payload holds
        // the salt.
        final String token = url.encodeToString(("{\"alg\":\"ES384\",\"x5u\":\"" + Base64.getEncoder().encodeToString(server.getPublic().getEncoded()) + "\"}").getBytes(StandardCharsets.UTF_8))
            + "." + url.encodeToString(("{\"salt\":\"" + Base64.getEncoder().encodeToString(salt) + "\"}").getBytes(StandardCharsets.UTF_8)) + ".signature";
        this.clientbound(ClientboundBedrockPackets.SERVER_TO_CLIENT_HANDSHAKE, b -> BedrockTypes.STRING.write(b, token));
        // The protocol answers the server handshake with CLIENT_TO_SERVER_HANDSHAKE, and by then
        // it must have enabled encryption.
        this.nextServerbound(ServerboundBedrockPackets.CLIENT_TO_SERVER_HANDSHAKE);

        // The expected key is computed independently: the ECDH secret of the server's private key
        // and the client's public key, hashed with SHA-256. digest(secret) adds the secret after
        // the salt, so the hash input is salt followed by secret.
        final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(server.getPrivate());
        agreement.doPhase(client, true);
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        // Exactly one key must have been enabled, and its bytes must equal that hash.
        assertEquals(1, enabled.size());
        assertArrayEquals(digest.digest(agreement.generateSecret()), enabled.getFirst().getEncoded());
    }

    @Test
    void refusedLoginDisconnectsTheJavaClientWithItsReason() {
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(7)); // Server full
        // The reason arrives as a JSON text component, and only its text field is compared.
        assertEquals("The server is full", JsonParser.parseString(Types.STRING.read(this.next(ClientboundLoginPackets.LOGIN_DISCONNECT))).getAsJsonObject().get("text").getAsString());
    }

    /**
     * Splits the token on dots and decodes the middle part with the base64url decoder, which
     * accepts the unpadded form, as UTF-8 JSON.
     */
    private static JsonObject claims(final String token) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

}
