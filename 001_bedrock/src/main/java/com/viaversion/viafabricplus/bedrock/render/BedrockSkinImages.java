/*
 * Builds a square head texture laid out like a Java skin from a Bedrock skin image and its
 * geometry. The two-argument javaHeadTexture picks the head and hat cubes from the geometry. When
 * the geometry is missing or unusual, or already matches the standard layout, it falls back to the
 * one-argument overload, which only pads a 2:1 image to a square. Otherwise copyFaces resamples
 * each face of those cubes into a fresh atlas, and target gives the standard 8x8x8 box layout at
 * horizontal origin 0 for the head and 32 for the hat.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

final class BedrockSkinImages {
    private BedrockSkinImages() {
    }

    static BufferedImage javaHeadTexture(final BufferedImage source, final BedrockGeometryModel model) {
        // Texture size later divides every UV to get source pixels, so a non-finite or
        // non-positive size would give unusable coordinates; such models take the padding path.
        if (model == null || !Float.isFinite(model.getTextureSize().getX()) || !Float.isFinite(model.getTextureSize().getY())
                || model.getTextureSize().getX() <= 0 || model.getTextureSize().getY() <= 0) {
            return javaHeadTexture(source);
        }

        final List<Cube> headCubes = cubes(model, "head");
        // The head is the first uninflated cube from the head bones. When no bone is named hat,
        // the first inflated head cube serves as the hat, and either one may end up null.
        final Cube head = headCubes.stream().filter(cube -> cube.getInflate() <= 0).findFirst().orElse(null);
        final Cube hat = cubes(model, "hat").stream().findFirst()
                .orElseGet(() -> headCubes.stream().filter(cube -> cube.getInflate() > 0).findFirst().orElse(null));

        // A missing head falls back, while a missing hat is allowed and leaves the hat region of
        // the atlas transparent.
        if (!ordinaryHead(head) || (hat != null && !ordinaryHead(hat))) {
            return javaHeadTexture(source);
        }

        // The atlas is at least 64 pixels square and grows with wider sources, so a 128-wide skin
        // gives a 128x128 atlas and a scale of 2 in copyFaces.
        final int image = Math.max(64, source.getWidth());
        // The source is reused as is only when both head and hat already sit at the standard pixel
        // positions; a model without a hat is always redrawn.
        if (sameCoordinates(source, model, head, 0, image) && hat != null && sameCoordinates(source, model, hat, 32, image)) {
            return javaHeadTexture(source);
        }

        final BufferedImage atlas = new BufferedImage(image, image, BufferedImage.TYPE_INT_ARGB);
        copyFaces(source, atlas, model, head, 0);
        if (hat != null) {
            copyFaces(source, atlas, model, hat, 32);
        }
        return atlas;
    }

    /**
     * Collects cubes from every bone with the given name, ignoring case, in ascending key order
     * within each bone, so the first-match choices above are repeatable.
     */
    private static List<Cube> cubes(final BedrockGeometryModel model, final String boneName) {
        return model.getParents().stream()
                .filter(parent -> parent.getName().equalsIgnoreCase(boneName))
                .flatMap(parent -> parent.getCubes().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .map(Map.Entry::getValue))
                .toList();
    }

    /**
     * Accepts only an unrotated 8x8x8 cube whose face UV rotations are all whole quarter turns,
     * since copyFaces can only turn samples by multiples of 90 degrees.
     */
    private static boolean ordinaryHead(final Cube cube) {
        return cube != null
                && cube.getSize().getX() == 8 && cube.getSize().getY() == 8 && cube.getSize().getZ() == 8
                && cube.getRotation().getX() == 0 && cube.getRotation().getY() == 0 && cube.getRotation().getZ() == 0
                && cube.getUvMap().getUvRotation().values().stream()
                .allMatch(rotation -> rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270);
    }

    private static UVMap target(final int origin) {
        return UVMap.fromBoxUV(new Position3V(8, 8, 8), new Float[]{(float) origin, 0f}, false);
    }

    private static boolean sameCoordinates(final BufferedImage source, final BedrockGeometryModel model,
                                           final Cube cube, final int origin, final int image) {
        // Compares in pixels: each source UV value is scaled by image size over texture size on
        // its axis, and each target value by atlas size over 64. Any exact float mismatch, missing
        // face, non-box UV or rotated face counts as different.
        if (cube.getUvMap().getUvType() != UVMap.UVType.BOX) {
            return false;
        }
        if (cube.getUvMap().getUvRotation().values().stream().anyMatch(rotation -> rotation != 0)) {
            return false;
        }
        for (Map.Entry<Direction, Float[]> face : target(origin).getUvMap().entrySet()) {
            final Float[] source64 = cube.getUvMap().getUvMap().get(face.getKey());
            if (source64 == null) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                final float scale = i % 2 == 0 ? (float) source.getWidth() / model.getTextureSize().getX() : (float) source.getHeight() / model.getTextureSize().getY();
                final float start = source64[i] * scale;
                final float end = face.getValue()[i] * image / 64.0F;
                if (start != end) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void copyFaces(final BufferedImage source, final BufferedImage atlas, final BedrockGeometryModel model,
                                  final Cube cube, final int origin) {
        // Gives atlas pixels per unit of the 64-unit target layout.
        final float scale = atlas.getWidth() / 64.0F;
        for (Map.Entry<Direction, Float[]> face : target(origin).getUvMap().entrySet()) {
            final Float[] uv = cube.getUvMap().getUvMap().get(face.getKey());
            // Faces with missing or non-finite UVs are left empty in the atlas.
            if (uv == null || Arrays.stream(uv).anyMatch(value -> value == null || !Float.isFinite(value))) {
                continue;
            }
            final Float[] uv64 = face.getValue();
            final int left = Math.round(Math.min(uv64[0], uv64[2]) * scale);
            final int top = Math.round(Math.min(uv64[1], uv64[3]) * scale);
            final int right = Math.round(Math.max(uv64[0], uv64[2]) * scale);
            final int bottom = Math.round(Math.max(uv64[1], uv64[3]) * scale);
            // Non-box UVs on the top and bottom faces are flipped on both axes before rotation.
            final boolean reversed = cube.getUvMap().getUvType() != UVMap.UVType.BOX && (face.getKey() == Direction.UP || face.getKey() == Direction.DOWN);
            final int quarterTurns = (int) (cube.getUvMap().getUvRotation().getOrDefault(face.getKey(), 0F) / 90F);
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    // u and v are the pixel centre's fraction across the target face; for a face
                    // spanning 8 to 16 at scale 1, pixel 8 gives u = (8.5 - 8) / 8 = 0.0625.
                    float u = ((x + 0.5F) / scale - uv64[0]) / (uv64[2] - uv64[0]);
                    float v = ((y + 0.5F) / scale - uv64[1]) / (uv64[3] - uv64[1]);
                    if (reversed) {
                        u = 1 - u;
                        v = 1 - v;
                    }
                    // Rotate the sample position by one quarter turn per 90 degrees of face rotation
                    for (int turn = 0; turn < quarterTurns; turn++) {
                        // Each turn maps (u, v) to (v, 1 - u), so the corner (0, 0) moves to (0,
                        // 1).
                        final float nextU = v;
                        v = 1 - u;
                        u = nextU;
                    }
                    // The fraction is placed within the source face's UV rectangle in model
                    // texture units and then scaled to source pixels; samples that fall outside
                    // the source leave the atlas pixel transparent.
                    final int sourceX = (int) Math.floor((uv[0] + u * (uv[2] - uv[0])) * source.getWidth() / model.getTextureSize().getX());
                    final int sourceY = (int) Math.floor((uv[1] + v * (uv[3] - uv[1])) * source.getHeight() / model.getTextureSize().getY());
                    if (sourceX >= 0 && sourceY >= 0 && sourceX < source.getWidth() && sourceY < source.getHeight()) {
                        atlas.setRGB(x, y, source.getRGB(sourceX, sourceY));
                    }
                }
            }
        }
    }

    // Pads a texture twice as wide as high into a square one
    static BufferedImage javaHeadTexture(final BufferedImage texture) {
        final int width = texture.getWidth();
        final int height = texture.getHeight();
        // Any other shape, including an image that is already square, is returned unchanged as the
        // same instance.
        if (width != height * 2) {
            return texture;
        }

        final BufferedImage squareTexture = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        // The original rows fill the top half; for a 64x32 input the bottom 32 rows of the 64x64
        // result stay transparent.
        squareTexture.setRGB(0, 0, width, height, texture.getRGB(0, 0, width, height, null, 0, width), 0, width);
        return squareTexture;
    }
}
