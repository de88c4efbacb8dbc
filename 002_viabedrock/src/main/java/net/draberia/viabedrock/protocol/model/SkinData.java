/*
 * An immutable holder for a player skin. It keeps images for skin and cape, geometry and animation
 * text, appearance flags, and persona pieces with their tint colors. It has no behavior.
 */
package net.draberia.viabedrock.protocol.model;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * A player skin in the order of the skin wire format. playFabId is the string between
 * overridingPlayerAppearance and profileHash.
 */
public record SkinData(String skinId, String skinResourcePatch, BufferedImage skinData, List<AnimationData> animations,
                       BufferedImage capeData, String geometryData, String geometryDataEngineVersion, String animationData,
                       boolean premium, boolean persona, boolean capeOnClassic, boolean primaryUser, String capeId,
                       String fullSkinId, String armSize, String skinColor, List<PersonaPiece> personaPieces,
                       List<PieceTintColor> tintColors, boolean overridingPlayerAppearance, String playFabId, String profileHash) {

    /**
     * An animated skin layer; type 1 is the face, 2 a 32x32 and 3 a 128x128 layer.
     */
    public record AnimationData(BufferedImage image, int type, float frames, int expression) {
    }

    /**
     * One persona piece of the skin, with its pack and product ids and whether it is a default
     * piece.
     */
    public record PersonaPiece(String pieceId, String pieceType, String packId, boolean defaultPiece, String productId) {
    }

    /**
     * The colors for one piece type, kept as strings.
     */
    public record PieceTintColor(String pieceType, List<String> colors) {
    }

}
