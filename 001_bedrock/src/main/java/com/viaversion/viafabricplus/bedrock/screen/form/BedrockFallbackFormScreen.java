/*
 * Shows a form as a plain Minecraft screen: the title, word-wrapped content and one full-width
 * button per fallback button, stacked below the content and scrolled together inside a clipped
 * band. Pressing a button or closing the screen sends one response for the form id through
 * BedrockNativeForms.respond and clears the screen. The responded flag keeps later presses from
 * sending again. tick clears the screen once BedrockNativeForms.current reports false for the
 * owner.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiHudPolicy;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

final class BedrockFallbackFormScreen extends Screen implements NativeUiHudPolicy {
    private final ClientPacketListener owner;
    private final int formId;
    private final BedrockFormScene.Fallback form;
    private final Component content;
    private final List<Button> buttons = new ArrayList<>();
    private int scroll;
    private int contentHeight;
    private int panelWidth;
    /**
     * Set once a response is sent or clearDialog claims the screen; after that, respond does
     * nothing.
     */
    private boolean responded;

    BedrockFallbackFormScreen(final ClientPacketListener owner, final int formId, final BedrockFormScene.Fallback form) {
        super(NativeUiText.component(form.title()));
        this.owner = owner;
        this.formId = formId;
        this.form = form;
        content = NativeUiText.component(form.content());
    }

    @Override
    public boolean renderHud() {
        return form.forceRenderBelow();
    }

    @Override
    protected void init() {
        buttons.clear();
        // The panel is the screen width minus 16 pixels per side, held between 40 and 360, so a
        // 300-wide screen gives 268.
        panelWidth = Math.max(40, Math.min(360, width - 32));
        contentHeight = font.split(content, panelWidth).size() * font.lineHeight;
        for (final BedrockFormScene.FallbackButton button : form.buttons()) {
            // Buttons are built at y 0 and placed by position(); each press sends that button's
            // own responseIndex.
            buttons.add(addRenderableWidget(Button.builder(
                    NativeUiText.component(button.caption()),
                    pressed -> respond(button.responseIndex()))
                .bounds((width - panelWidth) / 2, 0, panelWidth, 20)
                .build()));
        }
        position();
    }

    private int maximumScroll() {
        // Overflow of the content, a 10-pixel gap and one 24-pixel row per button beyond the
        // visible height: content 90 high, three buttons and height 120 give 90 + 10 + 72 - 60 =
        // 112.
        return Math.max(0, contentHeight + 10 + buttons.size() * 24 - Math.max(1, height - 60));
    }

    private void position() {
        // Clamping here also covers a resize that shrinks the scroll range.
        scroll = Math.clamp(scroll, 0, maximumScroll());
        for (int index = 0; index < buttons.size(); index++) {
            final Button button = buttons.get(index);
            // Rows start 6 pixels below the content and move up by the scroll offset.
            button.setY(36 + contentHeight + index * 24 - scroll);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int x, final int y, final float delta) {
        extractTransparentBackground(graphics);
        graphics.text(font, title, (width - font.width(title)) / 2, 12, 0xFFFFFFFF);
        // Content and buttons are clipped to the band from y 30 to 24 pixels above the bottom,
        // which leaves the title outside it.
        graphics.enableScissor(0, 30, width, height - 24);
        try {
            graphics.textWithWordWrap(font, content, (width - panelWidth) / 2, 30 - scroll, panelWidth, 0xFFFFFFFF, false);
            super.extractRenderState(graphics, x, y, delta);
        } finally {
            graphics.disableScissor();
        }
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        // Each wheel notch moves the content by 18 pixels, and scrolling up reduces the offset.
        scroll -= (int) (vertical * 18);
        position();
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final boolean result = super.keyPressed(event);
        if (getFocused() instanceof final Button button) {
            // When keyboard focus lands on a clipped button, the view scrolls just far enough to
            // bring it into the band.
            if (button.getY() < 30) {
                scroll += button.getY() - 30;
            } else if (button.getBottom() > height - 24) {
                scroll += button.getBottom() - (height - 24);
            }
            position();
        }
        return result;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Clicks outside the scrolled area must not reach the clipped buttons.
        return event.y() >= 30 && event.y() < height - 24 && super.mouseClicked(event, doubleClick);
    }

    private void respond(final int action) {
        if (responded) {
            return;
        }
        responded = true;
        BedrockNativeForms.respond(owner, formId, action);
        minecraft.setScreenAndShow(null);
    }

    boolean clearDialog(final ClientPacketListener owner) {
        if (this.owner != owner) {
            return false;
        }
        // Marks the screen answered without sending anything, so a close that follows sends no
        // cancel; only the owning connection matches.
        responded = true;
        return true;
    }

    @Override
    public void onClose() {
        // Closing counts as a response with action -1.
        respond(-1);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (!BedrockNativeForms.current(owner)) {
            minecraft.setScreenAndShow(null);
        }
    }
}
