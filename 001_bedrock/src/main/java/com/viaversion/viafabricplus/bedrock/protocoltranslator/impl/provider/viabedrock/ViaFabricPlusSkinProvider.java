/*
 * Builds the claim map sent with a Bedrock login. It starts from the default provider's claims,
 * adds party login claims, and then overwrites the skin, geometry, persona and cape claims with
 * the appearance stored for the current account. If loading that appearance throws an
 * `IOException`, only the appearance claims are skipped; the default claims and the nonce step
 * still run. The nonce is taken from the LAN session attached to the connection, or from the
 * friends service when there is no LAN session.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.impl.provider.viabedrock;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPersonaAnimations;
import com.viaversion.viafabricplus.bedrock.features.friends.BedrockFriendsService;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanSession;
import com.viaversion.viafabricplus.bedrock.party.BedrockPartyService;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.provider.SkinProvider;
import net.draberia.viabedrock.protocol.types.primitive.ImageType;

public final class ViaFabricPlusSkinProvider extends SkinProvider {
    /**
     * Mutates and returns the map produced by the superclass, so any keys that are not overwritten
     * below keep their default values.
     */
    @Override
    public Map<String, Object> getClientPlayerSkin(final UserConnection user) {
        final Map<String, Object> skinData = super.getClientPlayerSkin(user);
        BedrockPartyService.appendLoginClaims(user, skinData);
        try {
            final ViaFabricPlusBedrock addon = ViaFabricPlusBedrock.impl();
            final String accountId = BedrockAppearanceStore.accountId(addon.account().get());
            final BedrockAppearanceStore.Appearance appearance = addon.appearances().load(accountId);
            final BufferedImage skin = appearance.skin();
            skinData.put("SkinId", appearance.skinId());
            // The skin pixels are converted to raw bytes by `ImageType`, then Base64-encoded; the
            // width and height sent next describe that same image.
            skinData.put("SkinData", Base64.getEncoder().encodeToString(ImageType.getImageData(skin)));
            skinData.put("SkinImageWidth", skin.getWidth());
            skinData.put("SkinImageHeight", skin.getHeight());
            // The selected `SkinData` supplies the resource patch, arm size and geometry strings
            // used below. Each of these is sent as UTF-8 bytes in Base64.
            final SkinData selected = appearance.skinData("");
            skinData.put("SkinResourcePatch", Base64.getEncoder().encodeToString(selected.skinResourcePatch().getBytes(StandardCharsets.UTF_8)));
            skinData.put("ArmSize", selected.armSize());
            // Geometry claims are replaced only for a classic model or a persona. Otherwise,
            // whatever geometry the default map holds stays in place.
            if (appearance.classicModel() != null || appearance.persona() != null) {
                skinData.put("SkinGeometryData", Base64.getEncoder().encodeToString(selected.geometryData().getBytes(StandardCharsets.UTF_8)));
                skinData.put(
                    "SkinGeometryDataEngineVersion",
                    Base64.getEncoder().encodeToString(selected.geometryDataEngineVersion().getBytes(StandardCharsets.UTF_8))
                );
            }
            // Persona claims (animations, profile hash, skin color, pieces and tint colors) are
            // added only when the appearance has a persona.
            if (appearance.persona() != null) {
                final BedrockAppearanceStore.Persona persona = appearance.persona();
                skinData.put("PersonaSkin", true);
                skinData.put("AnimatedImageData", BedrockPersonaAnimations.claims(persona.animations()));
                skinData.put("ProfileHash", persona.profileHash());
                skinData.put("SkinColor", persona.skinColor());
                skinData.put("PersonaPieces", persona.profile().pieceClaims());
                skinData.put("PieceTintColors", persona.profile().tintClaims());
            }
            if (appearance.cape() != null) {
                skinData.put("CapeId", appearance.capeId());
                skinData.put("CapeData", Base64.getEncoder().encodeToString(ImageType.getImageData(appearance.cape())));
                skinData.put("CapeImageWidth", appearance.cape().getWidth());
                skinData.put("CapeImageHeight", appearance.cape().getHeight());
                // True only when there is no persona, so a cape worn with a persona skin is not
                // marked as being on a classic skin.
                skinData.put("CapeOnClassicSkin", appearance.persona() == null);
            }
        } catch (final IOException e) {
            // The claims from the default provider stay in place, so the
            // server still receives the Steve skin.
            ViaFabricPlusBedrock.impl().logger().warn("Could not load the selected Bedrock appearance; using Steve", e);
        }
        // The nonce comes from the LAN session if there is one, otherwise from
        // the friends service for the remote address.
        final BedrockLanSession lan = user.get(BedrockLanSession.class);
        final String nonce = lan == null ? BedrockFriendsService.nonceFor(user.getChannel().remoteAddress()) : lan.nonce();
        // With no LAN session and no nonce from the friends service, the `Nonce` key is left out
        // entirely.
        if (nonce != null) {
            skinData.put("Nonce", nonce);
        }
        return skinData;
    }
}
