/*
 * Builds native chat notifications from the resource pack's chat UI, keeping up to fifteen recent
 * message instances so each page shows recent history. A message is first resolved alone to learn
 * whether the pack has a chat page and whether the message has content. It is then resolved
 * together with the retained instances. The retained list and id counter change only when that
 * combined page resolves.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ui.HudChatUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.UiFactoryInstances;

public final class NativeHudChatState implements StorableObject {
    private static final int MAX_NOTIFICATIONS = 15;

    private final List<UiFactoryInstances.Instance> instances = new ArrayList<>();
    private long nextId;

    public Presentation update(final String chat, final JsonUiProgram program, final int context) {
        // The candidate takes the next id, but nextId only advances on success, so a rejected
        // message's id is used again for the next message.
        final UiFactoryInstances.Instance candidateInstance = HudChatUi.instance(this.nextId + 1, chat);
        final HudChatUi candidateUi = new HudChatUi(chat, List.of(candidateInstance));
        final boolean javaVisible = candidateUi.javaVisible(program);
        final JsonObject candidate = candidateUi.resolve(program);
        if (candidate == null) {
            // Without a native chat page the message stays visible in Java.
            return new Presentation(true, null);
        }
        if (!HudChatUi.hasContent(candidate)) {
            // A page that resolves without content sends nothing natively, and Java visibility
            // follows what the pack reports.
            return new Presentation(javaVisible, null);
        }
        final List<UiFactoryInstances.Instance> next = new ArrayList<>(this.instances);
        next.add(candidateInstance);
        if (next.size() > MAX_NOTIFICATIONS) {
            // Keep at most MAX_NOTIFICATIONS instances, dropping the oldest.
            next.removeFirst();
        }
        final JsonObject resolved = new HudChatUi(chat, next).resolve(program);
        if (resolved == null) {
            // The retained instances are left untouched when the combined page fails to resolve.
            return new Presentation(true, null);
        }
        this.instances.clear();
        this.instances.addAll(next);
        this.nextId++;
        return new Presentation(javaVisible, new NativeHudInputs(
                context, NativeHudInputs.Kind.CHAT,
                NativeHudInputs.chat(chat, next).toString(), false, -1));
    }

    public record Presentation(boolean javaVisible, NativeHudInputs notification) {
    }
}
