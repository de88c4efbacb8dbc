/*
 * Holds the most recent NPC dialogue session, which setSession replaces as a whole.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.List;

/**
 * The NPC dialogue the server opened last, with its buttons.
 */
public final class NpcDialogueStorage implements StorableObject {

    /**
     * Null until a dialogue is stored; setSession stores any value, so passing null clears it.
     */
    private Session session;

    public Session session() {
        return this.session;
    }

    public void setSession(final Session session) {
        this.session = session;
    }

    public record Session(long uniqueId, long runtimeId, String scene, String responseIdentifier, List<Button> buttons, boolean editor) {
    }

    /**
     * url is null for a command button.
     */
    public record Button(int index, String name, String url) {
    }

}
