/*
 * Translates Bedrock trade offer updates into Java merchant screens, and feeds the Java client's
 * trade selection back into the tracked merchant container. The clientbound handler decodes each
 * offer from the packet's NBT through the connection's ItemRewriter. It then reuses the open
 * MerchantContainer when the container id matches, or opens a new one through ContainerPackets,
 * and pushes Java offers with sendOffers. A selection only acts while the InventoryTracker's
 * current container is a merchant. Both packets are cancelled, so only the packets built here
 * reach the other side.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.container.entity.MerchantContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class TradePackets {

    public static void register(final BedrockProtocol protocol) {
        // Container id, container type, size, trade tier, trader and player unique ids, display
        // name, new trade screen and economy flags, then the offers: "Recipes" of saved items
        // buyA, buyB and sell with uses, maxUses, netId, traderExp, priceMultiplierA and demand.
        // The first update opens the screen.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_TRADE, null, wrapper -> {
            // The Bedrock packet is consumed here; the Java side only sees what ContainerPackets
            // and sendOffers send.
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // Every field is read in wire order, including the discarded ones, because each read
            // advances the buffer for the next.
            final byte containerId = wrapper.read(Types.BYTE);
            wrapper.read(Types.BYTE); // Container type
            wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); // Size
            final int tier = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // Trader
            wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG); // Player
            final String name = wrapper.read(BedrockTypes.STRING);
            wrapper.read(Types.BOOLEAN); // New trade screen
            final boolean economy = wrapper.read(Types.BOOLEAN);
            final CompoundTag data = wrapper.read(BedrockTypes.COMPOUND_TAG);
            final ItemRewriter items = user.get(ItemRewriter.class);
            final List<MerchantContainer.Offer> offers = new ArrayList<>();
            // A missing compound or "Recipes" list leaves the offer list empty, and that empty
            // list is still stored and sent.
            final ListTag<CompoundTag> recipes = data == null ? null : data.getListTag("Recipes", CompoundTag.class);
            if (recipes != null) {
                for (final CompoundTag recipe : recipes) {
                    // Absent buyA, buyB or sell compounds become empty items through saved, so a
                    // one-cost offer has an empty buyB.
                    offers.add(new MerchantContainer.Offer(recipe.getInt("netId"), saved(items, recipe, "buyA"), saved(items, recipe, "buyB"), saved(items, recipe, "sell"),
                            recipe.getInt("uses"), recipe.getInt("maxUses"), recipe.getInt("traderExp"), recipe.getFloat("priceMultiplierA"), recipe.getInt("demand")));
                }
            }
            // An update for the id of the already open merchant only refreshes its offers; any
            // other id, or no open merchant, opens a new screen first.
            MerchantContainer merchant = user.get(InventoryTracker.class).getCurrentContainer() instanceof final MerchantContainer open && open.containerId() == containerId ? open : null;
            if (merchant == null) {
                merchant = new MerchantContainer(user, containerId, ContainerPackets.title(user, name));
                ContainerPackets.open(user, merchant, name);
            }
            // Must come before sendOffers, which reads the offers, tier and economy flag back from
            // the container.
            merchant.setOffers(offers, tier, economy);
            sendOffers(user, merchant);
        });
        // The offer the Java client selected previews its result.
        protocol.registerServerbound(ServerboundPackets26_3.SELECT_TRADE, null, wrapper -> {
            wrapper.cancel();
            // The Java index counts offers in the order sendOffers wrote them, which is the
            // container's list order.
            final int index = wrapper.read(Types.VAR_INT);
            if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof final MerchantContainer merchant) {
                merchant.selectOffer(index);
                // Resending the container contents makes the result slot show the selected offer's
                // item.
                PacketFactory.sendJavaContainerSetContent(wrapper.user(), merchant);
            }
        });
    }

    /**
     * An absent key gives an empty item; otherwise ItemRewriter turns the saved compound into a
     * BedrockItem.
     */
    private static BedrockItem saved(final ItemRewriter items, final CompoundTag recipe, final String key) {
        final CompoundTag item = recipe.getCompoundTag(key);
        return item == null ? BedrockItem.empty() : items.savedItem(item);
    }

    /**
     * Sends the merchant's offers as Java merchant offers: each cost as item id and count, the
     * result item, the use counts, the trader's experience, price multiplier and demand; the
     * special price takes back what demand adds, as Bedrock's costs already hold it. The tier
     * becomes the villager level (1 for tier 0), shown for a trader with economy trades.
     */
    public static void sendOffers(final UserConnection user, final MerchantContainer container) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.MERCHANT_OFFERS, user);
        packet.write(Types.VAR_INT, (int) container.javaContainerId());
        packet.write(Types.VAR_INT, container.offers().size());
        for (final MerchantContainer.Offer offer : container.offers()) {
            final Item cost = items.javaItem(offer.buyA());
            writeCost(packet, cost);
            packet.write(VersionedTypes.V26_3.item, items.javaItem(offer.sell()));
            // A null or empty second cost writes only the false flag and no cost fields.
            final boolean secondCost = offer.buyB() != null && !offer.buyB().isEmpty();
            packet.write(Types.BOOLEAN, secondCost);
            if (secondCost) writeCost(packet, items.javaItem(offer.buyB()));
            // Out of stock once uses reach maxUses, e.g. 12 of 12.
            packet.write(Types.BOOLEAN, offer.uses() >= offer.maxUses()); // Out of stock
            packet.write(Types.INT, offer.uses());
            packet.write(Types.INT, offer.maxUses());
            packet.write(Types.INT, offer.experience());
            // Only the first cost's count is used, negative demand counts as 0, and the result is
            // negated. Example: 10 emeralds, demand 5, multiplier 0.05 gives floor(2.5) = 2,
            // written as -2.
            packet.write(Types.INT, -Math.max(0, (int) Math.floor(cost.amount() * offer.demand() * offer.priceMultiplier()))); // Special price
            packet.write(Types.FLOAT, offer.priceMultiplier());
            packet.write(Types.INT, offer.demand());
        }
        // Tier 0 becomes level 1, tier 2 becomes level 3.
        packet.write(Types.VAR_INT, container.tier() + 1); // Villager level
        packet.write(Types.VAR_INT, 0); // Experience
        packet.write(Types.BOOLEAN, container.economyTrades()); // Regular villager
        packet.write(Types.BOOLEAN, false); // Can restock
        packet.send(BedrockProtocol.class);
    }

    /**
     * An item cost: item id, count and no required components.
     */
    private static void writeCost(final PacketWrapper packet, final Item item) {
        packet.write(Types.VAR_INT, item.identifier());
        packet.write(Types.VAR_INT, item.amount());
        // Zero required components: any item of this id and count matches.
        packet.write(Types.VAR_INT, 0);
    }

    private TradePackets() {
    }

}
