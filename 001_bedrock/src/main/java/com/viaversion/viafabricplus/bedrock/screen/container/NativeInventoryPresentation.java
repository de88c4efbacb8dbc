/*
 * Sealed contract for the container, cooking and player inventory presentations: each resolves
 * visible slots, context values and a bundle tooltip view into a Frame. The five-argument resolve
 * supplies an inactive bundle view. Frame holds the scene JSON, the container slot count and
 * per-slot recipe, action and crafting-preview maps, stored as immutable copies.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

sealed interface NativeInventoryPresentation permits NativeContainerPresentation, NativeCookingPresentation, NativePlayerPresentation {
    default Frame resolve(
            final int id,
            final String title,
            final List<ContainerUi.Slot> visible,
            final Map<String, JsonElement> context,
            final Boolean showTags
    ) {
        return resolve(id, title, visible, context, showTags, BundleTooltipUi.View.inactive());
    }

    Frame resolve(
            int id,
            String title,
            List<ContainerUi.Slot> visible,
            Map<String, JsonElement> context,
            Boolean showTags,
            BundleTooltipUi.View bundleView
    );

    long revision();

    record Frame(
            JsonObject scene,
            int containerSlots,
            Map<Integer, ItemStack> recipes,
            Map<Integer, Set<String>> recipeActions,
            Map<Integer, ItemStack> craftingPreview
    ) {
        /**
         * Frames built without crafting previews get an empty preview map.
         */
        public Frame(
                final JsonObject scene,
                final int containerSlots,
                final Map<Integer, ItemStack> recipes,
                final Map<Integer, Set<String>> recipeActions
        ) {
            this(scene, containerSlots, recipes, recipeActions, Map.of());
        }

        /**
         * Rejects a null scene or a negative slot count. It copies every stack and action set into
         * immutable maps, so caller-side changes cannot reach the frame. Null maps, null stacks or
         * null sets fail with NullPointerException.
         */
        public Frame {
            if (scene == null || containerSlots < 0) {
                throw new IllegalArgumentException("Invalid native inventory frame");
            }
            final Map<Integer, ItemStack> retainedRecipes = new HashMap<>();
            recipes.forEach((id, stack) -> retainedRecipes.put(id, stack.copy()));
            recipes = Map.copyOf(retainedRecipes);
            final Map<Integer, Set<String>> retainedActions = new HashMap<>();
            Objects.requireNonNull(recipeActions).forEach((id, names) -> retainedActions.put(id, Set.copyOf(names)));
            recipeActions = Map.copyOf(retainedActions);
            final Map<Integer, ItemStack> retainedPreview = new HashMap<>();
            craftingPreview.forEach((slot, stack) -> retainedPreview.put(slot, stack.copy()));
            craftingPreview = Map.copyOf(retainedPreview);
        }
    }
}
