/*
 * Drives a native form UI for one form id: it exposes the current scene to the UI, routes node
 * activations to responses or input edits, and sends at most one response through
 * BedrockNativeForms. A controller edits either a custom form through its state object, rebuilding
 * the scene on refresh, or optional action form text, but never both. If rendering fails, it
 * switches to the plain fallback screen or to the fallback route.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;

final class BedrockFormController implements NativeUiController {
    private final ClientPacketListener owner;
    private final int formId;
    private final BedrockCustomFormState custom;
    private final BedrockActionFormText text;
    private BedrockFormScene scene;
    /**
     * Set by any response, by clearDialog or by a failure; once set, activations stay put and
     * respond sends nothing.
     */
    private boolean responded;

    BedrockFormController(final ClientPacketListener owner, final int formId, final BedrockFormScene scene, final BedrockCustomFormState custom) {
        this(owner, formId, scene, custom, null);
    }

    BedrockFormController(
        final ClientPacketListener owner,
        final int formId,
        final BedrockFormScene scene,
        final BedrockCustomFormState custom,
        final BedrockActionFormText text
    ) {
        if (custom != null && text != null) {
            throw new IllegalArgumentException("Custom forms carry their own inputs");
        }
        this.owner = owner;
        this.formId = formId;
        this.scene = scene;
        this.custom = custom;
        this.text = text;
    }

    @Override
    public String title() {
        return scene.fallback().title();
    }

    @Override
    public boolean renderHud() {
        return scene.fallback().forceRenderBelow();
    }

    @Override
    public NativeUiScene.Node root() {
        return scene.root();
    }

    @Override
    public void validateVisibleControls() {
        scene.validateVisibleControls();
    }

    @Override
    public void validateResponseControls(final List<NativeUiScene.Node> controls) {
        // A form with buttons needs at least one control that sends a response.
        if (!scene.fallback().buttons().isEmpty() && controls.stream().noneMatch(node -> node.action() >= 0)) {
            throw new IllegalArgumentException("Native form has no usable response controls");
        }
    }

    @Override
    public boolean current() {
        return BedrockNativeForms.current(owner);
    }

    @Override
    public Inputs inputs() {
        // Returns whichever input holder is present, or null for an action form without text
        // inputs.
        return custom != null ? custom : text;
    }

    @Override
    public void refresh() {
        if (custom != null) {
            // Only custom forms change their scene, which is rebuilt from the edited values.
            scene = custom.scene();
        }
    }

    @Override
    public Activation activate(final NativeUiScene.Node node) {
        if (responded) {
            return Activation.STAY;
        }
        if (custom == null) {
            // Without a custom state, submit sends the text answers; a scene with no text inputs
            // ignores submit.
            if (node.string("command", "").equals("submit")) {
                if (text == null) {
                    return Activation.STAY;
                }
                responded = true;
                BedrockNativeForms.respond(owner, formId, text.response());
                return Activation.CLOSE;
            }
            // Text input nodes are edited in place and do not activate.
            if (node.properties().has("input")) {
                return Activation.STAY;
            }
            // Any other node sends its own action index as the answer.
            respond(node.action());
            return Activation.CLOSE;
        }
        final String command = node.string("command", "");
        // Either a cancel command or action -1 cancels the custom form.
        if (command.equals("cancel") || node.action() == -1) {
            cancel();
            return Activation.CLOSE;
        }
        if (command.equals("submit")) {
            // response() runs before responded is set, so if it throws, responded stays false.
            final CompoundTag response = custom.response();
            responded = true;
            BedrockNativeForms.respond(owner, formId, response);
            return Activation.CLOSE;
        }
        if (!node.properties().has("input")) {
            return Activation.STAY;
        }
        final JsonObject input = node.properties().getAsJsonObject("input");
        final int index = input.get("index").getAsBigDecimal().intValueExact();
        // expand toggles the entry, an option field selects that option, and otherwise toggles
        // flip and sliders step up by one.
        if (command.equals("expand")) {
            custom.expand(index);
        } else if (input.has("option")) {
            custom.select(index, input.get("option").getAsBigDecimal().intValueExact());
        } else if (custom.type(index).equals("toggle")) {
            custom.toggle(index);
        } else if (custom.isSlider(index)) {
            custom.adjust(index, 1);
        }
        return Activation.STAY;
    }

    @Override
    public boolean clearDialog() {
        // Claims the dialog without sending, so a later cancel sends nothing.
        responded = true;
        return true;
    }

    @Override
    public void cancel() {
        respond(-1);
    }

    private void respond(final int action) {
        if (responded) {
            return;
        }
        responded = true;
        BedrockNativeForms.respond(owner, formId, action);
    }

    @Override
    public void failed(final RuntimeException error) {
        // Nothing happens after a response or once this form is no longer current.
        if (responded || !current()) {
            return;
        }
        ViaFabricPlusBedrock.impl().logger().warn("Could not render native form; requesting its ordinary controls", error);
        responded = true;
        final Minecraft client = Minecraft.getInstance();
        if (custom == null) {
            // Action forms reopen as BedrockFallbackFormScreen with the same owner and form id,
            // and that screen then sends the response.
            client.setScreenAndShow(new BedrockFallbackFormScreen(owner, formId, scene.fallback()));
        } else {
            // Custom forms are handed to the fallback route instead of a local screen.
            BedrockNativeForms.fallback(owner, formId);
            client.setScreenAndShow(null);
        }
    }
}
