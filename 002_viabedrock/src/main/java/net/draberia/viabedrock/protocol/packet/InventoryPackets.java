package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;

/**
 * Java inventory clicks that bypass item-stack requests. Neither path is translated yet: each
 * reports the click as not handled, so the caller falls back to the container's own handling.
 */
public final class InventoryPackets {

    /**
     * True when the click was a legacy offhand or cursor transfer and has been sent.
     */
    public static boolean handleLegacyOffhandClick(final UserConnection user, final Container container, final short slot, final byte button, final ContainerInput action) {
        return false;
    }

    /**
     * True when the creative slot change was sent to the server.
     */
    public static boolean handleCreativeSlot(final UserConnection user, final int javaSlot, final Item item) {
        return false;
    }

    private InventoryPackets() {
    }

}
