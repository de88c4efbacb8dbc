/*
 * Measures and draws native UI nodes. It serves as the layout's Metrics: it gives intrinsic sizes
 * and, for labels, heights at a given width. It also draws the image and label entries produced by
 * NativeUiPresentation. Resolved text and wrapped lines are cached per node instance. retain drops
 * entries for nodes no longer in the given trees, reset clears both caches, and close also clears
 * portraits. Wrapping is redone only when the text instance or the wrap width changes.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class NativeUiRenderer implements NativeUiLayout.Metrics {
    private final NativeUiActorPortraits portraits = new NativeUiActorPortraits();
    private final Font font;
    private final NativeUiImages images;
    /**
     * Keyed by identity because Node records compare by value. Lookups must use the same node
     * instances the scene holds.
     */
    private final Map<NativeUiScene.Node, Component> texts = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, WrappedText> wrapped = new IdentityHashMap<>();

    public NativeUiRenderer(Font font, NativeUiImages images) {
        this.font = font;
        this.images = images;
    }

    public void reset() {
        texts.clear();
        wrapped.clear();
    }

    /**
     * Collects every node under the given roots into an identity set and keeps only cache keys
     * found in it.
     */
    public void retain(List<NativeUiScene.Node> roots) {
        Set<NativeUiScene.Node> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (NativeUiScene.Node root : roots) {
            collect(root, live);
        }
        texts.keySet().retainAll(live);
        wrapped.keySet().retainAll(live);
    }

    private static void collect(NativeUiScene.Node node, Set<NativeUiScene.Node> live) {
        live.add(node);
        for (NativeUiScene.Node child : node.children()) {
            collect(child, live);
        }
    }

    public void close() {
        reset();
        portraits.clear();
    }

    public void prepare(NativeUiScene.Node root) {
        portraits.prepare(root);
    }

    public void portrait(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float mouseX, float mouseY, float partialTick, float alpha) {
        portraits.draw(graphics, box, mouseX, mouseY, partialTick, alpha);
    }

    @Override
    public NativeUiLayout.Size constrained(NativeUiScene.Node node, float width) {
        if (!node.type().equals("label")) {
            return intrinsic(node);
        }
        int lines = lines(node, text(node), NativeUiFont.wrapWidth(node, width)).lines.size();
        return NativeUiFont.constrained(node, width, lines);
    }

    /**
     * Image entries without a texture, and types other than image and label, draw nothing here.
     */
    public void draw(GuiGraphicsExtractor graphics, NativeUiPresentation.Draw draw, NativeUiAnimations animations) {
        NativeUiScene.Node node = draw.box().node();
        if (node.type().equals("image") && !node.string("texture", "").isEmpty()) {
            images.draw(graphics, draw.box(), imageColor(node, draw.alpha(), animations), animations);
        } else if (node.type().equals("label")) {
            label(graphics, draw.box(), draw.alpha());
        }
    }

    @Override
    public NativeUiLayout.Size intrinsic(NativeUiScene.Node node) {
        return switch (node.type()) {
            case "label" -> {
                List<Component> paragraphs = NativeUiText.labelParagraphs(text(node));
                int width = paragraphs.stream().mapToInt(font::width).max().orElse(0);
                yield NativeUiFont.intrinsic(node, width, paragraphs.size());
            }
            case "button", "toggle" -> new NativeUiLayout.Size(200.0F, 20.0F);
            case "image" -> {
                if (node.string("texture", "").isEmpty()) {
                    yield new NativeUiLayout.Size(0, 0);
                }
                NativeUiImages.Image image = images.image(node);
                yield image == null
                    ? new NativeUiLayout.Size(16, 16)
                    : new NativeUiLayout.Size(image.width(), image.height());
            }
            default -> new NativeUiLayout.Size(0, 0);
        };
    }

    public void label(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha) {
        label(graphics, box, alpha, text(box.node()));
    }

    public void label(GuiGraphicsExtractor graphics, NativeUiLayout.Box box, float alpha, Component text) {
        NativeUiScene.Node node = box.node();
        float scale = NativeUiFont.scale(node);
        // A zero scale draws nothing.
        if (scale == 0.0F) {
            return;
        }
        int width = NativeUiFont.wrapWidth(node, box.bounds().width());
        // Wrapping is capped to the lines that fit the box height.
        List<FormattedCharSequence> lines = lines(node, text, width).visible(font, NativeUiFont.visibleLines(node, box.bounds().height()));
        String alignment = node.string("text_alignment", "left");
        int uiScale = NativeUiViewport.current().scale();
        float y = box.bounds().y();
        for (FormattedCharSequence line : lines) {
            int lineWidth = font.width(line);
            // Offsets are in unscaled font units. For example, width 100 and line width 40 give 30
            // when centered and 60 when right-aligned, and the offset is then multiplied by scale.
            int x = alignment.equals("center")
                ? (width - lineWidth) / 2
                : alignment.equals("right") ? width - lineWidth : 0;
            NativeUiFont.Origin origin = NativeUiFont.origin(node, box.bounds().x() + x * scale, y, scale, uiScale);
            // popMatrix sits in finally so a failed draw does not leave the transform pushed.
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(origin.x(), origin.y());
                graphics.pose().scale(scale, scale);
                graphics.text(font, line, 0, 0, color(node, alpha), node.flag("shadow", false));
            } finally {
                graphics.pose().popMatrix();
            }
            y += NativeUiFont.lineHeight(node) * scale;
        }
    }

    /**
     * A cache hit needs the same Component instance (==) and the same width. text() caches
     * components, so repeated calls hit.
     */
    private WrappedText lines(NativeUiScene.Node node, Component text, int width) {
        WrappedText previous = wrapped.get(node);
        if (previous != null && previous.text == text && previous.width == width) {
            return previous;
        }
        WrappedText value = new WrappedText(text, width, NativeUiText.labelLines(font, text, width));
        wrapped.put(node, value);
        return value;
    }

    private static final class WrappedText {
        final Component text;
        final int width;
        final List<NativeUiText.Line> lines;
        private int visible = -1;
        private List<FormattedCharSequence> display = List.of();

        WrappedText(Component text, int width, List<NativeUiText.Line> lines) {
            this.text = text;
            this.width = width;
            this.lines = lines;
        }

        /**
         * Caches the display list for the last line count; visible starts at -1 to force the first
         * build. For example, with 5 wrapped lines a limit of 3 gives 3 lines with the third
         * ellipsized, and a limit of 7 gives all 5 unchanged.
         */
        List<FormattedCharSequence> visible(Font font, int limit) {
            int count = Math.min(limit, lines.size());
            if (visible == count) {
                return display;
            }
            List<FormattedCharSequence> result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                NativeUiText.Line line = lines.get(i);
                // Ellipsize the last visible line when further lines are cut off.
                result.add(i + 1 == count && count < lines.size() ? line.ellipsis(font, width) : line.text());
            }
            visible = count;
            return display = List.copyOf(result);
        }
    }

    /**
     * text_component is parsed with the codec and getOrThrow throws on bad data. localize makes
     * the text a translation key. The result is styled and cached per node, so later property
     * edits show only after the entry is cleared.
     */
    public Component text(NativeUiScene.Node node) {
        return texts.computeIfAbsent(node, value -> {
        Component text = value.properties().has("text_component")
            ? ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, value.properties().get("text_component")).getOrThrow()
            : value.flag("localize", false)
                ? Component.translatable(value.string("text", ""))
                : NativeUiText.component(value.string("text", ""));
        return styled(value, text);
        });
    }

    /**
     * Applies the font to a copy; text without a font property is returned unchanged.
     */
    public Component styled(NativeUiScene.Node node, Component text) {
        String font = node.string("font", "");
        return font.isEmpty()
            ? text
            : text.copy()
                .withStyle((UnaryOperator<Style>) style -> style.withFont(new FontDescription.Resource(Identifier.parse(font))));
    }

    static int imageColor(NativeUiScene.Node node, float alpha, NativeUiAnimations animations) {
        // An animated color takes precedence over the color property.
        NativeUiColor animated = animations.color(node);
        NativeUiColor base = animated == null ? NativeUiColor.parse(node.properties().get("color")) : animated;
        return base.argb(alpha);
    }

    public static int color(NativeUiScene.Node node, float alpha) {
        return color(node, "color", alpha);
    }

    /**
     * Reads vector components 0 to 2 of the property, each defaulting to 1 (white). For example,
     * [0.5, 1, 0] with alpha 1 gives 127, 255, 0, which is 0xFF7FFF00.
     */
    static int color(NativeUiScene.Node node, String property, float alpha) {
        int red = textChannel(NativeUiLayout.vector(node, property, 0, 1));
        int green = textChannel(NativeUiLayout.vector(node, property, 1, 1));
        int blue = textChannel(NativeUiLayout.vector(node, property, 2, 1));
        return textChannel(alpha) << 24 | red << 16 | green << 8 | blue;
    }

    private static int textChannel(float value) {
        // The cast truncates, so 0.5 becomes 127, and results are clamped to 0 to 255.
        return Math.clamp((int) (value * 255.0F), 0, 255);
    }
}
