package net.draberia.viabedrock.protocol.model.inventory;

/**
 * A slot as the server confirms it: slot, the slot the request named, count, stack net id, custom
 * name and durability.
 */
public record ItemStackResponseSlotInfo(byte slot, byte requestedSlot, byte amount, int itemNetId, String customName, int durability) {
}
