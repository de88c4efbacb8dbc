/*
 * Builds ModelPart trees from parsed geometry. A Bones helper indexes the bones, resolves their
 * parents and rejects cycles; its root and build methods then create one part per bone, with cube
 * and mesh children. animatedModel, actorModel and entityModel wrap that tree under the exact bone
 * names. playerModel builds the tree twice: once for the animated model, and once rearranged under
 * vanilla part names, with missing base and overlay parts filled in empty. partitionMaterials
 * groups drawable bones by material, so a caller can build one model per material through the
 * bones argument.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockBonePattern;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.cube.converter.model.element.Cube;
import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Direction;
import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

/**
 * Turns Bedrock geometry into model parts. Bedrock model space has Y up with the model's origin
 * on the ground; part space has Y down with the origin 24 pixels up, so a point (x, y, z) becomes
 * (x, 24 - y, z). Each bone is a part posed at its pivot relative to its parent's pivot, holding
 * its cubes as children cube_0, cube_1... and its poly mesh as child mesh. Rotations keep their
 * Bedrock values in radians, as animations add to them.
 */
public final class BedrockGeometry {
    /**
     * Keys are bone names lower-cased with underscores removed, so RightArm, right_arm and
     * rightArm all map to right_arm.
     */
    private static final Map<String, String> HUMANOID = Map.ofEntries(
        Map.entry("head", "head"), Map.entry("hat", "hat"), Map.entry("body", "body"), Map.entry("jacket", "jacket"),
        Map.entry("rightarm", "right_arm"), Map.entry("leftarm", "left_arm"), Map.entry("rightsleeve", "right_sleeve"),
        Map.entry("leftsleeve", "left_sleeve"), Map.entry("rightleg", "right_leg"), Map.entry("leftleg", "left_leg"),
        Map.entry("rightpants", "right_pants"), Map.entry("leftpants", "left_pants"));
    /** Each vanilla overlay part and the part it belongs to. */
    private static final Map<String, String> OVERLAYS = Map.of("hat", "head", "jacket", "body", "right_sleeve", "right_arm",
        "left_sleeve", "left_arm", "right_pants", "right_leg", "left_pants", "left_leg");
    /** Vanilla pivots of the player's base parts, used when the geometry lacks them. */
    private static final Map<String, PartPose> BASES = Map.of("head", PartPose.ZERO, "body", PartPose.ZERO,
        "right_arm", PartPose.offset(-5.0F, 2.0F, 0.0F), "left_arm", PartPose.offset(5.0F, 2.0F, 0.0F),
        "right_leg", PartPose.offset(-1.9F, 12.0F, 0.0F), "left_leg", PartPose.offset(1.9F, 12.0F, 0.0F));

    private BedrockGeometry() {
    }

    /// An animated player-space model of all bones, matched by humanoid names.
    public static BedrockAnimatedModel animatedModel(final BedrockGeometryModel geometry, final Map<String, JsonObject> meshes) {
        // A null bone set draws every bone.
        return animatedModel(geometry, meshes, null);
    }

    /// Like animatedModel, drawing only the cubes and meshes of the given bones.
    public static BedrockAnimatedModel animatedModel(final BedrockGeometryModel geometry, final Map<String, JsonObject> meshes, final Set<String> bones) {
        final Bones tree = new Bones(geometry, meshes, bones);
        final Map<String, ModelPart> parts = new HashMap<>();
        // The geometry's own hierarchy and an identity naming are used, so parts are both named
        // and recorded by bone name.
        return new BedrockAnimatedModel(tree.root(tree.parents, name -> name, parts), parts, geometry);
    }

    /// An actor's animated model with exact bone names, its root at model space.
    public static BedrockAnimatedModel actorModel(final BedrockGeometryModel geometry) {
        final Bones tree = new Bones(geometry, Map.of(), null);
        final Map<String, ModelPart> parts = new HashMap<>();
        // Unlike animatedModel, this passes no meshes, so poly meshes are never drawn, and it
        // gives false as the last constructor argument.
        return new BedrockAnimatedModel(tree.root(tree.parents, name -> name, parts), parts, geometry, false);
    }

    /// An entity model of the given bones, posed from a BedrockAnimatedEntityState. Its root turns
    /// model space upright, with the model's origin 1.5 blocks above the entity's feet.
    public static Model<EntityRenderState> entityModel(final BedrockGeometryModel geometry, final Set<String> bones) {
        final Bones tree = new Bones(geometry, Map.of(), bones);
        final Map<String, ModelPart> parts = new HashMap<>();
        final ModelPart model = tree.root(tree.parents, name -> name, parts);
        final BedrockAnimatedModel animated = new BedrockAnimatedModel(model, parts, geometry, false);
        // A single child named bedrock lets the root carry the upright turn without touching the
        // bone parts that the animated model poses.
        final ModelPart root = new ModelPart(List.of(), Map.of("bedrock", model));
        // A half turn about Z negates X and Y, undoing the Y-down part space; 24 pixels is the 1.5
        // blocks.
        root.setInitialPose(PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, (float) Math.PI));
        // resetPose applies the initial pose just set, so the root is posed before any animation
        // runs.
        root.resetPose();
        return new EntityModel(root, animated);
    }

    public static PlayerModel playerModel(final BedrockGeometryModel geometry, final boolean slim, final Map<String, JsonObject> meshes) {
        return playerModel(geometry, slim, meshes, null);
    }

    /**
     * A player model whose vanilla parts hold the geometry: the six base bones sit directly under
     * the root like the vanilla ones, each overlay bone under its base, and other bones under
     * their Bedrock parent. Parts the geometry lacks are left empty. The animated model of the
     * same geometry takes over when a Bedrock pose is applied.
     */
    public static PlayerModel playerModel(final BedrockGeometryModel geometry, final boolean slim, final Map<String, JsonObject> meshes, final Set<String> bones) {
        final Bones tree = new Bones(geometry, meshes, bones);
        final Map<String, ModelPart> animatedParts = new HashMap<>();
        // The animated model uses the geometry's own hierarchy and its own part map; the
        // vanilla-shaped tree below is a separate build, so the two never share parts.
        final BedrockAnimatedModel animated = new BedrockAnimatedModel(tree.root(tree.parents, name -> name, animatedParts), animatedParts, geometry);
        final Map<String, String> vanillaParents = new HashMap<>();
        final Map<String, String> vanillaNames = new HashMap<>();
        for (final String name : tree.bones.keySet()) {
            final String vanilla = HUMANOID.get(name.toLowerCase(Locale.ROOT).replace("_", ""));
            // Bones are visited in geometry order, so when two names normalise alike, such as Head
            // and head, the first takes the vanilla name and the other keeps its own.
            if (vanilla != null && !vanillaNames.containsValue(vanilla)) vanillaNames.put(name, vanilla);
        }
        for (final String name : tree.bones.keySet()) {
            final String vanilla = vanillaNames.get(name);
            // Base bones get no entry, so vanillaParents returns null for them and build places
            // them directly under the root.
            if (vanilla != null && BASES.containsKey(vanilla)) continue;
            final String base = vanilla == null ? null : OVERLAYS.get(vanilla);
            // An overlay bone goes under whichever bone became its base; for example, a hat bone
            // goes under the bone renamed head. Without such a base it keeps its Bedrock parent.
            final String baseBone = base == null ? null : key(vanillaNames, base);
            vanillaParents.put(name, baseBone != null ? baseBone : tree.parents.get(name));
        }
        // The naming function renames matched bones to vanilla part names within their parent; the
        // parts map is discarded because only the tree is needed.
        final ModelPart built = tree.root(vanillaParents, name -> vanillaNames.getOrDefault(name, name), new HashMap<>());
        // Copied into a fresh map that becomes the children of the returned root; missing bases
        // are added to this copy.
        final Map<String, ModelPart> children = new HashMap<>(tree.children(built));
        // A missing base gets its vanilla pivot; for example, right_arm is placed at (-5, 2, 0).
        BASES.forEach((name, pose) -> children.computeIfAbsent(name, ignored -> tree.empty(pose)));
        // tree.children works on every base here because each was made by part or empty; overlays
        // that already exist are kept.
        OVERLAYS.forEach((overlay, base) -> tree.children(children.get(base)).putIfAbsent(overlay, tree.empty(PartPose.ZERO)));
        return new BedrockPlayerModel(new ModelPart(List.of(), children), slim, children, animated);
    }

    /// The bones that draw something, grouped by the material of the last pattern naming them;
    /// bones no pattern names are left out.
    public static Map<String, Set<String>> partitionMaterials(final BedrockGeometryModel geometry, final Map<String, JsonObject> meshes, final Map<String, String> materials) {
        final List<Map.Entry<BedrockBonePattern, String>> patterns = new ArrayList<>();
        // Patterns keep the map's iteration order, and that order decides which match comes last.
        materials.forEach((pattern, material) -> patterns.add(Map.entry(BedrockBonePattern.wildcard(pattern), material)));
        final Map<String, Set<String>> groups = new LinkedHashMap<>();
        for (final Parent bone : geometry.getParents()) {
            // Bones with no cubes and no mesh draw nothing and are skipped, even when a pattern
            // names them.
            if (bone.getCubes().isEmpty() && !meshes.containsKey(bone.getName())) continue;
            String material = null;
            for (final Map.Entry<BedrockBonePattern, String> pattern : patterns) {
                if (pattern.getKey().matches(bone.getName(), false)) material = pattern.getValue();
            }
            if (material != null) groups.computeIfAbsent(material, ignored -> new LinkedHashSet<>()).add(bone.getName());
        }
        final Map<String, Set<String>> result = new LinkedHashMap<>();
        // Each set becomes an unmodifiable copy, which loses bone order; the groups themselves
        // stay in the order each material first matched.
        groups.forEach((material, names) -> result.put(material, Set.copyOf(names)));
        return result;
    }

    /**
     * Linear reverse lookup; since vanillaNames never holds a value twice, at most one key can
     * match. Returns null when none does.
     */
    private static String key(final Map<String, String> map, final String value) {
        for (final Map.Entry<String, String> entry : map.entrySet()) if (entry.getValue().equals(value)) return entry.getKey();
        return null;
    }

    /** The bones of a geometry with their parents, checked for cycles. */
    private static final class Bones {
        private final BedrockGeometryModel geometry;
        private final Map<String, JsonObject> meshes;
        private final Set<String> drawn;
        /**
         * Bones by name in geometry order; a duplicated name keeps the later bone at the earlier
         * position.
         */
        private final Map<String, Parent> bones = new LinkedHashMap<>();
        /**
         * The resolved parent name of each bone, null for a root.
         */
        private final Map<String, String> parents = new HashMap<>();

        /**
         * The children map of each part made by part, keyed by identity so distinct parts never
         * collide.
         */
        private final Map<ModelPart, Map<String, ModelPart>> children = new IdentityHashMap<>();

        private Bones(final BedrockGeometryModel geometry, final Map<String, JsonObject> meshes, final Set<String> drawn) {
            this.geometry = geometry;
            this.meshes = meshes;
            this.drawn = drawn;
            for (final Parent bone : geometry.getParents()) this.bones.put(bone.getName(), bone);
            for (final Parent bone : this.bones.values()) {
                // An unknown parent makes the bone a root.
                final String parent = bone.getParent() != null && this.bones.containsKey(bone.getParent()) ? bone.getParent() : null;
                this.parents.put(bone.getName(), parent);
            }
            // Walks each bone up to its root; meeting a name twice means a loop, for example a ->
            // b -> a.
            for (final String name : this.bones.keySet()) {
                final Set<String> seen = new HashSet<>();
                for (String current = name; current != null; current = this.parents.get(current)) {
                    if (!seen.add(current)) throw new IllegalArgumentException("Cyclic bone hierarchy in " + geometry.getIdentifier());
                }
            }
        }

        /// A root part (at model space) holding the bones whose given parent is null, each bone
        /// under its given parent; every bone part is recorded by bone name.
        private ModelPart root(final Map<String, String> parents, final Function<String, String> names, final Map<String, ModelPart> parts) {
            final ModelPart root = this.empty(PartPose.ZERO);
            final Map<String, ModelPart> built = new HashMap<>();
            // Building every bone in geometry order, with built as a memo, creates each part once
            // even when a child is listed before its parent.
            for (final String name : this.bones.keySet()) this.build(name, parents, names, parts, built, root);
            return root;
        }

        private ModelPart build(final String name, final Map<String, String> parents, final Function<String, String> names,
                                final Map<String, ModelPart> parts, final Map<String, ModelPart> built, final ModelPart root) {
            final ModelPart existing = built.get(name);
            // Already built through a child's recursive call.
            if (existing != null) return existing;
            final Parent bone = this.bones.get(name);
            final String parentName = parents.get(name);
            // The parent is built first so the child can be attached to it; the constructor ruled
            // out cycles, so this recursion ends.
            final ModelPart parent = parentName == null ? root : this.build(parentName, parents, names, parts, built, root);
            // A root bone is posed against (0, 24, 0), the part origin expressed in Bedrock
            // coordinates, so a pivot at (0, 24, 0) lands exactly on the part origin.
            final Position3V origin = parentName == null ? new Position3V(0.0F, 24.0F, 0.0F) : this.bones.get(parentName).getPivot();
            final Position3V pivot = bone.getPivot();
            final Position3V rotation = bone.getRotation();
            final ModelPart part = this.empty(pose(pivot, origin, rotation));
            final Map<String, ModelPart> children = this.children(part);
            // Undrawn bones still get a part, so their children and animations keep their place in
            // the tree.
            if (this.drawn == null || this.drawn.contains(name)) {
                int index = 0;
                // Cubes and meshes are positioned relative to this bone's pivot, which matches the
                // part's own offset.
                for (final Cube cube : bone.getCubes().values()) children.put("cube_" + index++, this.cube(cube, pivot));
                // Meshes are looked up by bone name, so a mesh keyed by a name that is not a bone
                // is never used.
                final JsonObject mesh = this.meshes.get(name);
                if (mesh != null) children.put("mesh", this.part(List.of(), this.mesh(mesh, pivot), PartPose.ZERO));
            }
            // Attached to the parent under the name the naming function gives, but recorded in
            // parts under the bone name.
            this.children(parent).put(names.apply(name), part);
            built.put(name, part);
            parts.put(name, part);
            return part;
        }

        /// The children map of a part built here; parts keep the map they were given.
        private Map<String, ModelPart> children(final ModelPart part) {
            return this.children.get(part);
        }

        /**
         * Every part in the tree comes from here, so its children map is recorded for later edits
         * and its current pose starts equal to its initial pose.
         */
        private ModelPart part(final List<ModelPart.Cube> cubes, final List<ModelPart.Polygon> polygons, final PartPose pose) {
            final Map<String, ModelPart> children = new LinkedHashMap<>();
            final ModelPart part = new ModelPart(cubes, polygons, children);
            this.children.put(part, children);
            part.setInitialPose(pose);
            part.resetPose();
            return part;
        }

        private ModelPart empty(final PartPose pose) {
            return this.part(List.of(), List.of(), pose);
        }

        private static PartPose pose(final Position3V pivot, final Position3V origin, final Position3V rotation) {
            // Y is subtracted the other way round because part space has Y down; for example, a
            // pivot at y 28 under a parent at y 24 gets offset -4. Angles are converted from
            // degrees to radians.
            return PartPose.offsetAndRotation(pivot.getX() - origin.getX(), origin.getY() - pivot.getY(), pivot.getZ() - origin.getZ(),
                (float) Math.toRadians(rotation.getX()), (float) Math.toRadians(rotation.getY()), (float) Math.toRadians(rotation.getZ()));
        }

        /// A cube part: unrotated cubes sit at the bone pivot, rotated ones at their own pivot. A
        /// plain box layout becomes a box; other layouts become six textured faces.
        private ModelPart cube(final Cube cube, final Position3V bonePivot) {
            final Position3V rotation = cube.getRotation();
            // An exact zero test; any rotation at all moves the cube into its own posed part at
            // the cube's pivot.
            final boolean rotated = rotation.getX() != 0.0F || rotation.getY() != 0.0F || rotation.getZ() != 0.0F;
            final Position3V pivot = rotated ? cube.getPivot() : bonePivot;
            final float inflate = cube.getInflate();
            final Position3V origin = cube.getOrigin();
            final Position3V size = cube.getSize();
            // Inflate grows the box by the same amount on every side; for example, origin 0, size
            // 4 and inflate 0.5 span -0.5 to 4.5.
            final float x0 = origin.getX() - inflate, y0 = origin.getY() - inflate, z0 = origin.getZ() - inflate;
            final float x1 = origin.getX() + size.getX() + inflate, y1 = origin.getY() + size.getY() + inflate, z1 = origin.getZ() + size.getZ() + inflate;
            // A rotated cube is posed at its pivot relative to the bone pivot, with the same Y
            // flip as bones.
            final PartPose pose = rotated ? pose(pivot, bonePivot, rotation) : PartPose.ZERO;
            final UVMap uv = cube.getUvMap();
            // Only an unmirrored box UV uses ModelPart.Cube's own unwrapping; every other case,
            // mirrored boxes included, is built face by face from the rectangles in the UV map.
            if (uv.getUvType() == UVMap.UVType.BOX && !cube.isMirror()) {
                final Float[] north = uv.getUvMap().get(Direction.NORTH);
                // The Y bounds swap because of the flip: y1, the top in Bedrock space, becomes the
                // smaller part-space Y. The north face's UV minus the depth recovers the texture
                // origin; for example, north at (10, 6) with depth 4 gives (6, 2).
                return this.part(List.of(new ModelPart.Cube(x0 - pivot.getX(), pivot.getY() - y1, z0 - pivot.getZ(),
                    x1 - pivot.getX(), pivot.getY() - y0, z1 - pivot.getZ(), north[0] - size.getZ(), north[1] - size.getZ())), List.of(), pose);
            }
            final List<ModelPart.Polygon> faces = new ArrayList<>();
            uv.getUvMap().forEach((direction, rect) -> {
                // Corners as seen from outside: top left, top right, bottom right, bottom left.
                final float[][] corners = switch (direction) {
                    // The east face lies on the -X side here, which matches its normal below.
                    case NORTH -> new float[][]{{x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}};
                    case EAST -> new float[][]{{x0, y1, z1}, {x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}};
                    case SOUTH -> new float[][]{{x1, y1, z1}, {x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}};
                    case WEST -> new float[][]{{x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}};
                    case UP -> new float[][]{{x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}};
                    case DOWN -> new float[][]{{x1, y0, z0}, {x0, y0, z0}, {x0, y0, z1}, {x1, y0, z1}};
                };
                final float[] normal = switch (direction) {
                    case NORTH -> new float[]{0, 0, -1};
                    case SOUTH -> new float[]{0, 0, 1};
                    case EAST -> new float[]{-1, 0, 0};
                    case WEST -> new float[]{1, 0, 0};
                    // Normals are in part space, so UP points along -Y.
                    case UP -> new float[]{0, -1, 0};
                    case DOWN -> new float[]{0, 1, 0};
                };
                final float width = this.geometry.getTextureSize().getX(), height = this.geometry.getTextureSize().getY();
                // Pixel rectangles are divided by the texture size to give 0..1 coordinates,
                // listed in the same corner order as the positions.
                final float[][] uvs = {{rect[0] / width, rect[1] / height}, {rect[2] / width, rect[1] / height},
                    {rect[2] / width, rect[3] / height}, {rect[0] / width, rect[3] / height}};
                // A uv_rotation in quarter turns moves each corner's texture coordinate along.
                final int turns = Math.floorMod(Math.round(uv.getUvRotation().getOrDefault(direction, 0.0F) / 90.0F), 4);
                final List<ModelPart.Vertex> vertices = new ArrayList<>(4);
                // Visiting corners 1, 0, 3, 2 reverses their winding, which counters the mirroring
                // that the Y flip applies to each position.
                for (final int corner : new int[]{1, 0, 3, 2}) {
                    final float[] position = corners[corner];
                    // Example: with one turn, corner 1 takes uvs[0] and corner 0 takes uvs[3].
                    final float[] texture = uvs[(corner + 4 - turns) % 4];
                    vertices.add(new ModelPart.Vertex(position[0] - pivot.getX(), pivot.getY() - position[1], position[2] - pivot.getZ(), texture[0], texture[1]));
                }
                faces.add(new ModelPart.Polygon(List.copyOf(vertices), normal[0], normal[1], normal[2]));
            });
            return this.part(List.of(), faces, pose);
        }

        /// A poly mesh: "polys" lists faces of [position, normal, uv] indices, or is "tri_list" /
        /// "quad_list" for positions taken in order. Normalised UVs count v from the bottom.
        private List<ModelPart.Polygon> mesh(final JsonObject mesh, final Position3V pivot) {
            final JsonArray positions = mesh.getAsJsonArray("positions");
            // Missing normals or uvs act as empty arrays, so every index falls back to the
            // defaults below.
            final JsonArray normals = mesh.has("normals") ? mesh.getAsJsonArray("normals") : new JsonArray();
            final JsonArray uvs = mesh.has("uvs") ? mesh.getAsJsonArray("uvs") : new JsonArray();
            final boolean normalized = mesh.has("normalized_uvs") && mesh.get("normalized_uvs").getAsBoolean();
            final List<int[][]> polys = new ArrayList<>();
            final JsonElement listed = mesh.get("polys");
            // A string selects an implicit layout in which each corner uses one index for its
            // position, normal and uv.
            if (listed.isJsonPrimitive()) {
                final int corners = switch (listed.getAsString()) {
                    case "tri_list" -> 3;
                    case "quad_list" -> 4;
                    default -> throw new IllegalArgumentException("Unknown poly mesh layout " + listed.getAsString());
                };
                // Positions left over after the last whole face are ignored; for example, 7
                // positions as tri_list give two triangles.
                for (int start = 0; start + corners <= positions.size(); start += corners) {
                    final int[][] poly = new int[corners][];
                    for (int corner = 0; corner < corners; corner++) poly[corner] = new int[]{start + corner, start + corner, start + corner};
                    polys.add(poly);
                }
            } else {
                for (final JsonElement element : listed.getAsJsonArray()) {
                    final JsonArray corners = element.getAsJsonArray();
                    final int[][] poly = new int[corners.size()][];
                    for (int corner = 0; corner < corners.size(); corner++) {
                        final JsonArray indices = corners.get(corner).getAsJsonArray();
                        // Each corner is [position, normal, uv]; only the first three entries are
                        // read.
                        poly[corner] = new int[]{indices.get(0).getAsInt(), indices.get(1).getAsInt(), indices.get(2).getAsInt()};
                    }
                    polys.add(poly);
                }
            }
            final float width = this.geometry.getTextureSize().getX(), height = this.geometry.getTextureSize().getY();
            final List<ModelPart.Polygon> result = new ArrayList<>(polys.size());
            for (final int[][] poly : polys) {
                // Checked here, after parsing, so both layouts share the rule; an explicit list
                // may hold faces of any size.
                if (poly.length < 3 || poly.length > 4) throw new IllegalArgumentException("Poly mesh faces need 3 or 4 corners");
                final List<ModelPart.Vertex> vertices = new ArrayList<>(poly.length);
                for (final int[] corner : poly) {
                    final JsonArray position = positions.get(corner[0]).getAsJsonArray();
                    // A uv index past the end gives (0, 0) instead of failing.
                    final JsonArray uv = corner[2] < uvs.size() ? uvs.get(corner[2]).getAsJsonArray() : null;
                    final float u = uv == null ? 0.0F : normalized ? uv.get(0).getAsFloat() : uv.get(0).getAsFloat() / width;
                    // Example: a normalised v of 0.25 becomes 0.75, while a pixel v of 16 on a
                    // texture 64 high becomes 0.25.
                    final float v = uv == null ? 0.0F : normalized ? 1.0F - uv.get(1).getAsFloat() : uv.get(1).getAsFloat() / height;
                    // Positions are made relative to the bone pivot with Y flipped, as for cubes.
                    vertices.add(new ModelPart.Vertex(position.get(0).getAsFloat() - pivot.getX(), pivot.getY() - position.get(1).getAsFloat(),
                        position.get(2).getAsFloat() - pivot.getZ(), u, v));
                }
                // A face's normal comes from its first corner only. Without one it points along
                // -Y, which is up in part space; a given normal has its Y negated.
                final JsonArray normal = poly[0][1] < normals.size() ? normals.get(poly[0][1]).getAsJsonArray() : null;
                result.add(normal == null
                    ? new ModelPart.Polygon(List.copyOf(vertices), 0.0F, -1.0F, 0.0F)
                    : new ModelPart.Polygon(List.copyOf(vertices), normal.get(0).getAsFloat(), -normal.get(1).getAsFloat(), normal.get(2).getAsFloat()));
            }
            return result;
        }
    }

    /** An actor model posed from the render state's sampled Bedrock pose. */
    private static final class EntityModel extends Model<EntityRenderState> {
        private final BedrockAnimatedModel animated;

        private EntityModel(final ModelPart root, final BedrockAnimatedModel animated) {
            // Drawn with the translucent entity render type for whatever texture the caller
            // supplies.
            super(root, RenderTypes::entityTranslucent);
            this.animated = animated;
        }

        @Override
        public void setupAnim(final EntityRenderState state) {
            // The animated model shares its bone parts with this model's root, so posing it poses
            // what this model draws.
            super.setupAnim(state);
            // Other render states leave the bones as the superclass left them.
            if (state instanceof final BedrockAnimatedEntityState sampled) {
                this.animated.pose(sampled.pose());
                this.animated.visibility(sampled.visibility());
            }
        }
    }
}
