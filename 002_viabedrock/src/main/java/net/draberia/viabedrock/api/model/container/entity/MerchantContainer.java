/*
 * Models the trading menu. setOffers stores the server's offers and trader state, the selected
 * offer drives a preview in result slot 2, and a click on that slot turns the trade into one item
 * stack request. The request crafts the offer and consumes the payments from slots 0 and 1. It
 * creates the result on the cursor or, on shift-click, across the player slots, and a shift-click
 * is then repeated through InventoryRequestTracker and continueQuickMove until the payments run
 * out. The request id of the last trade is kept so that handleResponse can tell its answer apart
 * from others.
 */
package net.draberia.viabedrock.api.model.container.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A trade screen: two payment slots (request slots 4 and 5), the Java result slot 2, and the
 * offers the server sent. Payments go back to the inventory before it closes.
 */
public class MerchantContainer extends InputContainer {

    /**
     * Payment slots InputContainer returns to the inventory on close.
     */
    private static final int[] INPUT_SLOTS = {0, 1};
    /**
     * Replaced as a whole by setOffers with an unmodifiable copy.
     */
    private List<Offer> offers = List.of();
    private int tier;
    private boolean economyTrades;
    /**
     * Index into offers; out of range means no selected offer and an empty preview.
     */
    private int selected;
    /**
     * Id of the pending trade request, 0 when none.
     */
    private int tradeRequestId;

    public MerchantContainer(final UserConnection user, final byte containerId, final TextComponent title) {
        super(user, containerId, ContainerType.TRADE, title, null, 3);
    }

    @Override
    protected int[] inputSlots() {
        return INPUT_SLOTS;
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(slot == 0 ? ContainerEnumName.TradeIngredient1Container : slot == 1 ? ContainerEnumName.TradeIngredient2Container : ContainerEnumName.TradeResultPreviewContainer, null);
    }

    @Override
    public int requestSlot(final int slot) {
        // Payments 0 and 1 become request slots 4 and 5; slot 2 and above becomes 50.
        return slot < 2 ? slot + 4 : 50;
    }

    @Override
    public int slotFromRequest(final int requestSlot) {
        // Inverse of requestSlot; any other request slot gives -1.
        return requestSlot == 4 || requestSlot == 5 ? requestSlot - 4 : requestSlot == 50 ? 2 : -1;
    }

    @Override
    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        // The result slot accepts no placement.
        return slot != 2 && super.canPlaceItem(slot, item, count);
    }

    @Override
    public boolean canTakeItem(final int slot, final int count) {
        // Only payment slots can be taken from, so the result leaves only through a trade.
        return slot != 2 && super.canTakeItem(slot, count);
    }

    public List<Offer> offers() {
        return this.offers;
    }

    /**
     * The trader's tier, 0 for the first.
     */
    public int tier() {
        return this.tier;
    }

    /**
     * Whether the trader levels up through its tiers, as a villager does.
     */
    public boolean economyTrades() {
        return this.economyTrades;
    }

    public void setOffers(final List<Offer> offers, final int tier, final boolean economyTrades) {
        // Copied so that later changes to the caller's list don't show here; the preview is
        // recalculated right away.
        this.offers = List.copyOf(offers);
        this.tier = tier;
        this.economyTrades = economyTrades;
        this.refreshResult();
    }

    public void selectOffer(final int index) {
        // The index is stored unchecked; refreshResult treats an out-of-range index as no offer.
        this.selected = index;
        this.refreshResult();
    }

    /**
     * The result slot previews the selected offer while the payments cover it.
     */
    public void refreshResult() {
        final Offer offer = this.selected >= 0 && this.selected < this.offers.size() ? this.offers.get(this.selected) : null;
        // Shows a copy of the sold item only while both payments cover the offer; otherwise an
        // empty stack.
        this.setItem(2, offer != null && offer.paid(this.getItem(0), this.getItem(1)) ? offer.sell().copy() : BedrockItem.empty());
    }

    @Override
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        if (slot != 2) return super.handleClick(revision, slot, button, action);
        final Offer offer = this.selected >= 0 && this.selected < this.offers.size() ? this.offers.get(this.selected) : null;
        // Only pickup and quick move act on the result; any other action, or no selected offer, is
        // refused.
        if (offer == null || action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE) return false;
        if (!this.trade(offer, revision, action == ContainerInput.QUICK_MOVE)) return false;
        // After a shift-click trade is sent, the next repetition is queued with this offer's
        // network id.
        if (action == ContainerInput.QUICK_MOVE) this.user.get(InventoryRequestTracker.class).queueMerchantResult(this, offer.networkId(), revision);
        return true;
    }

    /**
     * Repeats a shift-clicked trade while the payments still cover it; true when nothing is left to
     * trade.
     */
    public boolean continueQuickMove(final int networkId, final int revision) {
        // Looks the offer up by network id, since the list may have been replaced by a newer
        // setOffers.
        final Offer offer = this.offers.stream().filter(candidate -> candidate.networkId() == networkId).findFirst().orElse(null);
        // An unknown offer, or payments that no longer cover it, end the repetition with true.
        // Otherwise the result is whether the trade was sent and the next one queued.
        if (offer == null || !offer.paid(this.getItem(0), this.getItem(1))) return true;
        return this.trade(offer, revision, true) && this.user.get(InventoryRequestTracker.class).queueMerchantResult(this, networkId, revision);
    }

    /**
     * A finished trade changes the offers' uses, so they are sent again.
     */
    @Override
    public boolean handleResponse(final int requestId, final boolean success) {
        // Only the stored trade id counts, and 0 never matches because it means none is pending.
        // The id is cleared whatever the outcome.
        final boolean trade = this.tradeRequestId != 0 && this.tradeRequestId == requestId;
        if (trade) this.tradeRequestId = 0;
        // The base handling runs for every response, then the preview is recomputed from the
        // slots.
        super.handleResponse(requestId, success);
        this.refreshResult();
        return trade && success;
    }

    private boolean trade(final Offer offer, final int revision, final boolean intoInventory) {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // Refuses when the payments fall short or the offer's uses have reached its maximum.
        if (!offer.paid(this.getItem(0), this.getItem(1)) || offer.uses() >= offer.maxUses()) return false;
        final Request request = new Request();
        // The craft step goes first, then the payments are consumed by the offer's amounts; the
        // second payment is consumed only when the offer has one.
        request.craft(offer.networkId(), offer.sell());
        if (!request.consume(new SlotRef(this, 0), offer.buyA().amount())) return false;
        if (!offer.buyB().isEmpty() && !request.consume(new SlotRef(this, 1), offer.buyB().amount())) return false;
        if (intoInventory) {
            // The first pass tops up occupied player slots and the second fills empty ones. With
            // 12 sold and a limit of 64, 4 go onto a stack of 60 and the remaining 8 into an empty
            // slot. A create the request refuses leaves remaining unchanged.
            int remaining = offer.sell().amount();
            for (final boolean merge : new boolean[]{true, false}) {
                for (final SlotRef target : playerTargets(inventory, true, true)) {
                    final BedrockItem current = request.item(target);
                    if (remaining <= 0 || current.isEmpty() == merge) continue;
                    final int count = Math.min(remaining, this.user.get(ItemRewriter.class).maxStackSize(offer.sell()) - current.amount());
                    if (count > 0 && request.create(target, offer.sell(), count)) remaining -= count;
                }
            }
            // If the sold items don't all fit, nothing is sent.
            if (remaining > 0) return false;
        } else if (!request.create(new SlotRef(inventory.getHudContainer(), 0), offer.sell(), offer.sell().amount())) {
            return false;
        }
        if (!request.send(revision)) return false;
        // Remembered so that handleResponse can recognise this trade's answer.
        this.tradeRequestId = request.requestId();
        this.refreshResult();
        return true;
    }

    /**
     * One trade: what it costs, what it gives, how often it was used, the experience it gives the
     * trader and how demand raises its price.
     */
    public record Offer(int networkId, BedrockItem buyA, BedrockItem buyB, BedrockItem sell, int uses, int maxUses,
                        int experience, float priceMultiplier, int demand) {
        boolean paid(final BedrockItem first, final BedrockItem second) {
            // A second payment is required only when the offer has one.
            return covers(first, this.buyA) && (this.buyB.isEmpty() || covers(second, this.buyB));
        }

        private static boolean covers(final BedrockItem payment, final BedrockItem cost) {
            // A payment covers the cost when isDifferent reports no difference and its amount is
            // at least the cost's; more is allowed.
            return !payment.isEmpty() && !payment.isDifferent(cost) && payment.amount() >= cost.amount();
        }
    }

}
