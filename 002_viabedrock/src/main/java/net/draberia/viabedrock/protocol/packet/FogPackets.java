/*
 * Handles the clientbound player fog packet by consuming it and giving its identifier list to the
 * per-connection FogStorage, after which sendSnapshot is called.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class FogPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_FOG, null, wrapper -> {
            // Cancelling stops the original packet from being passed on, but its data is still
            // read from the wrapper below.
            wrapper.cancel();
            final String[] identifiers = wrapper.read(BedrockTypes.STRING_ARRAY);
            final byte[] nativeFields = wrapper.read(Types.REMAINING_BYTES);
            // Any bytes left after the array make the packet fail, so extra fields are never
            // silently dropped.
            if (nativeFields.length != 0) throw new IllegalArgumentException("Unexpected native fog fields");
            final FogStorage storage = wrapper.user().get(FogStorage.class);
            // The storage is updated before sendSnapshot is called, so that call runs after the
            // new identifiers are stored.
            storage.update(identifiers);
            storage.sendSnapshot();
        });
    }

    private FogPackets() {
    }

}
