/*
 * Turns Bedrock actionbar title packets into native HUD inputs when the resource pack UI resolves
 * an actionbar page, and remembers whether one is shown. That flag lets the first failed
 * resolution after a shown actionbar produce a single clear message, while later failures produce
 * nothing.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ui.HudActionbarUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetTitlePacket_TitleType;

public final class NativeHudActionbarState implements StorableObject {
    private boolean nativeActionbar;

    public NativeHudInputs update(final SetTitlePacket_TitleType type, final String actionbar, final ResourcePackStorage packs, final int context) {
        if (type != SetTitlePacket_TitleType.Actionbar && type != SetTitlePacket_TitleType.ActionbarTextObject) {
            return null;
        }
        // Empty text produces nothing and leaves the flag unchanged, so it neither shows nor
        // clears a native actionbar.
        if (actionbar.isEmpty()) {
            return null;
        }
        final JsonObject resolved = new HudActionbarUi(actionbar).resolve(packs.getJsonUiProgram());
        if (resolved == null) {
            // Clear a previously shown native actionbar once the pack no longer resolves one.
            if (!this.nativeActionbar) {
                return null;
            }
            this.nativeActionbar = false;
            return NativeHudInputs.clear(context, NativeHudInputs.Kind.ACTIONBAR);
        }
        this.nativeActionbar = true;
        return new NativeHudInputs(context, NativeHudInputs.Kind.ACTIONBAR,
                NativeHudInputs.actionbar(actionbar).toString(), true, -1);
    }
}
