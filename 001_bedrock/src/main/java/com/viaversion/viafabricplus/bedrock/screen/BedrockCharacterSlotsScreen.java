/*
 * Lets the player rewrite one slot at a time of the account's wheel for a category. Opening the
 * screen starts a single asynchronous load of the stored wardrobe and the owned items. Until that
 * load lands on the client thread, wheel is null and only the title and a status line show.
 * Afterwards a row of slot buttons picks the slot, and activating an item writes its pack id there
 * and saves the whole wheel.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * Changes the account's character slots of one category: pick a slot, then the owned item to put
 * in it; the new wheel is stored with the account's appearance and the wheel reloads.
 */
public final class BedrockCharacterSlotsScreen extends VFPScreen {
    private final BedrockCharacterProfiles.Category category;
    /**
     * Null until the load succeeds, and again after a failed load; once set, it is a mutable copy
     * that assign edits in place.
     */
    private List<String> wheel;
    private List<BedrockCharacterProfiles.WardrobeItem> items = List.of();
    private int slot;
    /**
     * Set while the load is in flight, so a rebuild of the widgets does not start a second one.
     */
    private boolean loading;
    private boolean failed;

    public BedrockCharacterSlotsScreen(final BedrockCharacterProfiles.Category category) {
        super(Component.translatable("bedrock_emote.viafabricplus.change"), true);
        this.category = category;
    }

    @Override
    protected void init() {
        super.init();
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (this.wheel == null && !this.loading && account != null) {
            this.loading = true;
            // Both requests run together; the wheel's emote ids are resolved against the owned
            // items only once both have arrived.
            BedrockCharacterProfiles.load(account)
                .thenCombine(BedrockCharacterProfiles.loadItems(account, this.category), (wardrobe, items) -> {
                    this.items = items;
                    return BedrockCharacterProfiles.emoteIds(wardrobe, items);
                })
                .whenComplete((wheel, error) -> Minecraft.getInstance().execute(() -> {
                    this.loading = false;
                    this.failed = error != null;
                    this.wheel = error == null ? new ArrayList<>(wheel) : null;
                    this.rebuildWidgets();
                }));
        }
        if (this.wheel == null) return;
        final List<String> names = BedrockEmotePlayback.wheelNames();
        for (int index = 0; index < this.wheel.size(); index++) {
            final int selected = index;
            final Button button = Button.builder(Component.translatable("bedrock_emote.viafabricplus.position", index + 1,
                    Component.literal(this.name(this.wheel.get(index), index < names.size() ? names.get(index) : ""))), pressed -> {
                this.slot = selected;
                this.rebuildWidgets();
            }).bounds(this.width / 2 - 210 + index * 105, 32, 100, 20).build();
            button.active = index != this.slot;
            this.addRenderableWidget(button);
        }
        final ActionList list = new ActionList(this.minecraft, this.width, this.height, 60, this.height - 32, 20) {
            @Override
            protected boolean activate(final VFPListEntry entry) {
                // Every entry added below is an Item, so the cast holds; the account captured at
                // init is the one used.
                BedrockCharacterSlotsScreen.this.assign(account, ((Item) entry).item);
                return true;
            }
        };
        for (final BedrockCharacterProfiles.WardrobeItem item : this.items) list.addEntry(new Item(item));
        this.addRenderableWidget(list);
    }

    /**
     * Blank item names are skipped, so an unnamed item falls back to the wheel name at that slot,
     * or to an empty label when wheelNames is shorter than the wheel.
     */
    private String name(final String id, final String fallback) {
        return this.items.stream().filter(item -> item.matches(id)).map(BedrockCharacterProfiles.WardrobeItem::name)
            .filter(name -> !name.isBlank()).findFirst().orElse(fallback);
    }

    private void assign(final BedrockAuthManager account, final BedrockCharacterProfiles.WardrobeItem item) {
        if (account == null || this.wheel == null) return;
        // The slot changes locally before the save, so the new name shows on the next rebuild
        // whether or not the save succeeds.
        this.wheel.set(this.slot, item.packId());
        BedrockCharacterProfiles.saveEmotes(account, List.copyOf(this.wheel)).whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
            this.failed = error != null;
            if (error != null) ViaFabricPlusBedrock.impl().logger().warn("Could not store the Bedrock emote wheel", error);
            else BedrockEmotePlayback.refresh();
            this.rebuildWidgets();
        }));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.renderScreenTitle(graphics);
        final String status = this.failed ? "bedrock_emote.viafabricplus.failed" : this.loading ? "bedrock_emote.viafabricplus.loading" : null;
        // Failed outranks loading; the line sits 42 above the bottom, just over the list's lower
        // edge at height minus 32.
        if (status != null) graphics.centeredText(this.font, Component.translatable(status), this.width / 2, this.height - 42, -1);
    }

    private static final class Item extends VFPListEntry {
        private final BedrockCharacterProfiles.WardrobeItem item;

        private Item(final BedrockCharacterProfiles.WardrobeItem item) {
            this.item = item;
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.item.name());
        }

        @Override
        public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
            this.renderScrollableText(graphics, Component.literal(this.item.name().isBlank() ? this.item.packId() : this.item.name()), 0);
        }
    }
}
