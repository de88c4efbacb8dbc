/*
 * Keeps the fog layer identifiers last set for a connection and combines them with the resource
 * packs' fog definitions and biome fog bindings into a FogState. That state is sent to the client
 * as a viabedrock:fog custom payload. update replaces the layers, and snapshot builds the state.
 * sendSnapshot sends it only after markJoined, while the server state is PLAY and the client has
 * registered the channel.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.resourcepack.definition.FogDefinitions;
import net.draberia.viabedrock.protocol.BedrockProtocol;

public final class FogStorage extends StoredObject {

    private List<String> identifiers = List.of();
    private boolean joined;

    public FogStorage(final UserConnection user) {
        super(user);
    }

    public void update(final String[] identifiers) {
        // More than 16 layers throws and keeps the previous list; List.copyOf also throws on null
        // entries.
        if (identifiers.length > 16) {
            throw new IllegalArgumentException("Too many native fog layers");
        }
        this.identifiers = List.copyOf(Arrays.asList(identifiers));
    }

    public FogState snapshot(final ResourcePackStorage resources) {
        final FogDefinitions definitions = resources.getFogs();
        final var biomes = new LinkedHashMap<String, FogState.Layer>();
        // Biome bindings whose fog list resolves to no definition are left out, and LinkedHashMap
        // keeps the binding order.
        for (final Map.Entry<String, List<String>> binding : resources.getBiomes().fogBindings().entrySet()) {
            final var definition = definitions.resolve(binding.getValue());
            if (definition != null) {
                biomes.put(binding.getKey(), new FogState.Layer(definition.identifier(), definition.distances()));
            }
        }
        final var defaults = definitions.resolve(resources.getBiomes().defaultFog());
        return new FogState(
                this.identifiers.stream().map(identifier -> {
                    // Unknown identifiers still produce a layer, with empty distances, so the
                    // layer count and order match the last update.
                    final var definition = definitions.get(identifier);
                    return new FogState.Layer(identifier, definition == null ? Map.of() : definition.distances());
                }).toList(),
                biomes,
                defaults == null ? Map.of() : defaults.distances()
        );
    }

    public void markJoined() {
        this.joined = true;
    }

    public void sendSnapshot() {
        // When any condition fails nothing is sent or queued; a later call rebuilds the snapshot
        // from current data.
        if (!this.joined || this.user().getProtocolInfo().getServerState() != State.PLAY || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:fog")) {
            return;
        }
        final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:fog");
        packet.write(FogState.TYPE, this.snapshot(this.user().get(ResourcePackStorage.class)));
        packet.send(BedrockProtocol.class);
    }

}
