/*
 * Checks that ViaFabricPlusSkinProvider turns a stored appearance into login skin claims. The test
 * writes three files into the offline appearance folder under the config directory: a 64x64 PNG, a
 * geometry JSON and an appearance.json that names both along with a skin id and an arm size. It
 * then asks for the client player's skin. Each claim is compared with what was written, and the
 * files are deleted afterwards.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.provider.viabedrock;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viaversion.api.connection.UserConnection;

import io.netty.channel.embedded.EmbeddedChannel;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import net.draberia.viabedrock.protocol.types.primitive.ImageType;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ViaFabricPlusSkinProviderTest {

    @Test
    void storedClassicAppearanceGoesWithTheLogin() throws Exception {
        new ViaFabricPlusBedrock();
        // Without a signed-in account the "offline" appearance is used.
        final Path folder = FabricLoader.getInstance().getConfigDir().resolve("viafabricplus-bedrock/appearances/offline");
        Files.createDirectories(folder);
        try {
            final BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            // One coloured pixel gives the image content a known difference from a blank image, so
            // the SkinData comparison checks the pixels themselves.
            skin.setRGB(3, 5, 0xFF336699);
            ImageIO.write(skin, "png", folder.resolve("skin.png").toFile());
            final String model = "{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[]}";
            Files.writeString(folder.resolve("model.json"), model);
            // appearance.json names the image and geometry by file name within the same folder.
            Files.writeString(folder.resolve("appearance.json"), "{\"skin\":\"skin.png\",\"skinId\":\"classic\",\"armSize\":\"slim\",\"geometry\":\"model.json\"}");

            final Map<String, Object> claims = new ViaFabricPlusSkinProvider().getClientPlayerSkin(new UserConnection(new EmbeddedChannel()));

            assertEquals("classic", claims.get("SkinId"));
            // SkinData holds Base64 text of the bytes ImageType.getImageData makes from the image.
            assertArrayEquals(ImageType.getImageData(skin), Base64.getDecoder().decode((String) claims.get("SkinData")));
            assertEquals(64, claims.get("SkinImageWidth"));
            assertEquals(64, claims.get("SkinImageHeight"));
            assertEquals("slim", claims.get("ArmSize"));
            // The geometry file's text comes back unchanged, Base64-encoded and decoded here as
            // UTF-8.
            assertEquals(model, new String(Base64.getDecoder().decode((String) claims.get("SkinGeometryData")), StandardCharsets.UTF_8));
        } finally {
            // Only the three files are removed; the created folders stay.
            for (final String file : new String[]{"skin.png", "model.json", "appearance.json"}) Files.deleteIfExists(folder.resolve(file));
        }
    }
}
