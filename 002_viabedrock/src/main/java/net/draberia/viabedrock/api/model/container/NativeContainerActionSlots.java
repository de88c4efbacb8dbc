/*
 * Works out which container slots of a native UI screen may offer an auto-place action. resolve
 * mirrors the open menu and the player's 36 inventory slots into slot presentations and runs the
 * resource pack UI program over that view. It accepts the result only when no templates are
 * missing, every referenced container slot has hover text, and the scene's action scope is a
 * subset. In every other case it returns an empty set.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeItemHoverText;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class NativeContainerActionSlots {
    private NativeContainerActionSlots() {
    }

    public static Set<Integer> resolve(final UserConnection user, final Container menu, final int menuId, final ContainerUi.Kind kind, final String title, final ContainerUi program) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final var slots = new ArrayList<ContainerUi.Slot>();
        for (int index = 0; index < menu.size(); index++) {
            slots.add(new ContainerUi.Slot(index, presentation(user, menu.getItem(index))));
        }
        final InventoryContainer inventory = tracker.getInventoryContainer();
        // Player inventory in Java order: main inventory (Bedrock slots 9-35) followed by the hotbar (0-8)
        for (int index = 0; index < 36; index++) {
            // Java index 0 maps to Bedrock slot 9 and 26 to 35, then 27 maps to hotbar slot 0 and
            // 35 to 8. These entries are numbered after the menu's slots, so with a 27-slot chest
            // they occupy 27 to 62.
            final int bedrockSlot = index < 27 ? index + 9 : index - 27;
            slots.add(new ContainerUi.Slot(menu.size() + index, presentation(user, inventory.getItem(bedrockSlot))));
        }
        final JsonObject scene = program.resolve(new ContainerUi.MenuView(
            menuId,
            kind,
            title,
            slots,
            presentation(user, tracker.getHudContainer().getItem(0)),
            kind.initialData(),
            menu.size()
        ));
        // A scene that lists any missing template is treated as unusable for actions.
        if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) {
            return Set.of();
        }
        final ContainerUi.ActionScope scope = ContainerUi.actionScope(scene, menu.size());
        for (final int slot : scope.referencedSlots()) {
            // A single referenced slot without hover text rejects the whole screen, not just that
            // slot.
            if (hover(user, menu.getItem(slot)) == null) {
                return Set.of();
            }
        }
        return scope.subset() ? scope.slots() : Set.of();
    }

    private static String hover(final UserConnection user, final BedrockItem item) {
        final ItemRewriter rewriter = user.get(ItemRewriter.class);
        // Falls back to the custom hover text when no ItemRewriter is stored or when it yields
        // null; the result can still be null.
        final String resolved = rewriter == null ? null : rewriter.itemHoverText(item);
        return resolved != null ? resolved : NativeItemHoverText.custom(item.isEmpty(), item.tag());
    }

    private static Map<String, JsonElement> presentation(final UserConnection user, final BedrockItem item) {
        final Map<String, JsonElement> values = new HashMap<>();
        // Empty items report a count of 0 whatever their stored amount, and #hover_text is left
        // out entirely when there is none.
        values.put("#inventory_stack_count", new JsonPrimitive(item.isEmpty() ? 0 : item.amount()));
        final var hover = hover(user, item);
        if (hover != null) values.put("#hover_text", new JsonPrimitive(hover));
        return values;
    }
}
