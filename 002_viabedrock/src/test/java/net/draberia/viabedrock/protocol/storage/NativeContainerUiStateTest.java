/*
 * Checks that the native container UI state stops taking actions once its container has closed.
 * The test sets up a connection with a chest screen UI pack and a server-authoritative inventory,
 * then opens a 27-slot chest and prepares native actions for it. After the chest is closed, an
 * activate action carrying the prepared message's own sequence must be refused, and vanilla clicks
 * must no longer be blocked.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;

import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.model.container.NativeContainerActionBackend;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class NativeContainerUiStateTest {

    @Test
    void actionsEndWithTheMenu() {
        final UserConnection user = new UserConnection(null);
        user.addProtocol(new BedrockProtocol());
        final InMemoryContent content = new InMemoryContent();
        // The UI defs file lists the chest screen file, which defines small_chest_screen as a
        // screen in the chest namespace.
        content.putString("ui/_ui_defs.json", "{\"ui_defs\":[\"ui/chest_screen.json\"]}");
        content.putString("ui/chest_screen.json", "{\"namespace\":\"chest\",\"small_chest_screen\":{\"type\":\"screen\"}}");
        user.put(new ResourcePackStorage(List.of(new ResourcePack(content))));
        user.get(GameSessionStorage.class).setInventoryServerAuthoritative(true);
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // 27 slots is three rows of nine, the size that CHEST_3_ROWS below describes.
        inventory.openContainer(new ChestContainer(user, (byte) 1, null, null, 27));
        final NativeContainerUiState state = user.get(NativeContainerUiState.class);

        // The factory builds the action backend for this user from whatever UI gets presented; the
        // message it returns is what the client would be sent.
        final NativeContainerMessage message = state.prepareActions(1, 1, ContainerUi.Kind.CHEST_3_ROWS, new ContainerUi.Title("Chest", false),
            user.get(ResourcePackStorage.class).getContainerUi(), presented -> NativeContainerActionBackend.create(user, presented));
        assertNotNull(message);
        inventory.closeContainer();
        // The action reuses the message's own sequence, so the sequence cannot be why it is
        // refused; the closed container is what must refuse it.
        assertFalse(state.handleAction(new NativeContainerAction(1, message.sequence(), 0, NativeContainerAction.Mode.ACTIVATE, -1)));
        assertFalse(state.blocksVanillaClicks());
    }

}
