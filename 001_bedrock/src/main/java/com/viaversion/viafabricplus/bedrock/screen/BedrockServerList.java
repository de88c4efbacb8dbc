/*
 * Models the three Bedrock server destinations as enum constants, each making a menu button whose
 * state depends on availability, sign-in and connection. Only FEATURED is available, so it alone
 * can be pressed. It opens a nested screen that fetches the featured list and the player counts
 * from the account in the background. That screen joins a server when its entry is activated.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerCatalog;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerConnection;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * The Bedrock destinations of the server lists. Featured servers are listed from the account's
 * discovery service and joined from there; Realms and LAN worlds have no source in this client,
 * so their buttons stay disabled.
 */
public enum BedrockServerList {
    REALMS(false),
    LAN(false),
    FEATURED(true);

    /**
     * False marks a destination with no source here; such a button is never active.
     */
    private final boolean available;

    BedrockServerList(final boolean available) {
        this.available = available;
    }

    /**
     * Builds translation keys from the lower-cased constant name; for example, FEATURED with an
     * empty suffix gives bedrock_servers.viafabricplus.featured.
     */
    private String key(final String suffix) {
        return "bedrock_servers.viafabricplus." + this.name().toLowerCase(Locale.ROOT) + suffix;
    }

    /**
     * The destination needs a signed-in account and no open connection.
     */
    public Button createButton(final Screen previous, final boolean hasAccount, final boolean connected) {
        // Every constant shares this action, but it runs only for an active button, and only
        // FEATURED can be active.
        final Button.Builder builder = Button.builder(Component.translatable(this.key("")), button -> new FeaturedServersScreen().open(previous));
        // The first failing check picks the tooltip, in the order unavailable, signed out, then
        // connected; null means the button is usable and gets no tooltip.
        final String reason = !this.available ? "bedrock_servers.viafabricplus.unavailable"
            : !hasAccount ? "bedrock_realms.viafabricplus.warning"
            : connected ? "bedrock_servers.viafabricplus.connected" : null;
        if (reason != null) builder.tooltip(Tooltip.create(Component.translatable(reason)));
        final Button button = builder.build();
        button.active = reason == null;
        return button;
    }

    /**
     * The featured servers, with their player counts once known. Double-clicking or selecting an
     * entry joins it.
     */
    private static final class FeaturedServersScreen extends VFPScreen {
        /**
         * Null until the load finishes; on failure it becomes an empty list and failed is set,
         * which also stops init from requesting the list again.
         */
        private List<BedrockServerCatalog.Server> servers;
        /**
         * Keyed by experience id; stays empty when the counts request fails, so no numbers show.
         */
        private Map<String, Integer> counts = Map.of();
        private boolean failed;

        private FeaturedServersScreen() {
            super(Component.translatable("bedrock_servers.viafabricplus.featured"), true);
        }

        @Override
        protected void init() {
            super.init();
            final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
            if (this.servers == null && account != null && !this.failed) {
                // Callbacks hop to the client thread before touching fields, and only the list
                // result triggers a rebuild.
                BedrockServerCatalog.load(account).whenComplete((servers, error) -> Minecraft.getInstance().execute(() -> {
                    this.failed = error != null;
                    this.servers = error == null ? servers : List.of();
                    if (error != null) ViaFabricPlusBedrock.impl().logger().warn("Could not load featured Bedrock servers", error);
                    this.rebuildWidgets();
                }));
                // Counts need no rebuild: entries read the map on every frame, so the numbers
                // appear as soon as it is swapped in.
                BedrockServerCatalog.playerCounts(account).thenAccept(counts -> Minecraft.getInstance().execute(() -> this.counts = counts));
            }
            final ActionList list = new ActionList(this.minecraft, this.width, this.height, 32, this.height - 32, 24) {
                // All entries are Entry; the account is the one captured at init and may be null,
                // which join ignores.
                @Override
                protected boolean activate(final VFPListEntry entry) {
                    ((Entry) entry).join(account);
                    return true;
                }
            };
            if (this.servers != null) for (final BedrockServerCatalog.Server server : this.servers) list.addEntry(new Entry(server));
            this.addRenderableWidget(list);
        }

        @Override
        public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            this.renderScreenTitle(graphics);
            final String status = this.failed ? "bedrock_servers.viafabricplus.failed" : this.servers == null ? "bedrock_servers.viafabricplus.loading" : null;
            if (status != null) graphics.centeredText(this.font, Component.translatable(status), this.width / 2, this.height / 2, 0xFFA0A0A0);
        }

        private final class Entry extends VFPListEntry {
            private final BedrockServerCatalog.Server server;

            private Entry(final BedrockServerCatalog.Server server) {
                this.server = server;
            }

            private void join(final BedrockAuthManager account) {
                if (account == null) return;
                // Join failures are only logged; exceptionally returns null, so the failure goes
                // no further.
                BedrockServerConnection.join(account, this.server).exceptionally(error -> {
                    ViaFabricPlusBedrock.impl().logger().warn("Could not join featured Bedrock server " + this.server.name(), error);
                    return null;
                });
            }

            @Override
            public Component getNarration() {
                return Component.literal(this.server.name());
            }

            @Override
            public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
                final Integer players = FeaturedServersScreen.this.counts.get(this.server.experienceId());
                final Component count = players == null ? Component.empty() : Component.literal(String.valueOf(players)).withStyle(ChatFormatting.GRAY);
                // Reserves the count's width plus a 4 unit gap on the right, so the scrolling name
                // stops short of it.
                final int offset = FeaturedServersScreen.this.font.width(count) + 4;
                this.renderScrollableText(graphics, Component.literal(this.server.name()), offset);
                // Vertically centred: an entry 24 high with a line height of 9 puts the count at y
                // 7.
                graphics.text(FeaturedServersScreen.this.font, count, entryWidth - offset, (entryHeight - FeaturedServersScreen.this.font.lineHeight) / 2, -1);
            }
        }
    }
}
