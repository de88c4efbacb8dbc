package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.container.entity.MerchantContainer;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

public final class TradePackets {

    /**
     * Sends the merchant's offers as Java merchant offers: each cost as item id and count, the
     * result item, the use counts; Bedrock's prices carry no special price, multiplier or demand.
     */
    public static void sendOffers(final UserConnection user, final MerchantContainer container) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.MERCHANT_OFFERS, user);
        packet.write(Types.VAR_INT, (int) container.javaContainerId());
        packet.write(Types.VAR_INT, container.offers().size());
        for (final MerchantContainer.Offer offer : container.offers()) {
            writeCost(packet, items.javaItem(offer.buyA()));
            packet.write(VersionedTypes.V26_3.item, items.javaItem(offer.sell()));
            final boolean secondCost = offer.buyB() != null && !offer.buyB().isEmpty();
            packet.write(Types.BOOLEAN, secondCost);
            if (secondCost) writeCost(packet, items.javaItem(offer.buyB()));
            packet.write(Types.BOOLEAN, offer.uses() >= offer.maxUses()); // Out of stock
            packet.write(Types.INT, offer.uses());
            packet.write(Types.INT, offer.maxUses());
            packet.write(Types.INT, 0); // Experience
            packet.write(Types.INT, 0); // Special price
            packet.write(Types.FLOAT, 0F); // Price multiplier
            packet.write(Types.INT, 0); // Demand
        }
        packet.write(Types.VAR_INT, 0); // Villager level
        packet.write(Types.VAR_INT, 0); // Experience
        packet.write(Types.BOOLEAN, false); // Regular villager
        packet.write(Types.BOOLEAN, false); // Can restock
        packet.send(BedrockProtocol.class);
    }

    /**
     * An item cost: item id, count and no required components.
     */
    private static void writeCost(final PacketWrapper packet, final Item item) {
        packet.write(Types.VAR_INT, item.identifier());
        packet.write(Types.VAR_INT, item.amount());
        packet.write(Types.VAR_INT, 0);
    }

    private TradePackets() {
    }

}
