/*
 * Checks that starting the add-on wires it into the client in three ways: every payload channel it
 * declares is registered, its settings group goes through the ViaFabricPlus save and load path,
 * and its own providers are in place for the translator's services. The channel list comes from
 * walking the compiled classes beside ViaFabricPlusBedrock and reading each static
 * CustomPacketPayload.Type field. Those channels are compared against the registries only between
 * connect/join and disconnect, because receivers are checked on an open connection.
 */
package com.viaversion.viafabricplus.bedrock;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.platform.providers.Provider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.provider.BuiltinResourcePackProvider;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ViaFabricPlusBedrockTest {

    /**
     * Payload classes that nothing in the client sends or receives (and nothing in the translator
     * writes).
     */
    private static final Set<String> UNUSED = Set.of("ItemUseStopPayload", "NativeCustomEntitySamplerPayload");

    @Test
    void startJoinsPayloadsSettingsAndProviders() throws Exception {
        final ViaFabricPlusBedrock client = ClientStart.client();
        assertNotNull(ViaBedrock.getConfig());

        final Minecraft minecraft = Minecraft.getInstance();
        ClientNetworking.connect(new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player")), minecraft);
        ClientNetworking.join();
        // Missing channels are collected rather than asserted one by one, so a failure lists every
        // unregistered channel at once; an empty list means all passed.
        final List<Identifier> missing = new ArrayList<>();
        for (final Identifier channel : payloadChannels()) {
            // A channel counts as clientbound when the clientbound play registry knows it;
            // otherwise it must appear in the serverbound play registry or it is reported missing.
            final boolean clientbound = PayloadTypeRegistry.clientboundPlay().get(channel) != null;
            // A clientbound channel also needs its receiver once a connection is open.
            if (clientbound ? !ClientPlayNetworking.getReceived().contains(channel) : PayloadTypeRegistry.serverboundPlay().get(channel) == null) {
                missing.add(channel);
            }
        }
        // Disconnecting before the assertion means the connection is not left open when the
        // assertion fails.
        ClientNetworking.disconnect();
        assertEquals(List.of(), missing);

        assertTrue(ViaFabricPlus.api().settingGroups().contains(client.settings().group()));
        final JsonObject stored = ViaFabricPlus.api().saveSettings();
        // Storing the opposite of the current captions value makes the check meaningful: e.g. if
        // captions is off, true is stored and must read back true after loadSettings, which only
        // happens if loading writes to the add-on's own setting.
        stored.addProperty("captions", !client.settings().captions().isActive());
        ViaFabricPlus.api().loadSettings(stored);
        assertEquals(stored.get("captions").getAsBoolean(), client.settings().captions().isActive());

        // The translator only fills in its defaults where nothing is installed yet.
        new BedrockProtocol();
        // Each service must resolve to a class from the add-on's own package, so the add-on's
        // providers survived the translator's start-up; the service name is the failure message.
        for (final Class<? extends Provider> service : List.of(SkinProvider.class, BuiltinResourcePackProvider.class, EmoteProvider.class)) {
            assertTrue(Via.getManager().getProviders().get(service).getClass().getName().startsWith("com.viaversion.viafabricplus.bedrock."), service.getName());
        }
    }

    /**
     * The channel of every type a payload class of the client declares.
     */
    private static List<Identifier> payloadChannels() throws Exception {
        // The code source location of the add-on's classes, which is then walked as a directory
        // tree of .class files.
        final Path root = Path.of(ViaFabricPlusBedrock.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final List<Identifier> channels = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/viaversion/viafabricplus/bedrock"))) {
            for (final Path file : files.filter(path -> path.getFileName().toString().endsWith("Payload.class")).toList()) {
                // Turns a relative path into a class name, e.g.
                // com/viaversion/viafabricplus/bedrock/x/FooPayload.class becomes
                // com.viaversion.viafabricplus.bedrock.x.FooPayload; the replace relies on '/' as
                // the path separator.
                final String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                final Class<?> type = Class.forName(name);
                // Classes whose file name ends in Payload but that do not implement
                // CustomPacketPayload are skipped, as are the UNUSED ones by simple name.
                if (!CustomPacketPayload.class.isAssignableFrom(type) || UNUSED.contains(type.getSimpleName())) continue;
                for (final Field field : type.getFields()) {
                    // getFields returns only public fields, inherited ones included, and only
                    // static fields of exactly CustomPacketPayload.Type count, so a class may add
                    // several channels or none; get(null) is valid because the field is static.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == CustomPacketPayload.Type.class) {
                        channels.add(((CustomPacketPayload.Type<?>) field.get(null)).id());
                    }
                }
            }
        }
        return channels;
    }

}
