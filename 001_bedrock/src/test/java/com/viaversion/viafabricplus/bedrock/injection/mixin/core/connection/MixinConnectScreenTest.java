/*
 * Calls the mixin's private static warnBeforeBlacklistedConnection by reflection with a hand-made
 * cancellable CallbackInfo, as ConnectScreen.startConnecting would. A host on the test list
 * cancels the start and opens a ConfirmScreen. Clicking that screen's confirm button starts a
 * ConnectScreen with the very same address object. A host off the list goes through uncancelled.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;

import java.lang.reflect.Method;
import java.net.SocketAddress;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MixinConnectScreenTest {

    @Test
    void blacklistedServerAsksBeforeConnectingOnce() throws ReflectiveOperationException {
        // The test list (src/test/resources) holds the hash of "*.blocked.test".
        final Minecraft minecraft = Minecraft.getInstance();
        // The blacklist check is made under the Bedrock target version.
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // The host play.blocked.test falls under the listed wildcard.
        final ServerAddress address = new TypedAddress("play.blocked.test");

        final CallbackInfo start = startConnecting(minecraft, address);
        assertTrue(start.isCancelled());
        assertInstanceOf(ConfirmScreen.class, minecraft.gui.screen());

        // "Join anyway" retries the one connection with the address confirmed.
        final int scale = minecraft.getWindow().getGuiScale();
        final Screen prompt = minecraft.gui.screen();
        // (width/2 - 80, height/6 + 106) in GUI units lands on the prompt's confirming button.
        minecraft.mouseHandler.onMove((prompt.width / 2 - 80) * scale, (prompt.height / 6 + 106) * scale);
        // A press followed by a release makes one full click.
        minecraft.mouseHandler.onButton(1, true, 0);
        minecraft.mouseHandler.onButton(1, false, 0);
        final ConnectScreen connecting = assertInstanceOf(ConnectScreen.class, minecraft.gui.screen());
        // assertSame proves the retry reuses the confirmed address instance rather than a new one.
        assertSame(address, connecting.address());

        // A host off the list connects without asking.
        assertFalse(startConnecting(minecraft, new TypedAddress("play.example.test")).isCancelled());
    }

    /**
     * Passes null for the parent screen, server data and transfer state, and false for the
     * boolean. It returns the callback so the caller can see whether the start was cancelled.
     */
    private static CallbackInfo startConnecting(final Minecraft minecraft, final ServerAddress address) throws ReflectiveOperationException {
        final Method warn = MixinConnectScreen.class.getDeclaredMethod("warnBeforeBlacklistedConnection", Screen.class, Minecraft.class,
            ServerAddress.class, ServerData.class, boolean.class, TransferState.class, CallbackInfo.class);
        warn.setAccessible(true);
        final CallbackInfo callback = new CallbackInfo("startConnecting", true);
        // The handler is static, so invoke gets a null receiver.
        warn.invoke(null, null, minecraft, address, null, false, null, callback);
        return callback;
    }

    /**
     * A typed address with the NetherNet transport the address mixin adds (none here).
     */
    private static final class TypedAddress extends ServerAddress implements IServerAddress {

        /**
         * Stays null in this test; the accessors only store and return it.
         */
        private SocketAddress transport;

        private TypedAddress(final String host) {
            // 19132 is the port given to every test address.
            super(host, 19132);
        }

        @Override
        public SocketAddress viaFabricPlusBedrock$getNetherNetAddress() {
            return this.transport;
        }

        @Override
        public void viaFabricPlusBedrock$setNetherNetAddress(final SocketAddress address) {
            this.transport = address;
        }
    }
}
