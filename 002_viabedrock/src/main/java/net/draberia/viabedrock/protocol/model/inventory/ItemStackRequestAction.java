/*
 * Models the actions an item stack request can carry, with one record per action kind and each
 * record reporting its kind through getType(). Most records only hold values. CreateAction,
 * CraftRecipeAutoAction and CraftLoomAction check their fields in compact constructors, so an
 * out-of-range value throws IllegalArgumentException when the record is built. The ranges checked
 * match the widths named in their messages: unsigned byte, unsigned short and signed short.
 */
package net.draberia.viabedrock.protocol.model.inventory;

import java.util.List;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackRequestActionType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;

/**
 * The permits list is closed, so a switch over these records can be exhaustive. A new action needs
 * an entry here as well as a record.
 */
public sealed interface ItemStackRequestAction permits ItemStackRequestAction.TakeAction,
    ItemStackRequestAction.PlaceAction, ItemStackRequestAction.SwapAction, ItemStackRequestAction.DropAction,
    ItemStackRequestAction.DestroyAction, ItemStackRequestAction.ConsumeAction,
    ItemStackRequestAction.CreateAction, ItemStackRequestAction.BeaconPaymentAction,
    ItemStackRequestAction.MineBlockAction, ItemStackRequestAction.CraftRecipeAction,
    ItemStackRequestAction.CraftRecipeAutoAction, ItemStackRequestAction.CraftCreativeAction,
    ItemStackRequestAction.CraftRecipeOptionalAction, ItemStackRequestAction.CraftResultsDeprecatedAction,
    ItemStackRequestAction.CraftLoomAction {

    /**
     * Each record returns its own distinct constant. BeaconPaymentAction reports
     * ScreenBeaconPayment and MineBlockAction reports ScreenHUDMineBlock.
     */
    ItemStackRequestActionType getType();

    /**
     * Take and Place have the same fields, a count plus source and destination slots, and only
     * getType() tells them apart.
     */
    record TakeAction(int count, ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Take;
        }
    }

    record PlaceAction(int count, ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Place;
        }
    }

    record SwapAction(ItemStackRequestSlotInfo source, ItemStackRequestSlotInfo destination) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Swap;
        }
    }

    record DropAction(int count, ItemStackRequestSlotInfo item, boolean randomly) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Drop;
        }
    }

    record DestroyAction(int count, ItemStackRequestSlotInfo item) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Destroy;
        }
    }

    record ConsumeAction(int count, ItemStackRequestSlotInfo item) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Consume;
        }
    }

    record CreateAction(int resultSlot) implements ItemStackRequestAction {

        public CreateAction {
            // Accepts 0 to 255 inclusive, so for example 256 or -1 throws.
            if (resultSlot < 0 || resultSlot > 255) {
                throw new IllegalArgumentException("Created result index is outside the unsigned byte range");
            }
        }

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.Create;
        }
    }

    record BeaconPaymentAction(int primaryEvent, int secondaryEvent) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.ScreenBeaconPayment;
        }
    }

    record MineBlockAction(int hotbarSlot, int predictedDurability, int stackNetworkId) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.ScreenHUDMineBlock;
        }
    }

    record CraftRecipeAction(int recipeNetworkId, int numberOfRequestedCrafts) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftRecipe;
        }
    }

    record CraftRecipeAutoAction(int recipeNetworkId, int numberOfRequestedCrafts, List<ItemDescriptor> ingredients) implements ItemStackRequestAction {

        public CraftRecipeAutoAction {
            // A recipe id of 0 is refused, and the craft count must lie in 1 to 255, so a request
            // for 0 crafts fails here.
            if (recipeNetworkId == 0 || numberOfRequestedCrafts < 1 || numberOfRequestedCrafts > 255) {
                throw new IllegalArgumentException("Invalid automatic craft request");
            }
            // List.copyOf stores an unmodifiable list and throws NullPointerException on a null
            // list or a null element, so the loop below sees only non-null descriptors.
            ingredients = List.copyOf(ingredients);
            for (ItemDescriptor ingredient : ingredients) {
                // Each ingredient amount must fit 1 to 65535. For example, 70000 exceeds 0xFFFF
                // and throws, as does 0.
                if (ingredient.amount() < 1 || ingredient.amount() > 0xFFFF) {
                    throw new IllegalArgumentException("Automatic craft ingredient count is outside the unsigned short range");
                }
                // Only Molang descriptors carry a version, and it must fit -32768 to 32767. Other
                // descriptor kinds skip this test.
                if (ingredient instanceof ItemDescriptor.MolangDescriptor molang && (molang.molangVersion() < Short.MIN_VALUE || molang.molangVersion() > Short.MAX_VALUE)) {
                    throw new IllegalArgumentException("Automatic craft Molang version is outside the signed short range");
                }
            }
        }

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftRecipeAuto;
        }
    }

    record CraftCreativeAction(int creativeItemNetworkId, int numberOfRequestedCrafts) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftCreative;
        }
    }

    record CraftRecipeOptionalAction(int recipeNetworkId, int filteredStringIndex) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftRecipeOptional;
        }
    }

    record CraftLoomAction(String pattern, int timesCrafted) implements ItemStackRequestAction {

        public CraftLoomAction {
            // Null or empty patterns fail, and timesCrafted must lie in 1 to 255. Null is tested
            // first, so isEmpty never runs on null.
            if (pattern == null || pattern.isEmpty() || timesCrafted < 1 || timesCrafted > 255) throw new IllegalArgumentException("Invalid loom craft action");
        }

        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftLoom;
        }
    }

    /**
     * Unlike CraftRecipeAutoAction, this record stores resultItems as passed, with no copy or
     * checks.
     */
    record CraftResultsDeprecatedAction(List<BedrockItem> resultItems, int timesCrafted) implements ItemStackRequestAction {
        @Override
        public ItemStackRequestActionType getType() {
            return ItemStackRequestActionType.CraftResults;
        }
    }

}
