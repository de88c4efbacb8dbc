/*
 * Turns the Java client's login into a Bedrock login and leads both sides through it. The Java
 * login start becomes a network settings request carrying the protocol version. The server's
 * settings switch on compression, and then sendLogin makes a fresh P-384 key pair, keeps it on the
 * connection as a LoginKey and sends two signed tokens. The server's handshake is answered only
 * after an AES key is derived from that stored pair, so the handshake can only be handled after
 * sendLogin has run for the same connection. The Java side's login and configuration
 * acknowledgements only move its protocol state on, while loggedIn and refused finish or end the
 * Java login from outside the handler chain.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.protocols.base.ClientboundLoginPackets;
import com.viaversion.viaversion.protocols.base.ServerboundLoginPackets;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ClientboundConfigurationPackets1_21_9;
import com.viaversion.viaversion.protocols.v1_21_7to1_21_9.packet.ServerboundConfigurationPackets1_21_9;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.util.ServerBlacklist;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PacketCompressionAlgorithm;
import net.draberia.viabedrock.protocol.provider.NettyPipelineProvider;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.storage.AuthData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The Bedrock login handshake. A blacklisted server gets no answer: the connection is closed
 * before the login completes.
 */
public final class LoginPackets {

    /**
     * One shared instance serves both building the login tokens and reading the server's token.
     */
    private static final Gson GSON = new Gson();
    /** A self-signed identity: the offline login, signed in to no account service. */
    private static final int SELF_SIGNED = 2;
    /** Why the server refused the login, by PlayStatus value. */
    private static final String[] REFUSALS = {null, "Outdated client", "Outdated server", null, "Invalid tenant", "Education Edition world on a vanilla client",
            "Vanilla world on an Education Edition client", "The server is full", "Editor world on a vanilla client", "Vanilla world on an editor client"};

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.SERVER_TO_CLIENT_HANDSHAKE, null, wrapper -> {
            // The Bedrock handshake never reaches the Java client; only the empty reply below goes
            // to the server.
            wrapper.cancel();
            final String token = wrapper.read(BedrockTypes.STRING); // The server's key and the salt
            // hostname gives null when the channel has no network address, and that null is what
            // the blacklist check then receives.
            if (ServerBlacklist.isBlacklisted(hostname(wrapper.user()))) {
                if (wrapper.user().getChannel() != null) wrapper.user().getChannel().close();
                return;
            }
            // The reply already goes encrypted.
            final NettyPipelineProvider pipeline = Via.getManager().getProviders().get(NettyPipelineProvider.class);
            // The pair comes from the LoginKey stored by sendLogin. Without a pipeline provider
            // nothing is encrypted, but the reply is still sent.
            if (pipeline != null) pipeline.enableEncryption(wrapper.user(), encryptionKey(wrapper.user().get(LoginKey.class).pair(), token));
            PacketWrapper.create(ServerboundBedrockPackets.CLIENT_TO_SERVER_HANDSHAKE, wrapper.user()).sendToServer(BedrockProtocol.class);
        });
        // The Java client's login start (name, profile id): the server is first asked for its
        // network settings.
        protocol.registerServerboundTransition(ServerboundLoginPackets.HELLO, ServerboundBedrockPackets.REQUEST_NETWORK_SETTINGS, wrapper -> {
            // The Java fields are read off and replaced, so the Bedrock request's only content is
            // the protocol version written below.
            wrapper.user().getProtocolInfo().setUsername(wrapper.read(Types.STRING));
            wrapper.user().getProtocolInfo().setUuid(wrapper.read(Types.UUID));
            wrapper.write(Types.INT, BedrockProtocolVersion.BEDROCK_LATEST.getVersion());
        });
        // Compression threshold and algorithm, then client throttling: the login follows.
        protocol.registerClientbound(ClientboundBedrockPackets.NETWORK_SETTINGS, null, wrapper -> {
            wrapper.cancel();
            // Both fields are little-endian unsigned shorts: the threshold first, then the
            // algorithm id.
            final int threshold = wrapper.read(BedrockTypes.UNSIGNED_SHORT_LE);
            final PacketCompressionAlgorithm algorithm = PacketCompressionAlgorithm.getByValue(wrapper.read(BedrockTypes.UNSIGNED_SHORT_LE));
            final NettyPipelineProvider pipeline = Via.getManager().getProviders().get(NettyPipelineProvider.class);
            // An algorithm id with no known constant leaves compression off, and the login is sent
            // uncompressed either way.
            if (pipeline != null && algorithm != null) pipeline.enableCompression(wrapper.user(), algorithm, threshold);
            sendLogin(wrapper.user());
        });
        // The Java client's answers move it on to configuration, then to play.
        protocol.registerServerboundTransition(ServerboundLoginPackets.LOGIN_ACKNOWLEDGED, null, wrapper -> {
            // Configuration is finished at once, with nothing sent before it, so the client goes
            // straight on toward play.
            wrapper.cancel();
            wrapper.user().getProtocolInfo().setState(State.CONFIGURATION);
            PacketWrapper.create(ClientboundConfigurationPackets1_21_9.FINISH_CONFIGURATION, wrapper.user()).send(BedrockProtocol.class);
        });
        protocol.registerServerboundTransition(ServerboundConfigurationPackets1_21_9.FINISH_CONFIGURATION, null, wrapper -> {
            wrapper.cancel();
            // The state becomes play only when the client acknowledges that finish, which keeps
            // the Java side in step with the packets it expects.
            wrapper.user().getProtocolInfo().setState(State.PLAY);
        });
    }

    /**
     * Keeps the identity the client logged in with, unless the host already set one (a signed-in
     * account): otherwise offline, the Java profile name and no xuid. A Java client still logging
     * in is told its login finished.
     */
    static void loggedIn(final UserConnection user) {
        // A stored AuthData is never replaced. Without one, a null Java name becomes an empty
        // display name and the xuid stays empty.
        if (!user.has(AuthData.class)) {
            final String name = user.getProtocolInfo().getUsername();
            user.put(new AuthData(name == null ? "" : name, ""));
        }
        // Past the login state there is nothing to finish, so a later call only makes sure the
        // identity is stored.
        if (user.getProtocolInfo().getServerState() != State.LOGIN) return;
        final PacketWrapper finished = PacketWrapper.create(ClientboundLoginPackets.LOGIN_FINISHED, user);
        finished.write(Types.UUID, user.getProtocolInfo().getUuid());
        // The name shown is the stored identity's, which may be the host's account name rather
        // than the Java profile name.
        finished.write(Types.STRING, user.get(AuthData.class).getDisplayName());
        finished.write(Types.VAR_INT, 0); // Profile properties
        finished.send(BedrockProtocol.class);
    }

    /**
     * A PlayStatus that refuses the login disconnects the Java client with its reason.
     */
    static void refused(final UserConnection user, final int status) {
        // Status 7 gives "The server is full". Status 0, 3 or any value of 10 or more has no
        // entry, so for example 3 gives "Disconnected: play status 3".
        final String reason = status > 0 && status < REFUSALS.length && REFUSALS[status] != null ? REFUSALS[status] : "Disconnected: play status " + status;
        final State state = user.getProtocolInfo().getServerState();
        // The disconnect packet must belong to the state the Java client is in, or the client
        // would not decode it.
        final PacketWrapper disconnect = PacketWrapper.create(state == State.LOGIN ? ClientboundLoginPackets.LOGIN_DISCONNECT
                : state == State.CONFIGURATION ? ClientboundConfigurationPackets1_21_9.DISCONNECT : ClientboundPackets26_3.DISCONNECT, user);
        // The login disconnect takes the text as a JSON string, while configuration and play take
        // an NBT compound.
        if (state == State.LOGIN) {
            final JsonObject text = new JsonObject();
            text.addProperty("text", reason);
            disconnect.write(Types.STRING, text.toString());
        } else {
            final CompoundTag text = new CompoundTag();
            text.putString("text", reason);
            disconnect.write(Types.TAG, text);
        }
        disconnect.send(BedrockProtocol.class);
        // The channel is closed after the disconnect has been sent, so the reason still reaches
        // the client.
        if (user.getChannel() != null) user.getChannel().close();
    }

    /**
     * The protocol version, then the identity and the client data, each a token signed with a key
     * made for this login: the identity is self-signed with the offline name and profile id, the
     * client data carries the skin of the skin provider.
     */
    private static void sendLogin(final UserConnection user) {
        final KeyPair key;
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // P-384 matches the ES384 signatures made in token and the ECDH agreement in
            // encryptionKey.
            generator.initialize(new ECGenParameterSpec("secp384r1"));
            key = generator.generateKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Stored so the server's handshake can derive the shared key from this pair's private
        // half.
        user.put(new LoginKey(key));
        final String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        final String name = user.getProtocolInfo().getUsername() == null ? "" : user.getProtocolInfo().getUsername();
        // Without a Java profile id, a name-based UUID of the name's UTF-8 bytes is used, so the
        // same name always gives the same id.
        final UUID identity = user.getProtocolInfo().getUuid() != null ? user.getProtocolInfo().getUuid() : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        // Token times are seconds since the epoch.
        final long now = System.currentTimeMillis() / 1000L;

        final JsonObject extraData = new JsonObject();
        extraData.addProperty("displayName", name);
        extraData.addProperty("identity", identity.toString());
        extraData.addProperty("XUID", "");
        final JsonObject chain = new JsonObject();
        chain.addProperty("identityPublicKey", publicKey);
        // Valid from one minute earlier, to allow for clock differences, until 86400 seconds (24
        // hours) later.
        chain.addProperty("nbf", now - 60L);
        chain.addProperty("exp", now + 24L * 60L * 60L);
        chain.add("extraData", extraData);
        final JsonObject certificate = new JsonObject();
        // The chain holds a single token, signed by the key it names, so no outside certificate
        // backs it.
        certificate.add("chain", GSON.toJsonTree(new String[]{token(key, publicKey, chain)}));
        final JsonObject identityToken = new JsonObject();
        identityToken.addProperty("AuthenticationType", SELF_SIGNED);
        identityToken.addProperty("Certificate", certificate.toString());
        identityToken.addProperty("Token", "");

        // The skin provider's map is written to directly, and any of these keys it already has are
        // overwritten.
        final Map<String, Object> clientData = Via.getManager().getProviders().get(SkinProvider.class).getClientPlayerSkin(user);
        clientData.put("ClientRandomId", identity.getMostSignificantBits());
        clientData.put("SelfSignedId", identity.toString());
        clientData.put("DeviceId", identity.toString());
        clientData.put("DeviceOS", 7); // Windows
        clientData.put("DeviceModel", "");
        // Assumes the version name starts with the eight-character "Bedrock " prefix, which is cut
        // off.
        clientData.put("GameVersion", BedrockProtocolVersion.BEDROCK_LATEST.getName().substring("Bedrock ".length()));
        clientData.put("LanguageCode", "en_US");
        clientData.put("ThirdPartyName", name);
        clientData.put("ServerAddress", address(user));
        clientData.put("CurrentInputMode", 1); // Mouse
        clientData.put("DefaultInputMode", 1);
        clientData.put("UIProfile", 0); // Classic

        // Each token is written as its UTF-8 length in a four-byte little-endian int followed by
        // its bytes: the identity first, then the client data.
        final ByteBuf tokens = Unpooled.buffer();
        try {
            for (final String token : new String[]{identityToken.toString(), token(key, publicKey, GSON.toJsonTree(clientData).getAsJsonObject())}) {
                final byte[] bytes = token.getBytes(StandardCharsets.UTF_8);
                tokens.writeIntLE(bytes.length).writeBytes(bytes);
            }
            final PacketWrapper login = PacketWrapper.create(ServerboundBedrockPackets.LOGIN, user);
            login.write(Types.INT, BedrockProtocolVersion.BEDROCK_LATEST.getVersion());
            // The whole buffer is copied out as one array, so releasing it in the finally block
            // does not affect the packet.
            login.write(BedrockTypes.BYTE_ARRAY, ByteBufUtil.getBytes(tokens));
            login.sendToServer(BedrockProtocol.class);
        } finally {
            tokens.release();
        }
    }

    /**
     * A JSON web token of the payload, signed with ES384 by the given key.
     */
    private static String token(final KeyPair key, final String publicKey, final JsonObject payload) {
        // JSON web tokens use URL-safe Base64 without padding for all three parts.
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        final JsonObject header = new JsonObject();
        header.addProperty("alg", "ES384");
        // The header names the signing key in standard Base64 X.509 form, so a reader can check
        // the signature against it.
        header.addProperty("x5u", publicKey);
        final String signed = base64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            // The P1363 format gives the raw r and s values, 96 bytes for P-384, as ES384 tokens
            // use, rather than a DER sequence.
            final Signature signature = Signature.getInstance("SHA384withECDSAinP1363Format");
            signature.initSign(key.getPrivate());
            // The signing input is only Base64url characters and dots, so ASCII encodes it
            // exactly.
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + base64.encodeToString(signature.sign());
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key both sides agree on: SHA-256 of the token's salt and the ECDH secret of the login
     * key and the server key in the token's header.
     */
    private static SecretKey encryptionKey(final KeyPair key, final String token) {
        // The first part is the header and the second the claims; the server's signature in the
        // third part is not checked here.
        final String[] parts = token.split("\\.");
        final JsonObject header = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8), JsonObject.class);
        final JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
        try {
            // The server's key is read from the header's x5u field as standard Base64 of an
            // X.509-encoded EC key.
            final PublicKey server = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(header.get("x5u").getAsString())));
            final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(key.getPrivate());
            agreement.doPhase(server, true);
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt goes into the digest before the shared secret; digesting them in the other
            // order would give a different key.
            digest.update(Base64.getDecoder().decode(claims.get("salt").getAsString()));
            // SHA-256 gives 32 bytes, so the result is a 256-bit AES key.
            return new SecretKeySpec(digest.digest(agreement.generateSecret()), "AES");
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host the connection was opened to, or null when it has no network address.
     */
    private static String hostname(final UserConnection user) {
        // getHostString returns the name or address the socket was created with, without a reverse
        // lookup.
        return user.getChannel() != null && user.getChannel().remoteAddress() instanceof final InetSocketAddress address
            ? address.getHostString() : null;
    }

    /**
     * The server's host and port, blank when the connection has no network address.
     */
    private static String address(final UserConnection user) {
        // The port is joined with a colon, so a host and port 19132 give "host:19132".
        return user.getChannel() != null && user.getChannel().remoteAddress() instanceof final InetSocketAddress address
            ? address.getHostString() + ":" + address.getPort() : "";
    }

    /**
     * Holds only static handlers and is never instantiated.
     */
    private LoginPackets() {
    }

    /** The key pair the login was signed with, kept for the encryption handshake. */
    private record LoginKey(KeyPair pair) implements StorableObject {
    }

}
