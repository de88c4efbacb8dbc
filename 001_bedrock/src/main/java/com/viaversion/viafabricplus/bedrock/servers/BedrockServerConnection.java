/*
 * Connects the client to a catalog server. The catalog resolves a destination off the client
 * thread, then the connect call runs on the client thread through execute(). The returned future
 * completes once that call has returned or failed.
 */
package com.viaversion.viafabricplus.bedrock.servers;

import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetJsonRpcAddress;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

public final class BedrockServerConnection {
    private BedrockServerConnection() {
    }

    public static CompletableFuture<Void> join(final BedrockAuthManager account, final BedrockServerCatalog.Server server) {
        return BedrockServerCatalog.join(account, server).thenCompose(destination -> {
            final var result = new CompletableFuture<Void>();
            Minecraft.getInstance().execute(() -> {
                try {
                    final var protocol = destination.networkProtocol();
                    if (protocol.isBlank() || protocol.equalsIgnoreCase("DEFAULT") || protocol.equalsIgnoreCase("NETHERNET")) {
                        ConnectionUtil.connect(destination.address(), BedrockProtocolVersion.BEDROCK_LATEST);
                    } else if (protocol.equalsIgnoreCase("NETHERNET_JSONRPC")) {
                        BedrockConnectionUtil.connectNetherNet(new NetherNetJsonRpcAddress(destination.address()));
                    } else {
                        throw new IllegalArgumentException("Unsupported Bedrock server transport: " + protocol);
                    }
                    result.complete(null);
                } catch (final Exception exception) {
                    // A failed connect is reported through the returned future instead of escaping
                    // on the client thread.
                    result.completeExceptionally(exception);
                }
            });
            return result;
        });
    }
}
