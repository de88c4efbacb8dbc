/*
 * Holds the payload of an inventory transaction that depends on its kind, as a sealed set of
 * records, so a switch over the interface can cover every kind without a default branch. The two
 * use-item records carry the action code, hotbar slot, held item and two positions. They only hold
 * data and check none of it.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The type-specific part of an inventory transaction. Normal and mismatch transactions carry
 * nothing.
 */
public sealed interface InventoryTransactionData {

    /**
     * It has no components, so every instance equals every other one; only its type tells the
     * kinds apart.
     */
    record NormalTransactionData() implements InventoryTransactionData {
    }

    record MismatchTransactionData() implements InventoryTransactionData {
    }

    /**
     * Use of the held item: on a block face (action 0), in the air (1) or breaking a block (2).
     * The cursor is relative to the block corner; the prediction is the client's guess of success.
     */
    record UseItemTransactionData(int actionType, ItemUseTriggerType triggerType, BlockPosition blockPosition, int face, int hotbarSlot, BedrockItem item,
                                  Position3f playerPosition, Position3f clickPosition, int blockRuntimeId, boolean predictedSuccess) implements InventoryTransactionData {
    }

    /**
     * Use of the held item on an actor: interact (action 0) or attack (1), from where the player
     * stands, at the point the actor was hit.
     */
    record UseItemOnEntityTransactionData(long runtimeEntityId, int actionType, int hotbarSlot, BedrockItem item, Position3f playerPosition,
                                          Position3f clickPosition) implements InventoryTransactionData {
    }

}
