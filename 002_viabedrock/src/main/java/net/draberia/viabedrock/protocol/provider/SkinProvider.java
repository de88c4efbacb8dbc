/*
 * Supplies the skin claims a Bedrock login carries for a connection: a wide-armed humanoid skin, a
 * blank 64x64 image and no cape, persona pieces or animations. Each call builds a new map with a
 * fresh random skin id, so nothing is shared between connections or calls.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.platform.providers.Provider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The skin claims sent with the login: a default wide-armed humanoid with a blank 64x64 image.
 * The map is mutable so subclasses can lay their own claims over it.
 */
public class SkinProvider implements Provider {

    /**
     * Builds a new HashMap on every call, so a caller may add or replace entries without touching
     * other connections' claims.
     */
    public Map<String, Object> getClientPlayerSkin(final UserConnection user) {
        final Base64.Encoder base64 = Base64.getEncoder();
        final Map<String, Object> claims = new HashMap<>();
        // A random UUID plus ".Custom" gives every call a different skin id.
        claims.put("SkinId", UUID.randomUUID() + ".Custom");
        claims.put("PlayFabId", "");
        // Four bytes per pixel over 64 by 64 pixels gives 16384 zero bytes, matching the declared
        // width and height below.
        claims.put("SkinData", base64.encodeToString(new byte[64 * 64 * 4]));
        claims.put("SkinImageWidth", 64);
        claims.put("SkinImageHeight", 64);
        // The resource patch is JSON pointing the default geometry at the custom humanoid
        // geometry, sent Base64-encoded like the image data.
        claims.put("SkinResourcePatch", base64.encodeToString("{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}".getBytes(StandardCharsets.UTF_8)));
        claims.put("SkinGeometryData", base64.encodeToString(new byte[0]));
        claims.put("SkinGeometryDataEngineVersion", base64.encodeToString(new byte[0]));
        claims.put("SkinAnimationData", "");
        claims.put("AnimatedImageData", List.of());
        claims.put("ArmSize", "wide");
        claims.put("SkinColor", "#0");
        claims.put("PremiumSkin", false);
        claims.put("PersonaSkin", false);
        claims.put("PersonaPieces", List.of());
        claims.put("PieceTintColors", List.of());
        claims.put("CapeId", "");
        claims.put("CapeData", "");
        claims.put("CapeImageWidth", 0);
        claims.put("CapeImageHeight", 0);
        claims.put("CapeOnClassicSkin", false);
        claims.put("OverrideSkin", false);
        return claims;
    }

}
