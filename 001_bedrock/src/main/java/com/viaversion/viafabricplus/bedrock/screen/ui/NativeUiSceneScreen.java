/*
 * Renders a controller-supplied scene tree as a screen. It lays the tree out into boxes and places
 * invisible vanilla widgets over the interactive nodes, so focus, clicks, typing and narration go
 * through the normal screen machinery while the scene renderer draws every control's appearance.
 * Opening or resizing runs layout and then widget reconciliation. Each frame advances animations,
 * recomputes the draw list, syncs widget visibility and alpha from it, then draws boxes with edit
 * boxes merged in by layer. Per-container scroll offsets are kept in one map and changed by the
 * wheel, scrollbar drags, paging keys and focus reveal. A controller refresh swaps in a new scene
 * and keeps widgets, scroll offsets and focus history by structural path keys.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Also acts as the HUD policy for its controller: renderHud simply forwards the controller's
 * answer.
 */
public final class NativeUiSceneScreen extends Screen implements NativeUiScreen, NativeUiHudPolicy {
    private final NativeUiController controller;
    /**
     * Replaced by controller.root() on every refreshScene, so node identities change after a
     * refresh while the path keys stay stable.
     */
    private NativeUiScene.Node scene;
    private final NativeUiImages images = new NativeUiImages();
    private final NativeUiAnimationLifecycle lifecycle;
    private final NativeUiAnimations animations;
    private final LongSupplier clock;
    private final long animationStarted;
    /**
     * Scroll offset per scroll container, keyed by node identity, kept between 0 and
     * NativeUiScroll.maximum of the container whenever the wheel, drag or keyboard writes it;
     * cleared and rebuilt from path keys on refresh.
     */
    private final Map<NativeUiScene.Node, Float> scroll = new IdentityHashMap<>();
    private final NativeUiFocus.History focusHistory = new NativeUiFocus.History();
    /**
     * Maps the current layout's node to its widget; rebuilt by every reconcileWidgets, unlike
     * actionWidgets and inputWidgets, which outlive refreshes.
     */
    private final Map<NativeUiScene.Node, Action> actions = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, NativeInput> inputs = new IdentityHashMap<>();
    /**
     * Inputs that are enabled and have non-empty bounds in the last synchronize, even at zero
     * alpha; only these count as focus targets.
     */
    private final Set<NativeUiScene.Node> eligibleInputs = Collections.newSetFromMap(
        new IdentityHashMap<>()
    );
    /**
     * Node-to-box index of the latest layout, used for hover checks while the state controls are
     * updated.
     */
    private final Map<NativeUiScene.Node, NativeUiLayout.Box> geometry = new IdentityHashMap<>();
    /**
     * Keyed by the structural string built in controls, so a widget and its state survive a
     * refresh as long as the node keeps the same path, type, action and input binding.
     */
    private final Map<String, Action> actionWidgets = new HashMap<>();
    private final Map<String, NativeInput> inputWidgets = new HashMap<>();
    /**
     * Set by input responders when the controller asks for a refresh; applied lazily by
     * refreshPendingScene on the next frame or key/char event.
     */
    private boolean refreshPending;
    private NativeUiRenderer renderer;
    private NativeUiLayout.Box root;
    /**
     * Scrollbar thumb drag in progress, or null; inputDrag is the slider drag, and the two are
     * cleared together on init.
     */
    private Drag drag;
    private InputDrag inputDrag;
    private long imageRevision;
    /**
     * Last pointer position seen by a frame; -1 until the first frame, and used for hover state
     * during layouts triggered outside rendering.
     */
    private double pointerX = -1;
    private double pointerY = -1;
    /**
     * True only while setInitialFocus runs, so a SingleLineInput receiving that first focus does
     * not push its text back to the controller.
     */
    private boolean initialFocus;

    public NativeUiSceneScreen(NativeUiController controller) {
        // System::nanoTime makes animation time nanoseconds since construction; the
        // package-private constructor accepts any monotonic clock.
        this(controller, System::nanoTime);
    }

    NativeUiSceneScreen(NativeUiController controller, LongSupplier clock) {
        super(NativeUiText.component(controller.title()));
        this.controller = controller;
        this.scene = controller.root();
        this.clock = clock;
        // The lifecycle is built on the first scene and later receives replacement roots through
        // replaceRoot during refreshScene.
        this.lifecycle = new NativeUiAnimationLifecycle(scene);
        this.animations = lifecycle.animations();
        this.animationStarted = clock.getAsLong();
    }

    private long animationTime() {
        return clock.getAsLong() - animationStarted;
    }

    /**
     * Every scroll change fires scrollbar.active; wheel, key and reveal scrolling pass
     * released=true because nothing is held, whereas a thumb drag passes false and sends
     * scrollbar.released from mouseReleased.
     */
    private void scrollAnimation(NativeUiScene.Node target, boolean released) {
        long now = animationTime();
        animations.event(target, "scrollbar.active", now);
        if (released) animations.event(target, "scrollbar.released", now);
    }

    @Override
    public boolean renderHud() {
        return controller.renderHud();
    }

    public boolean controlledBy(NativeUiController controller) {
        return this.controller == controller;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Suppresses the default screen background.
    }

    /**
     * Screen init runs on open and on resize, so stale drag state is dropped first; layout must
     * precede reconcileWidgets because reconciliation walks the new root.
     */
    @Override
    protected void init() {
        drag = null;
        inputDrag = null;
        setDragging(false);
        layout();
        reconcileWidgets();
    }

    /**
     * Creates, reuses or removes widgets so there is exactly one per interactive box. Boxes are
     * collected in pre-order, reversed so later (drawn-on-top) boxes come first, then stably
     * sorted by layer, highest first; new widgets are appended in that order so topmost controls
     * sit earlier in children() and get mouse events first. Existing widgets keep their old
     * position in children().
     */
    private void reconcileWidgets() {
        actions.clear();
        inputs.clear();
        List<ControlBox> boxes = new ArrayList<>();
        controls(root, "", 0, boxes);
        Collections.reverse(boxes);
        // The sort is stable, so boxes on the same layer keep the reversed tree order from the
        // previous line.
        boxes.sort(Comparator.comparingDouble((ControlBox control) -> control.box.layer()).reversed());
        Set<String> retainedActions = new HashSet<>();
        Set<String> retainedInputs = new HashSet<>();
        for (ControlBox control : boxes) {
            NativeUiLayout.Box box = control.box;
            if (!box.node().interactive()) continue;
            // Edit boxes bound to an input become text widgets only when the controller exposes
            // inputs; otherwise they fall through and become plain Action buttons.
            if (controller.inputs() != null && box.node().type().equals("edit_box") && box.node().properties().has("input")) {
                // enabled_newline is read only when the widget is created, which is safe because
                // the flag is part of the key: toggling it produces a new key and a new widget.
                NativeInput input = inputWidgets.computeIfAbsent(
                    control.key,
                    key -> box.node().flag("enabled_newline", false)
                        ? new MultilineInput(box)
                        : new SingleLineInput(box)
                );
                input.place(box);
                if (!children().contains(input.widget())) addWidget(input.widget());
                inputs.put(box.node(), input);
                retainedInputs.add(control.key);
                continue;
            }
            Action action = actionWidgets.computeIfAbsent(control.key, key -> new Action(box));
            action.place(box);
            if (!children().contains(action)) addWidget(action);
            actions.put(box.node(), action);
            retainedActions.add(control.key);
        }
        // Widgets whose key no longer appears in the layout are detached from the screen and
        // forgotten.
        inputWidgets.entrySet().removeIf(entry -> {
            if (retainedInputs.contains(entry.getKey())) return false;
            removeWidget(entry.getValue().widget());
            return true;
        });
        actionWidgets.entrySet().removeIf(entry -> {
            if (retainedActions.contains(entry.getKey())) return false;
            removeWidget(entry.getValue());
            return true;
        });
        // Uses a pointer of -1,-1 for hover; this pass sets visible and eligible so the controller
        // receives an up-to-date set of usable response controls.
        synchronize(draws(-1, -1));
        controller.validateResponseControls(actions.values().stream()
            .filter(action -> action.visible && action.eligible)
            .map(action -> action.node)
            .toList());
    }

    /**
     * Builds one ControlBox per box in pre-order. The key is the path plus type, action, input
     * property and newline flag; for example a second child named ok under a root named root has
     * path /4:root:0/2:ok:1, followed by ':' and those four values.
     */
    private static void controls(NativeUiLayout.Box box, String parent, int occurrence, List<ControlBox> result) {
        String path = controlPath(box.node(), parent, occurrence);
        result.add(new ControlBox(
            box,
            path + ':' + box.node().type() + ':' + box.node().action() + ':' +
                box.node().properties().get("input") + ':' + box.node().flag("enabled_newline", false)
        ));
        Map<String, Integer> occurrences = new HashMap<>();
        for (NativeUiLayout.Box child : box.children()) {
            // Occurrence counts same-named siblings from zero, so duplicate names still get
            // distinct paths: the first ok is 0, the next is 1.
            int childOccurrence = occurrences.merge(child.node().name(), 1, Integer::sum) - 1;
            controls(child, path, childOccurrence, result);
        }
    }

    private static String controlPath(NativeUiScene.Node node, String parent, int occurrence) {
        String name = node.name();
        // Prefixing the name with its length keeps segments unambiguous even when a name contains
        // ':' or '/'.
        return parent + '/' + name.length() + ':' + name + ':' + occurrence;
    }

    private record ControlBox(NativeUiLayout.Box box, String key) {
    }

    /**
     * Last animation layout revision that layout() ran for; draws() re-lays out when the
     * animations report a different one.
     */
    private long layoutRevision = -1;

    /**
     * Recomputes all geometry. Hover and slider state controls are updated first using the
     * geometry map of the previous layout, since layout depends on them; then the tree is laid out
     * with the current scroll offsets, slider adjustments are applied, geometry is re-indexed,
     * widgets are moved onto their new boxes, and visibility is synced.
     */
    private void layout() {
        NativeUiPresentation.updateStateControls(scene, this::controlHovered, this::sliderSelected);
        controller.validateVisibleControls();
        renderer().prepare(scene);
        root = new NativeUiLayout(renderer(), animations).layout(
            scene,
            width,
            height,
            scroll
        );
        root = NativeUiSlider.apply(root);
        geometry.clear();
        indexGeometry(root);
        positionActions(root);
        layoutRevision = animations.layoutRevision();
        synchronize(currentDraws((int) pointerX, (int) pointerY, animationTime()));
    }

    private void indexGeometry(NativeUiLayout.Box box) {
        geometry.put(box.node(), box);
        for (NativeUiLayout.Box child : box.children()) indexGeometry(child);
    }

    /**
     * Returns false for nodes absent from the last layout's geometry.
     */
    private boolean controlHovered(NativeUiScene.Node node) {
        return controlHovered(geometry.get(node), pointerX, pointerY);
    }

    /**
     * Sliders count as hovered by pointer position alone; inputs also while they hold screen
     * focus; actions also while focused. Boxes with no widget and no slider type are never
     * hovered.
     */
    private boolean controlHovered(NativeUiLayout.Box box, double x, double y) {
        if (box == null) return false;
        NativeUiScene.Node node = box.node();
        if (
            node.type().equals("slider") ||
                node.type().equals("slider_box")
        ) return box.visibleBounds().contains(x, y);
        Action action = actions.get(node);
        NativeInput input = inputs.get(node);
        if (input != null) return getFocused() == input.widget() || box.visibleBounds().contains(x, y);
        return action != null && (action.isFocused() || box.visibleBounds().contains(x, y));
    }

    /**
     * Marks a slider as selected only while its input index is the one being dragged.
     */
    private boolean sliderSelected(NativeUiScene.Node node) {
        return inputDrag != null &&
            node.properties().has("input") &&
            inputIndex(node) == inputDrag.index;
    }

    /**
     * Created on first use so it is built with the screen's font.
     */
    private NativeUiRenderer renderer() {
        if (renderer == null) renderer = new NativeUiRenderer(font, images);
        return renderer;
    }

    /**
     * Moves each existing widget onto its node's new box without creating or removing widgets.
     */
    private void positionActions(NativeUiLayout.Box box) {
        Action action = actions.get(box.node());
        if (action != null) action.place(box);
        NativeInput input = inputs.get(box.node());
        if (input != null) input.place(box);
        for (NativeUiLayout.Box child : box.children()) positionActions(child);
    }

    /**
     * Per-frame render pass. Any pending refresh is applied first, then hover state is recomputed
     * from the new pointer and a change triggers a full layout. Boxes are drawn in draw-list order
     * under their clip rectangle; exceptions go to controller.failed instead of escaping the
     * frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        try {
            refreshPendingScene();
            pointerX = mouseX;
            pointerY = mouseY;
            if (NativeUiPresentation.updateStateControls(scene, this::controlHovered, this::sliderSelected)) {
                layout();
            }
            List<NativeUiPresentation.Draw> draws = draws(mouseX, mouseY);
            synchronize(draws);
            var tooltip = NativeUiPresentation.hoverText(draws);
            // Inputs sorted by ascending layer; nextInput walks this list alongside the boxes.
            List<InputDraw> pendingInputs = inputDraws(draws);
            int nextInput = 0;
            for (NativeUiPresentation.Draw draw : draws) {
                NativeUiLayout.Box box = draw.box();
                // Draws each input whose layer is below the box about to be drawn. For example,
                // with inputs on layers 2 and 5 and boxes on 1, 3 and 6, input 2 goes just before
                // box 3 and input 5 just before box 6. This runs before the invisibility check, so
                // skipped boxes still flush inputs.
                for (
                    ;
                    nextInput < pendingInputs.size() &&
                        pendingInputs.get(nextInput).layer() < box.layer();
                    nextInput++
                ) pendingInputs.get(nextInput).extract(graphics, mouseX, mouseY, delta);
                NativeUiLayout.Rect clip = box.clip();
                // Fully transparent or fully clipped boxes are skipped, although their widgets
                // keep the state set by synchronize.
                if (draw.alpha() <= 0 || box.visibleBounds().width() <= 0 || box.visibleBounds().height() <= 0) {
                    continue;
                }
                NativeUiScissor.enable(graphics, clip);
                try {
                    var node = box.node();
                    renderer().draw(graphics, draw, animations);
                    // Three named custom renderers also get the live portrait drawn on top of the
                    // scene content, inside the same scissor.
                    if (
                        node.type().equals("custom") &&
                            (node.string("renderer", "").equals("live_horse_renderer") ||
                                node.string("renderer", "").equals("actor_portrait_renderer") ||
                                node.string("renderer", "").equals("live_player_renderer"))
                    ) renderer().portrait(graphics, box, mouseX, mouseY, delta, draw.alpha());
                    Action action = actions.get(node);
                    // The action widget renders inside the box's scissor; Action.extractContents
                    // itself draws nothing.
                    if (action != null) action.extractRenderState(graphics, mouseX, mouseY, delta);
                } finally {
                    graphics.disableScissor();
                }
            }
            // Inputs on layers above every box are drawn last.
            for (; nextInput < pendingInputs.size(); nextInput++) {
                pendingInputs.get(nextInput).extract(graphics, mouseX, mouseY, delta);
            }
            if (tooltip != null) graphics.setTooltipForNextFrame(
                font,
                NativeUiText.hoverTextLines(font, tooltip, width),
                mouseX,
                mouseY
            );
            // Shown in the bottom-left corner whenever NativeUiImages reports a failed image load.
            if (images.failed()) graphics.text(
                font,
                Component.literal("Some menu images could not load."),
                8,
                height - font.lineHeight - 8,
                0xFFFF_CCCC,
                true
            );
        } catch (RuntimeException error) {
            controller.failed(error);
        }
    }

    /**
     * Advances the animation lifecycle to now before building draws, and re-lays out first if the
     * animations changed the layout revision, so the draw list never uses stale geometry.
     */
    private List<NativeUiPresentation.Draw> draws(int mouseX, int mouseY) {
        long now = animationTime();
        lifecycle.advance(now);
        if (animations.layoutRevision() != layoutRevision) layout();
        return currentDraws(mouseX, mouseY, now);
    }

    private List<NativeUiPresentation.Draw> currentDraws(int mouseX, int mouseY, long now) {
        return NativeUiPresentation.draws(
            root,
            box -> controlHovered(box, mouseX, mouseY),
            node -> animations.opacityAt(node, now)
        );
    }

    /**
     * Hides every widget, then reveals those whose node appears in the draw list. An action is
     * eligible (focusable) when enabled with non-empty bounds and active (clickable) only when its
     * alpha is also above zero. An input's visibility uses the clipped visibleBounds, and it is
     * editable exactly when active.
     */
    private void synchronize(List<NativeUiPresentation.Draw> draws) {
        eligibleInputs.clear();
        for (Action action : actions.values()) action.visible = false;
        for (NativeInput input : inputs.values()) input.widget().visible = false;
        for (NativeUiPresentation.Draw draw : draws) {
            Action action = actions.get(draw.box().node());
            if (action != null) {
                action.visible = true;
                // Enabled visible controls remain focusable even while their opacity is zero.
                action.eligible =
                    draw.enabled() && draw.box().bounds().width() > 0 && draw.box().bounds().height() > 0;
                action.active = action.eligible && draw.alpha() > 0;
                action.setAlpha(draw.alpha());
            }
            NativeInput input = inputs.get(draw.box().node());
            if (input != null) {
                if (
                    draw.enabled() &&
                        draw.box().bounds().width() > 0 &&
                        draw.box().bounds().height() > 0
                ) {
                    eligibleInputs.add(draw.box().node());
                }
                input.widget().visible =
                    draw.box().visibleBounds().width() > 0 &&
                        draw.box().visibleBounds().height() > 0;
                input.widget().active = draw.enabled() && draw.alpha() > 0;
                input.setEditable(input.widget().active);
                input.widget().setAlpha(draw.alpha());
            }
        }
    }

    /**
     * Enabled, non-transparent nodes of a fresh draw list. The scroll hit tests refuse to descend
     * past any node missing from this map, so a disabled or faded ancestor blocks its whole
     * subtree.
     */
    private Map<NativeUiScene.Node, Boolean> interactive(double x, double y) {
        Map<NativeUiScene.Node, Boolean> result = new IdentityHashMap<>();
        for (NativeUiPresentation.Draw draw : draws((int) x, (int) y)) {
            if (draw.enabled() && draw.alpha() > 0) result.put(draw.box().node(), true);
        }
        return result;
    }

    /**
     * Multiline inputs consume the wheel first. Otherwise the deepest scroll container under the
     * pointer with something to scroll is moved: the offset drops by delta times scroll_speed
     * (default 18). For example offset 40 with vertical delta 1 becomes 22, clamped to [0,
     * maximum]. Horizontal containers use the horizontal delta when it is non-zero.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (NativeInput input : inputs.values()) {
            if (input instanceof MultilineInput && input.widget().mouseScrolled(x, y, horizontal, vertical))
                return true;
        }
        NativeUiLayout.Box target = scrolling(root, x, y, interactive(x, y));
        if (target == null) return super.mouseScrolled(x, y, horizontal, vertical);
        double delta = NativeUiScroll.horizontal(target) && horizontal != 0 ? horizontal : vertical;
        scroll.put(
            target.node(),
            Math.clamp(scroll.getOrDefault(target.node(), 0.0f) - (float) delta * target.node().number("scroll_speed", 18.0f), 0.0f, NativeUiScroll.maximum(target))
        );
        scrollAnimation(target.node(), true);
        layout();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Slider press: draws are walked topmost first, and only an enabled, visible, input-bound
        // node under the pointer whose input is a slider qualifies. Its nearest enclosing slider
        // box owns the drag, and the value jumps to the pointer immediately.
        if (controller.inputs() != null && event.button() == 1) {
            for (NativeUiPresentation.Draw draw : draws((int) event.x(), (int) event.y()).reversed()) {
                NativeUiLayout.Box box = draw.box();
                if (
                    !draw.enabled() ||
                        draw.alpha() <= 0 ||
                        !box.visibleBounds().contains(event.x(), event.y()) ||
                        !box.node().properties().has("input")
                ) continue;
                int index = inputIndex(box.node());
                if (!controller.inputs().isSlider(index)) continue;
                NativeUiLayout.Box owner = sliderOwner(root, box.node(), null);
                if (owner == null) continue;
                inputDrag = new InputDrag(index, owner);
                slide(inputDrag, event.x(), event.y());
                setDragging(true);
                return true;
            }
        }
        // Scrollbar press: otherwise, a press on an interactive container's track starts a thumb
        // drag.
        if (event.button() == 1) {
            NativeUiLayout.Box target = scrollbar(root, event.x(), event.y(), interactive(event.x(), event.y()));
            if (target != null) {
                NativeUiScroll.Model model = NativeUiScroll.model(
                    target,
                    scroll.getOrDefault(target.node(), 0.0f)
                );
                float pointer = model.pointer(event.x(), event.y());
                // Pressing on the thumb keeps the pointer's offset within it so the thumb does not
                // jump; pressing elsewhere on the track centres the thumb on the pointer. For
                // example a thumb starting at 30 with extent 20 pressed at 35 gives grab 5, while
                // a track press gives grab 10.
                float grab = model.containsThumb(event.x(), event.y())
                    ? pointer - model.start()
                    : model.extent() / 2;
                scrollAnimation(target.node(), false);
                drag = new Drag(target.node(), grab);
                setDragging(true);
                scroll.put(target.node(), model.offsetAt(pointer, grab));
                layout();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Continues a slider drag; the saved InputDrag is reassigned after slide so the drag stays
        // in effect once the refresh it triggers has finished.
        if (inputDrag != null && event.button() == 1) {
            InputDrag current = inputDrag;
            slide(current, event.x(), event.y());
            inputDrag = current;
            setDragging(true);
            return true;
        }
        if (drag != null && event.button() == 1) {
            // Boxes are rebuilt by every layout, so the container is looked up again by node. If
            // it is gone the event is still consumed and the drag stays idle.
            NativeUiLayout.Box target = find(root, drag.node);
            NativeUiScroll.Model model = target == null
                ? null
                : NativeUiScroll.model(target, scroll.getOrDefault(drag.node, 0.0f));
            if (model != null) {
                scrollAnimation(drag.node, false);
                scroll.put(
                    drag.node,
                    model.offsetAt(
                        model.pointer(event.x(), event.y()),
                        Math.min(drag.grab, model.extent())
                    )
                );
                layout();
            }
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ending a slider drag takes precedence over ending a scrollbar drag; only the scrollbar
        // release fires an animation event.
        if (inputDrag != null && event.button() == 1) {
            inputDrag = null;
            setDragging(false);
            return true;
        }
        if (drag != null && event.button() == 1) {
            animations.event(drag.node, "scrollbar.released", animationTime());
            drag = null;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Depth-first identity search for a node's box within a subtree; null when absent.
     */
    private static NativeUiLayout.Box find(NativeUiLayout.Box box, NativeUiScene.Node node) {
        if (box.node() == node) return box;
        for (NativeUiLayout.Box child : box.children()) {
            NativeUiLayout.Box found = find(child, node);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the deepest interactive scroll container whose scrollbar track is under the point.
     * Children are tried last-to-first so topmost content wins. A container qualifies only when it
     * actually scrolls (maximum > 0) and its thumb node is interactive.
     */
    private NativeUiLayout.Box scrollbar(
        NativeUiLayout.Box box,
        double x,
        double y,
        Map<NativeUiScene.Node, Boolean> interactive
    ) {
        if (!interactive.containsKey(box.node()) || !box.clip().contains(x, y)) return null;
        for (int i = box.children().size() - 1; i >= 0; i--) {
            NativeUiLayout.Box target = scrollbar(
                box.children().get(i),
                x,
                y,
                interactive
            );
            if (target != null) return target;
        }
        if (!box.node().scroll()) return null;
        NativeUiScroll.Model model = NativeUiScroll.model(
            box,
            scroll.getOrDefault(box.node(), 0.0f)
        );
        return model != null &&
            model.maximum() > 0 &&
            interactive.containsKey(model.originalThumb().node()) &&
            model.containsTrack(x, y)
            ? box
            : null;
    }

    /**
     * Like scrollbar, but it matches the container's whole bounds instead of its track, and it
     * ignores thumb interactivity.
     */
    private static NativeUiLayout.Box scrolling(
        NativeUiLayout.Box box,
        double x,
        double y,
        Map<NativeUiScene.Node, Boolean> interactive
    ) {
        if (!interactive.containsKey(box.node()) || !box.clip().contains(x, y)) return null;
        for (int i = box.children().size() - 1; i >= 0; i--) {
            NativeUiLayout.Box target = scrolling(
                box.children().get(i),
                x,
                y,
                interactive
            );
            if (target != null) return target;
        }
        return box.node().scroll() &&
            box.bounds().contains(x, y) &&
            NativeUiScroll.maximum(box) > 0
            ? box
            : null;
    }

    /**
     * Arrow navigation is resolved spatially by NativeUiFocus.next over the current focus targets,
     * using focusHistory to choose among candidates; other navigation events use the default
     * traversal. A null target leaves focus unchanged.
     */
    @Override
    public ComponentPath nextFocusPath(FocusNavigationEvent event) {
        if (event instanceof FocusNavigationEvent.ArrowNavigation arrow) {
            NativeUiFocus.Direction direction = switch (arrow.direction()) {
                case UP -> NativeUiFocus.Direction.UP;
                case DOWN -> NativeUiFocus.Direction.DOWN;
                case LEFT -> NativeUiFocus.Direction.LEFT;
                case RIGHT -> NativeUiFocus.Direction.RIGHT;
            };
            NativeUiScene.Node selected = getFocused() instanceof Action action
                ? action.node
                : getFocused() instanceof NativeInput input ? input.node() : null;
            List<NativeUiFocus.Target> targets = focusTargets();
            NativeUiFocus.Target target = NativeUiFocus.next(
                targets,
                selected,
                direction,
                width,
                height,
                focusHistory
            );
            if (target == null) return null;
            NativeUiScene.Node node = target.box().node();
            // Targets come from focusTargets, which admits only nodes that have an action or an
            // input, so when actions lacks the node, inputs has it.
            GuiEventListener widget = actions.containsKey(node)
                ? actions.get(node)
                : inputs.get(node).widget();
            return ComponentPath.path(this, ComponentPath.leaf(widget));
        }
        return super.nextFocusPath(event);
    }

    /**
     * Focusable nodes are visible eligible actions and eligible inputs; nodes without a widget
     * never qualify.
     */
    private List<NativeUiFocus.Target> focusTargets() {
        return NativeUiFocus.targets(root, node -> {
            Action action = actions.get(node);
            if (action != null) return action.visible && action.eligible;
            NativeInput input = inputs.get(node);
            return input != null && eligibleInputs.contains(node);
        });
    }

    /**
     * Focuses the control NativeUiFocus.initial picks for this width, if any, with initialFocus
     * raised for the duration so the focus change does not write input text back.
     */
    @Override
    protected void setInitialFocus() {
        initialFocus = true;
        try {
            NativeUiFocus.Target target = NativeUiFocus.initial(focusTargets(), width);
            if (target != null) {
                NativeUiScene.Node node = target.box().node();
                GuiEventListener widget = actions.containsKey(node)
                    ? actions.get(node)
                    : inputs.get(node).widget();
                changeFocus(ComponentPath.path(this, ComponentPath.leaf(widget)));
            }
        } finally {
            initialFocus = false;
        }
    }

    /**
     * Records each focus change in the navigation history. It is skipped before the first layout
     * because there are no targets yet; a listener that is not a current target is recorded as
     * null.
     */
    @Override
    public void setFocused(GuiEventListener listener) {
        super.setFocused(listener);
        if (root == null) return;
        NativeUiScene.Node selected = listener instanceof Action action
            ? action.node
            : listener instanceof NativeInput input ? input.node() : null;
        focusHistory.select(
            focusTargets().stream()
                .filter(target -> target.box().node() == selected)
                .findFirst()
                .orElse(null)
        );
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape while a single-line input is editing only leaves edit mode, keeping focus and the
        // screen open; otherwise Escape reaches the default handling.
        if (event.isEscape() && getFocused() instanceof SingleLineInput input && input.endEditing()) {
            refreshFocusedControl();
            return true;
        }
        // Horizontal arrow keys step the value of a focused input control.
        if (
            controller.inputs() != null &&
                getFocused() instanceof Action action &&
                action.node.properties().has("input") &&
                (event.key() == 80 || event.key() == 79)
        ) {
            controller.inputs().adjust(
                inputIndex(action.node),
                event.key() == 80 ? -1 : 1
            );
            refreshScene();
            return true;
        }
        // Page and jump keys scroll the nearest scroll container.
        if (
            !(getFocused() instanceof NativeInput) &&
                (event.key() == 75 ||
                    event.key() == 78 ||
                    event.key() == 74 ||
                    event.key() == 77)
        ) {
            NativeUiScene.Node focused = getFocused() instanceof Action action
                ? action.node
                : getFocused() instanceof NativeInput input ? input.node() : null;
            // Prefers the deepest scroll container holding the focused control and falls back to
            // any container holding a visible active action.
            NativeUiLayout.Box target = keyboardScroll(root, focused);
            if (target == null) target = keyboardScroll(root, null);
            if (target != null) {
                float page = NativeUiScroll.horizontal(target)
                    ? target.scrollViewport().width()
                    : target.scrollViewport().height();
                float maximum = NativeUiScroll.maximum(target);
                float previous = scroll.getOrDefault(target.node(), 0.0f);
                // Page is the viewport extent along the scroll axis; key 74 goes to the start, 77
                // to the end, 75 back one page and 78 forward one page. For example viewport 120,
                // offset 50, maximum 300: key 75 gives -70, clamped to 0, and key 78 gives 170.
                float value = switch (event.key()) {
                    case 74 -> 0;
                    case 77 -> maximum;
                    case 75 -> previous - page;
                    default -> previous + page;
                };
                scrollAnimation(target.node(), true);
                scroll.put(target.node(), Math.clamp(value, 0.0f, maximum));
                layout();
                return true;
            }
        }
        ScreenDirection direction = switch (event.key()) {
            case 82 -> ScreenDirection.UP;
            case 81 -> ScreenDirection.DOWN;
            case 80 -> ScreenDirection.LEFT;
            case 79 -> ScreenDirection.RIGHT;
            default -> null;
        };
        if (direction != null) {
            // The focused widget gets the direction key first; an editing SingleLineInput consumes
            // up and down this way, which keeps focus from moving.
            if (getFocused() != null && getFocused().keyPressed(event)) {
                refreshFocusedControl();
                return true;
            }
            ComponentPath path = nextFocusPath(
                new FocusNavigationEvent.ArrowNavigation(direction)
            );
            // Returns false when no control lies in that direction so the key stays unhandled.
            if (path == null) return false;
            if (path.leafComponent() != getFocused()) {
                changeFocus(path);
                refreshFocusedControl();
            }
            return true;
        }
        // Any other key takes the default path, then pending refreshes are applied and the focused
        // control is scrolled into view.
        boolean result = super.keyPressed(event);
        refreshFocusedControl();
        return result;
    }

    /**
     * Applies any refresh requested by input responders, then scrolls every enclosing container so
     * the focused widget's node is visible.
     */
    private void refreshFocusedControl() {
        refreshPendingScene();
        if (getFocused() instanceof Action action) reveal(root, action.node);
        else if (getFocused() instanceof NativeInput input) reveal(root, input.node());
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        boolean result = super.charTyped(event);
        refreshFocusedControl();
        return result;
    }

    /**
     * Returns the deepest scroll container with a non-zero maximum that contains the focused node.
     * With no focused node, it requires the container to hold a visible, active action.
     */
    private NativeUiLayout.Box keyboardScroll(
        NativeUiLayout.Box box,
        NativeUiScene.Node focused
    ) {
        for (int i = box.children().size() - 1; i >= 0; i--) {
            NativeUiLayout.Box nested = keyboardScroll(box.children().get(i), focused);
            if (nested != null) return nested;
        }
        if (!box.node().scroll() || NativeUiScroll.maximum(box) == 0) return null;
        if (focused != null) return find(box, focused) == null ? null : box;
        return actions
            .values()
            .stream()
            .anyMatch(action -> action.visible && action.active && find(box, action.node) != null)
            ? box
            : null;
    }

    /**
     * Returns true when focused lies in this subtree. On the way back up, each enclosing scroll
     * container shifts by the overflow; for example a control starting at 250 with extent 30 in a
     * viewport starting at 100 with extent 120 shifts by 60, and one starting at 80 shifts by -20.
     * Inner containers adjust first.
     */
    private boolean reveal(NativeUiLayout.Box box, NativeUiScene.Node focused) {
        if (box.node() == focused) return true;
        for (NativeUiLayout.Box child : box.children()) {
            if (reveal(child, focused)) {
                if (box.node().scroll()) {
                    NativeUiLayout.Box control = find(box, focused);
                    if (control == null) return true;
                    NativeUiLayout.Rect bounds = control.bounds();
                    // The viewport is also cut by the container's clip, so a container partly
                    // clipped by its parents reveals into its visible part.
                    NativeUiLayout.Rect viewport = box.scrollViewport().intersect(box.clip());
                    boolean horizontal = NativeUiScroll.horizontal(box);
                    float start = horizontal ? bounds.x() : bounds.y();
                    float extent = horizontal ? bounds.width() : bounds.height();
                    float viewportStart = horizontal ? viewport.x() : viewport.y();
                    float viewportExtent = horizontal
                        ? viewport.width()
                        : viewport.height();
                    float delta = start < viewportStart
                        ? start - viewportStart
                        : Math.max(0, start + extent - viewportStart - viewportExtent);
                    if (delta != 0) {
                        scrollAnimation(box.node(), true);
                        scroll.put(
                            box.node(),
                            Math.clamp(
                                scroll.getOrDefault(box.node(), 0.0f) + delta,
                                0.0f,
                                NativeUiScroll.maximum(box)
                            )
                        );
                        layout();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose() {
        // Ignored once this screen's controller is no longer current; otherwise the controller
        // decides whether dismissal closes the screen or just rebuilds the scene.
        if (!controller.current()) return;
        switch (controller.dismiss()) {
            case CLOSE -> minecraft.setScreenAndShow(null);
            case STAY -> refreshScene();
        }
    }

    /**
     * Closes the screen only when the controller is still current and reports that clearing the
     * dialog succeeded.
     */
    public void clearDialog() {
        if (controller.current() && controller.clearDialog()) minecraft.setScreenAndShow(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Closes the screen as soon as its controller stops being current. Otherwise a new image
     * revision, meaning the image set changed, triggers a re-layout, with failures sent to the
     * controller.
     */
    @Override
    public void tick() {
        if (!controller.current()) minecraft.setScreenAndShow(null);
        else if (imageRevision != images.revision()) {
            imageRevision = images.revision();
            try {
                layout();
            } catch (RuntimeException error) {
                controller.failed(error);
            }
        }
    }

    @Override
    public void removed() {
        // The renderer exists only if a layout or frame created it, hence the null check.
        if (renderer != null) renderer.close();
        images.close();
    }

    /**
     * Reads properties.input.index; intValueExact throws ArithmeticException for a fractional or
     * out-of-range index, and callers that catch RuntimeException pass it on to controller.failed.
     */
    private static int inputIndex(NativeUiScene.Node node) {
        return node
            .properties()
            .getAsJsonObject("input")
            .get("index")
            .getAsBigDecimal()
            .intValueExact();
    }

    /**
     * The controller's result decides whether the press closes the screen or rebuilds the scene in
     * place.
     */
    private void activate(NativeUiScene.Node node) {
        switch (controller.activate(node)) {
            case CLOSE -> minecraft.setScreenAndShow(null);
            case STAY -> refreshScene();
        }
    }

    /**
     * Finds target and returns the nearest box of type slider on the path to it, including target
     * itself; null when target is absent or no such box encloses it.
     */
    private static NativeUiLayout.Box sliderOwner(
        NativeUiLayout.Box box,
        NativeUiScene.Node target,
        NativeUiLayout.Box owner
    ) {
        NativeUiLayout.Box current = box.node().type().equals("slider") ? box : owner;
        if (box.node() == target) return current;
        for (NativeUiLayout.Box child : box.children()) {
            NativeUiLayout.Box found = sliderOwner(child, target, current);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sets the input from the pointer's fraction along the slider owner, then rebuilds the scene.
     * It does nothing when the owner has no extent along its direction (default horizontal), which
     * keeps the fraction from dividing by zero. The owner box captured at press time is reused for
     * the whole drag.
     */
    private void slide(InputDrag drag, double x, double y) {
        boolean vertical = drag.owner.node().string("slider_direction", "horizontal").equals("vertical");
        float extent = vertical ? drag.owner.bounds().height() : drag.owner.bounds().width();
        if (extent <= 0) return;
        controller.inputs().slide(
            drag.index,
            NativeUiSlider.pointerFraction(drag.owner, x, y)
        );
        refreshScene();
        inputDrag = drag;
    }

    private void refreshPendingScene() {
        if (refreshPending) refreshScene();
    }

    /**
     * Rebuilds the scene from the controller. Old control keys and scroll offsets are captured by
     * path before the refresh, offsets are re-applied to same-path nodes of the new tree, widgets
     * are reconciled, and focus history is remapped from each old node to the new node sharing its
     * key. Failures go to controller.failed.
     */
    private void refreshScene() {
        refreshPending = false;
        try {
            List<ControlBox> previousControls = new ArrayList<>();
            controls(root, "", 0, previousControls);
            Map<String, NativeUiScene.Node> previousNodes =
                new HashMap<>();
            for (ControlBox control : previousControls) {
                previousNodes.put(control.key, control.box.node());
            }
            Map<String, Float> offsets = new HashMap<>();
            scrollOffsets(scene, "", 0, offsets, false);
            controller.refresh();
            scene = controller.root();
            lifecycle.replaceRoot(scene, animationTime());
            if (renderer != null) renderer.reset();
            // Offsets keyed by old node identities are useless after the swap, so the map is
            // emptied and refilled from the saved path offsets.
            scroll.clear();
            scrollOffsets(scene, "", 0, offsets, true);
            layout();
            reconcileWidgets();
            List<ControlBox> currentControls = new ArrayList<>();
            controls(root, "", 0, currentControls);
            Map<NativeUiScene.Node, NativeUiScene.Node> replacements =
                new IdentityHashMap<>();
            for (ControlBox control : currentControls) {
                NativeUiScene.Node previous = previousNodes.get(control.key);
                if (previous != null) replacements.put(previous, control.box.node());
            }
            focusHistory.remap(replacements, focusTargets());
        } catch (RuntimeException error) {
            controller.failed(error);
        }
    }

    /**
     * Walks scene nodes with the same path scheme as controls. In save mode it records each scroll
     * container's offset under its path; in restore mode it writes the saved value back, or 0 for
     * a new path.
     */
    private void scrollOffsets(
        NativeUiScene.Node node,
        String parent,
        int occurrence,
        Map<String, Float> offsets,
        boolean restore
    ) {
        String key = controlPath(node, parent, occurrence);
        if (node.scroll()) {
            if (restore) scroll.put(node, offsets.getOrDefault(key, 0.0f));
            else offsets.put(key, scroll.getOrDefault(node, 0.0f));
        }
        Map<String, Integer> occurrences = new HashMap<>();
        for (NativeUiScene.Node child : node.children()) {
            int childOccurrence = occurrences.merge(child.name(), 1, Integer::sum) - 1;
            scrollOffsets(child, key, childOccurrence, offsets, restore);
        }
    }

    /**
     * grab is the distance from the thumb's start to the pointer at press time.
     */
    private record Drag(NativeUiScene.Node node, float grab) {
    }

    /**
     * index is the controller input being slid; owner is the slider box whose bounds map the
     * pointer to a fraction.
     */
    private record InputDrag(int index, NativeUiLayout.Box owner) {
    }

    /**
     * Draw order for visible inputs: each goes on the layer and clip of its text_control child
     * when one exists, otherwise its own box, sorted ascending for the merge in
     * extractRenderState.
     */
    private List<InputDraw> inputDraws(List<NativeUiPresentation.Draw> draws) {
        List<InputDraw> result = new ArrayList<>();
        for (NativeUiPresentation.Draw draw : draws) {
            NativeInput input = inputs.get(draw.box().node());
            if (input == null || draw.alpha() <= 0) continue;
            NativeUiLayout.Box text = NativeUiPresentation.editBoxControl(draw.box(), "text_control");
            if (draw.box().visibleBounds().width() <= 0 || draw.box().visibleBounds().height() <= 0) continue;
            NativeUiLayout.Box owner = text == null ? draw.box() : text;
            result.add(new InputDraw(input, owner.layer(), owner.clip()));
        }
        result.sort(Comparator.comparingDouble(InputDraw::layer));
        return result;
    }

    private record InputDraw(NativeInput input, float layer, NativeUiLayout.Rect clip) {
        /**
         * Wraps the widget's render in its owner's scissor and always disables it again.
         */
        void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            NativeUiScissor.enable(graphics, clip);
            try {
                input.widget().extractRenderState(graphics, mouseX, mouseY, delta);
            } finally {
                graphics.disableScissor();
            }
        }
    }

    /**
     * Common view over single-line and multiline edit widgets so the screen can place, enable and
     * focus either kind.
     */
    private interface NativeInput {
        NativeUiScene.Node node();

        AbstractWidget widget();

        void place(NativeUiLayout.Box box);

        void setEditable(boolean editable);
    }

    /**
     * Text rectangle for an edit box: it starts at the text_control child and stretches to the
     * right edge of the owner's bounds intersected with that child's clip, never below 1. For
     * example owner x 10 width 100 and text x 20 give width 90. Without a text_control it is the
     * owner's bounds.
     */
    static NativeUiLayout.Rect inputBounds(NativeUiLayout.Box owner) {
        NativeUiLayout.Box text = NativeUiPresentation.editBoxControl(owner, "text_control");
        if (text == null) return owner.bounds();
        NativeUiLayout.Rect limit = owner.bounds().intersect(text.clip());
        float x = text.bounds().x();
        return new NativeUiLayout.Rect(
            x,
            text.bounds().y(),
            Math.max(1, limit.x() + limit.width() - x),
            Math.max(1, text.bounds().height())
        );
    }

    /**
     * Text colour and shadow come from the child named by text_control when present, otherwise
     * from the edit box node itself.
     */
    private static NativeUiScene.Node inputTextStyle(NativeUiLayout.Box owner) {
        String name = owner.node().string("text_control", "");
        NativeUiLayout.Box control = name.isEmpty()
            ? null
            : NativeUiScroll.descendant(owner, name);
        return control == null ? owner.node() : control.node();
    }

    /**
     * Separates selection from editing: super.isFocused tracks keyboard selection, while this
     * widget's isFocused is true only in edit mode. Typing an allowed character, preedit,
     * clicking, confirmation, or select-all/copy/paste/cut enters edit mode; losing focus,
     * confirmation while editing, or Escape leaves it.
     */
    private final class SingleLineInput
        extends EditBox
        implements NativeInput {
        private NativeUiScene.Node node;
        private NativeUiLayout.Box box;
        private boolean editing;
        private Component normalHint;
        private Component hoverHint;

        SingleLineInput(NativeUiLayout.Box box) {
            super(
                NativeUiSceneScreen.this.font,
                0,
                0,
                1,
                1,
                NativeUiText.component(Action.caption(box.node()))
            );
            this.node = box.node();
            int index = inputIndex(node);
            setMaxLength(
                NativeUiSceneScreen.this.controller.inputs().maxLength(index)
            );
            setBordered(false);
            place(box);
            setValue(
                NativeUiSceneScreen.this.controller.inputs().text(
                    index
                )
            );
            // OR-assignment keeps an earlier pending refresh from being cleared by a later false
            // result.
            setResponder(value ->
                refreshPending |= NativeUiSceneScreen.this.controller.inputs().setText(index, value)
            );
        }

        /**
         * The box is rounded to whole pixels with width and height of at least 1, and the same
         * colour is used editable or not. Hint colours drop the alpha byte through the 24-bit
         * mask; the hover hint uses place_holder_text_hover_color when set, otherwise the normal
         * hint. The cursor is reapplied after the rectangle changes.
         */
        @Override
        public void place(NativeUiLayout.Box box) {
            this.node = box.node();
            this.box = box;
            NativeUiLayout.Rect bounds = inputBounds(box);
            setRectangle(
                Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())),
                Math.round(bounds.x()),
                Math.round(bounds.y())
            );
            var style = inputTextStyle(box);
            setTextColor(NativeUiRenderer.color(style, 1));
            setTextColorUneditable(NativeUiRenderer.color(style, 1));
            var placeholder = NativeUiPresentation.editBoxControl(box, "place_holder_control");
            MutableComponent hint = NativeUiText
                .component(
                    NativeUiSceneScreen.this.controller.inputs().placeholder(
                        inputIndex(node)
                    )
                )
                .copy();
            normalHint = placeholder == null
                ? hint
                : hint.withColor(NativeUiRenderer.color(placeholder.node(), 1) & 0xFF_FFFF);
            hoverHint = node.properties().has("place_holder_text_hover_color")
                ? hint
                    .copy()
                    .withColor(
                        NativeUiRenderer.color(node, "place_holder_text_hover_color", 1) &
                            0xFF_FFFF
                    )
                : normalHint;
            setHint(normalHint);
            setCursorPosition(getCursorPosition());
        }

        @Override
        public NativeUiScene.Node node() {
            return node;
        }

        @Override
        public AbstractWidget widget() {
            return this;
        }

        @Override
        public void extractWidgetRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
        ) {
            // Shows the hover placeholder while active and either selected or under the pointer.
            setHint(
                active && (super.isFocused() || isMouseOver(mouseX, mouseY))
                    ? hoverHint
                    : normalHint
            );
            super.extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        }

        @Override
        public void setFocused(boolean focused) {
            // Losing focus ends edit mode; gaining it outside setInitialFocus pushes the current
            // text to the controller, possibly requesting a refresh.
            super.setFocused(focused);
            if (!focused) editing = false;
            if (focused && !initialFocus) {
                refreshPending |= NativeUiSceneScreen.this.controller.inputs().setText(inputIndex(node), getValue());
            }
        }

        @Override
        public boolean isFocused() {
            return super.isFocused() && editing;
        }

        /**
         * Uses the selection state rather than isFocused so the screen still sees this widget on
         * the focus path while not editing.
         */
        @Override
        public ComponentPath getCurrentFocusPath() {
            return super.isFocused() ? ComponentPath.leaf(this) : null;
        }

        public boolean capturesInput() {
            return active && super.isFocused();
        }

        @Override
        public NarratableEntry.NarrationPriority narrationPriority() {
            return super.isFocused()
                ? NarratableEntry.NarrationPriority.FOCUSED
                : super.narrationPriority();
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            if (super.isFocused() && active && event.isAllowedChatCharacter()) editing = true;
            return super.charTyped(event);
        }

        @Override
        public boolean preeditUpdated(PreeditEvent event) {
            if (event != null && super.isFocused() && active) editing = true;
            return super.preeditUpdated(event);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // While selected and active, key 43 is swallowed and confirmation toggles edit mode.
            // While editing, keys 82 and 81, which the screen maps to UP and DOWN, are consumed so
            // focus stays put.
            if (super.isFocused() && active) {
                if (event.key() == 43) return true;
                if (event.isConfirmation()) {
                    if (editing) endEditing();
                    else {
                        setFocused(true);
                        editing = true;
                    }
                    return true;
                }
                if (
                    editing &&
                        (event.key() == 82 ||
                            event.key() == 81)
                ) return true;
                if (event.isSelectAll() || event.isCopy() || event.isPaste() || event.isCut()) {
                    editing = true;
                }
            }
            return super.keyPressed(event);
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            editing = true;
            super.onClick(event, doubleClick);
        }

        /**
         * Returns false when not editing, letting Escape fall through to the screen's default
         * handling.
         */
        private boolean endEditing() {
            if (!isFocused()) return false;
            editing = false;
            return true;
        }

        /**
         * Pointer hits are limited to the clipped visible area of the node's box.
         */
        @Override
        public boolean isMouseOver(double x, double y) {
            return isActive() && box.visibleBounds().contains(x, y);
        }
    }

    /**
     * Multiline edit widget; unlike SingleLineInput it is placed on the whole node bounds and
     * reports its node from the current box.
     */
    private final class MultilineInput
        extends NativeUiMultilineInput
        implements NativeInput {
        private NativeUiLayout.Box box;

        MultilineInput(NativeUiLayout.Box box) {
            super(
                NativeUiSceneScreen.this.font,
                NativeUiText.component(Action.caption(box.node())),
                NativeUiSceneScreen.this.controller.inputs().text(
                    inputIndex(box.node())
                ),
                NativeUiSceneScreen.this.controller.inputs().placeholder(
                    inputIndex(box.node())
                ),
                NativeUiSceneScreen.this.controller.inputs().maxLength(
                    inputIndex(box.node())
                ),
                value ->
                    NativeUiSceneScreen.this.refreshPending |= NativeUiSceneScreen.this.controller.inputs().setText(
                        inputIndex(box.node()),
                        value
                    )
            );
            place(box);
        }

        @Override
        public void place(NativeUiLayout.Box box) {
            this.box = box;
            var style = inputTextStyle(box);
            configure(
                box.bounds(),
                NativeUiRenderer.color(style, 1),
                style.flag("shadow", false)
            );
        }

        @Override
        public NativeUiScene.Node node() {
            return box.node();
        }

        @Override
        public AbstractWidget widget() {
            return this;
        }

        @Override
        public boolean isMouseOver(double x, double y) {
            // Restricted to the box's clipped visible area so scrolled-out text cannot be hit.
            return box.visibleBounds().contains(x, y) && super.isMouseOver(x, y);
        }
    }

    /**
     * Invisible button covering an interactive node: it supplies focus, clicks, tooltip and
     * narration, and pressing it hands the node to controller.activate through the screen.
     */
    private final class Action extends AbstractButton {
        private NativeUiScene.Node node;
        private NativeUiLayout.Box box;
        private boolean eligible;

        Action(NativeUiLayout.Box box) {
            super(
                0,
                0,
                1,
                1,
                NativeUiText.component(caption(box.node()))
            );
            this.node = box.node();
            place(box);
        }

        /**
         * Refreshes caption and tooltip (an empty tooltip string removes it) and moves the hit
         * area onto the box, rounded and at least 1 pixel; a width of 0.4 rounds to 0 and becomes
         * 1.
         */
        void place(NativeUiLayout.Box box) {
            this.node = box.node();
            setMessage(NativeUiText.component(caption(node)));
            String tooltip = node.string("tooltip", "");
            setTooltip(tooltip.isEmpty() ? null : Tooltip.create(NativeUiText.component(tooltip)));
            this.box = box;
            NativeUiLayout.Rect bounds = box.bounds();
            setRectangle(
                Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())),
                Math.round(bounds.x()),
                Math.round(bounds.y())
            );
        }

        @Override
        public void onPress(InputWithModifiers input) {
            NativeUiSceneScreen.this.activate(node);
        }

        @Override
        protected void extractContents(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            float delta
        ) {
            // The scene renderer draws the control's appearance.
        }

        @Override
        public ComponentPath nextFocusPath(FocusNavigationEvent event) {
            // Nodes lacking focus_enabled are excluded from the default tab-style traversal; arrow
            // navigation goes through focusTargets instead.
            return node.flag("focus_enabled", false) ? super.nextFocusPath(event) : null;
        }

        @Override
        public boolean isMouseOver(double x, double y) {
            return box.visibleBounds().contains(x, y) && super.isMouseOver(x, y);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }

        /**
         * Uses the node's own text, else the first non-empty caption found depth-first among its
         * children, else the node's name; the name fallback means a child's caption can be its
         * name too.
         */
        private static String caption(NativeUiScene.Node node) {
            String text = node.string("text", "");
            if (!text.isEmpty()) return text;
            for (NativeUiScene.Node child : node.children()) {
                String value = caption(child);
                if (!value.isEmpty()) return value;
            }
            return node.name();
        }
    }
}
