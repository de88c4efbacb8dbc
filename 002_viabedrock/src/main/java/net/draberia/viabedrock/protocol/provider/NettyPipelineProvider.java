/*
 * Platform hook for switching a connection's pipeline to Bedrock compression, with a chosen
 * algorithm and threshold, and to encryption with a secret key. By default the Java outbound side
 * always reports ready.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.platform.providers.Provider;

import javax.crypto.SecretKey;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PacketCompressionAlgorithm;

public abstract class NettyPipelineProvider implements Provider {

    public boolean isJavaOutboundReady(final UserConnection user) {
        return true;
    }

    public abstract void enableCompression(UserConnection user, PacketCompressionAlgorithm algorithm, int threshold);

    public abstract void enableEncryption(UserConnection user, SecretKey key);

}
