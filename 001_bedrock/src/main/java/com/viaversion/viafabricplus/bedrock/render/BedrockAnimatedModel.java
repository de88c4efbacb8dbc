/*
 * Wraps a Bedrock geometry's model parts as a bone hierarchy and computes model-space matrices by
 * walking parent links. `pose` resets every part and applies per-bone animation transforms. The
 * optional `bind` calls must come after `pose`, because `pose` clears bound matrices, and they
 * replace chosen bones' composed matrices with deformed or owner-attached ones. The rest reads
 * results back: locators in model or world space, block-scaled drawing matrices, deformations
 * relative to the construction-time bind pose, and a copied vanilla player pose. The `visibility`
 * overloads toggle each bone's `cube_N` and `mesh` children.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAttachableBindings;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Animated Bedrock geometry model with bone lookup by name. */
public final class BedrockAnimatedModel {
    private final Model.Simple model;
    /**
     * When true, bone lookups lowercase names, drop underscores and map "hip" to "waist"; when
     * false, names must match exactly.
     */
    private final boolean humanoidNames;
    /**
     * Keyed by lookup name and immutable, while `names` keeps each part's original name for
     * visibility rules.
     */
    private final Map<String, ModelPart> parts;
    private final Map<ModelPart, String> names = new HashMap<>();
    /**
     * Built from the geometry's parent entries; a part with no entry is treated as a root by
     * `global`.
     */
    private final Map<ModelPart, ModelPart> parents = new HashMap<>();
    /**
     * Bones whose current transform requested entity-relative rotation; refilled on each `pose`.
     */
    private final Set<ModelPart> entityRelative = new HashSet<>();
    /**
     * Model-space matrices taken at construction, before any pose or bind, and used by
     * `deformations` as the rest reference.
     */
    private final Map<ModelPart, Matrix4f> bindMatrices = new HashMap<>();

    /** Matrices that replace the composed bone transform. */
    private final Map<ModelPart, Matrix4f> boundMatrices = new HashMap<>();

    BedrockAnimatedModel(final ModelPart root, final Map<String, ModelPart> parts, final BedrockGeometryModel geometry) {
        this(root, parts, geometry, true);
    }

    BedrockAnimatedModel(final ModelPart root, final Map<String, ModelPart> parts, final BedrockGeometryModel geometry, final boolean humanoidNames) {

        this.humanoidNames = humanoidNames;
        this.model = new Model.Simple(root, RenderTypes::entityTranslucent);
        final Map<String, ModelPart> normalized = new HashMap<>();
        // If two names normalize to the same key, only the part put last stays reachable by
        // lookup, though both keep their original names.
        parts.forEach((name, part) -> { normalized.put(this.boneName(name), part); this.names.put(part, name); });
        this.parts = Map.copyOf(normalized);
        for (final Parent definition : geometry.getParents()) {
            // Parent entries are resolved against the original names, not the normalized keys.
            final ModelPart child = parts.get(definition.getName());
            final ModelPart parent = parts.get(definition.getParent());
            if (parent != null) this.parents.put(child, parent);
        }
        BedrockModelTransforms.register(this, root, this.parts.values());
        // Nothing is posed or bound yet, so these matrices come from the parts' initial poses.
        this.parts.values().forEach(part -> this.global(part, this.bindMatrices));
    }

    public Model.Simple model() { return this.model; }

    /** Raw model-space locator position. */
    Vector3f locator(final BedrockModelLocators.Locator locator) {
        final Matrix4f matrix = this.locatorTransform(locator);
        return matrix == null ? null : matrix.getTranslation(new Vector3f());
    }

    /** Locator transform in model space, or null if its bone is missing. */
    Matrix4f locatorTransform(final BedrockModelLocators.Locator locator) {
        // The locator's bone name goes through the same normalization as part keys.
        final ModelPart bone = this.parts.get(this.boneName(locator.bone())); if (bone == null) return null;
        // A fresh cache makes each call reflect the current pose.
        return BedrockModelLocators.transform(this.global(bone, new HashMap<>()), locator);
    }

    /** Locator in Minecraft world space. */
    Matrix4f worldLocator(final BedrockModelLocators.Locator locator, final Vec3 position, final float yaw) {
        return this.worldLocator(locator, position, yaw, 1F);
    }

    Matrix4f worldLocator(final BedrockModelLocators.Locator locator, final Vec3 position, final float yaw, final float scale) {
        return this.worldLocator(locator, position, yaw, scale, new BedrockBoneAnimation.Vector(1F, 1F, 1F));
    }

    /** Locator in world space with an additional script scale applied. */
    Matrix4f worldLocator(final BedrockModelLocators.Locator locator, final Vec3 position, final float yaw, final float scale,
            final BedrockBoneAnimation.Vector script) {
        final Matrix4f local = this.locatorTransform(locator); if (local == null) return null;
        // Locator translations are in pixels, 16 per block, so 24 becomes 1.5.
        local.m30(local.m30() / 16F).m31(local.m31() / 16F).m32(local.m32() / 16F); // Pixels to blocks.
        // Places the entity at its position and turns it by 180 minus yaw (yaw 0 gives 180
        // degrees). It then applies entity and script scale, lifts by 1.5 blocks, and applies the
        // locator between two X/Y flips, which mirror model-space axes into world axes.
        return new Matrix4f().translation((float) position.x, (float) position.y, (float) position.z)
                .rotateY((float) Math.toRadians(180F - yaw)).scale(scale).scale(script.x(), script.y(), script.z()).translate(0F, 1.5F, 0F)
                .scale(-1F, -1F, 1F).mul(local).scale(-1F, -1F, 1F);
    }

    public void pose(final Map<String, BedrockBoneAnimation.Transform> transforms) {
        // Resetting every part first keeps animation offsets from piling up across frames.
        this.model.root().getAllParts().forEach(ModelPart::resetPose);
        this.entityRelative.clear();
        // Drops any earlier bind, so `bind` must run again after each pose.
        this.boundMatrices.clear();
        transforms.forEach((name, transform) -> {
            // Transforms for unknown bones are ignored.
            final ModelPart part = this.parts.get(this.boneName(name)); if (part == null) return;
            if (transform.entityRelativeRotation()) this.entityRelative.add(part);
            // Positions add to the rest offsets, with Y inverted.
            part.x += transform.position().x(); part.y -= transform.position().y(); part.z += transform.position().z();
            // Degrees become radians (0.017453292 is pi/180), so 90 becomes about 1.5708.
            part.xRot += transform.rotation().x() * 0.017453292F; part.yRot += transform.rotation().y() * 0.017453292F; part.zRot += transform.rotation().z() * 0.017453292F;
            // Scales multiply the rest scale, so 2 on a rest scale of 1 doubles the bone.
            part.xScale *= transform.scale().x(); part.yScale *= transform.scale().y(); part.zScale *= transform.scale().z();
        });
    }

    void visibility(final BedrockActorAnimation.Visibility visibility) {
        this.names.forEach((part, name) -> {
            final boolean visible = visibility.visible(name, this.humanoidNames);
            // Indices are scanned from 0 and stop at the first missing `cube_N`.
            for (int i = 0; part.hasChild("cube_" + i); i++) part.getChild("cube_" + i).visible = visible;
            if (part.hasChild("mesh")) part.getChild("mesh").visible = visible;
        });
    }

    /**
     * True when a bone needs entity-relative rotation or a bound override, so callers should draw
     * from `drawingMatrices` rather than the plain part tree.
     */
    boolean usesNativeMatrices() { return !this.entityRelative.isEmpty() || !this.boundMatrices.isEmpty(); }

    /** Current bone matrices with translations converted to blocks. */
    Map<ModelPart, Matrix4f> drawingMatrices() {
        // A shared cache composes each ancestor only once.
        final Map<ModelPart, Matrix4f> matrices = new HashMap<>(); this.parts.values().forEach(part -> this.global(part, matrices));
        // Only the translation column is scaled from pixels to blocks; rotation and scale stay as
        // they are.
        matrices.values().forEach(matrix -> matrix.m30(matrix.m30() / 16F).m31(matrix.m31() / 16F).m32(matrix.m32() / 16F));
        return matrices;
    }

    /** Copies the humanoid bone poses onto a vanilla player model, including scale. */
    void copyHumanoidPose(final PlayerModel target) {
        final Map<ModelPart, Matrix4f> matrices = new HashMap<>();
        // Lookups use these keys directly, so they match only normalized keys or identically named
        // bones.
        final Map<String, ModelPart> relations = Map.of("head", target.head, "body", target.body,
                "rightarm", target.rightArm, "leftarm", target.leftArm, "rightleg", target.rightLeg, "leftleg", target.leftLeg);
        relations.forEach((name, destination) -> {
            // The vanilla part's visibility is pushed onto the Bedrock bone, not the other way
            // round.
            final ModelPart source = this.parts.get(name); if (source == null) return; source.visible = destination.visible;
            final Matrix4f matrix = this.global(source, matrices); final Vector3f position = matrix.getTranslation(new Vector3f());
            // Each model-space matrix is split into translation, ZYX Euler angles from the
            // normalized rotation, and per-axis scale.
            final Vector3f rotation = matrix.getUnnormalizedRotation(new Quaternionf()).normalize().getEulerAnglesZYX(new Vector3f());
            final Vector3f scale = matrix.getScale(new Vector3f()); destination.setPos(position.x, position.y, position.z);
            destination.setRotation(rotation.x, rotation.y, rotation.z); destination.xScale = scale.x; destination.yScale = scale.y; destination.zScale = scale.z;
        });
        // Overlay layers copy their base part after the base has been posed.
        target.hat.loadPose(target.head.storePose()); target.rightSleeve.loadPose(target.rightArm.storePose());
        target.leftSleeve.loadPose(target.leftArm.storePose()); target.rightPants.loadPose(target.rightLeg.storePose());
        target.leftPants.loadPose(target.leftLeg.storePose()); target.jacket.loadPose(target.body.storePose());
    }

    /** Binds every bone with a matching deformation to that deformation applied on top of its current pose. */
    void bind(final Map<String, Matrix4f> deformations) {
        // Clearing first makes `original` the unbound, animated hierarchy.
        this.boundMatrices.clear();
        final Map<ModelPart, Matrix4f> original = new HashMap<>();
        // `original` is taken before any binding, so each deformation is pre-multiplied onto the
        // posed matrix. A translation of (0, 2, 0) shifts the posed bone 2 pixels in model space.
        this.parts.values().forEach(part -> this.global(part, original));
        this.parts.forEach((name, part) -> {
            // Deformation keys must use the same normalized names that `boneMatrices` and
            // `deformations` produce.
            final Matrix4f deformation = deformations.get(name);
            if (deformation != null) this.boundMatrices.put(part, new Matrix4f(deformation).mul(original.get(part)));
        });
    }

    /**
     * Binds like {@link #bind(Map)}, then unbinds the declared bones and composes each
     * target bone onto the matrix of its owner bone.
     */
    void bind(final Map<String, Matrix4f> deformations, final Map<String, Matrix4f> ownerBones,
            final BedrockAttachableBindings.Resolved bindings) {
        this.bind(deformations);
        // Declared bones lose their deformed override and fall back to their own hierarchy unless
        // they are also targets.
        bindings.declared().forEach(name -> { final ModelPart part = this.parts.get(this.boneName(name)); if (part != null) this.boundMatrices.remove(part); });
        bindings.targets().forEach((name, owner) -> {
            // The owner name is always normalized, whatever `humanoidNames` is, to match
            // `ownerBones` keys.
            final ModelPart part = this.parts.get(this.boneName(name)); final Matrix4f parent = ownerBones.get(normalize(owner));
            if (part == null || parent == null) return;
            // The target's local transform is composed onto a copy of the owner's matrix, ignoring
            // the target's own parents.
            final Matrix4f matrix = BedrockBoneTransform.compose(new Matrix4f(parent), part, this.entityRelative.contains(part));
            this.boundMatrices.put(part, matrix);
        });
    }

    /** Current matrix of one bone, or null if the bone is missing. */
    Matrix4f boneMatrix(final String name) {
        final ModelPart part = this.parts.get(this.boneName(name));
        return part == null ? null : new Matrix4f(this.global(part, new HashMap<>()));
    }

    /** Current bone matrices keyed by bone name. */
    Map<String, Matrix4f> boneMatrices() {
        final Map<ModelPart, Matrix4f> current = new HashMap<>(); final Map<String, Matrix4f> result = new HashMap<>();
        // One cache serves all bones, and each result is copied so the returned immutable map
        // holds separate matrices.
        this.parts.forEach((name, part) -> result.put(name, new Matrix4f(this.global(part, current))));
        return Map.copyOf(result);
    }

    /** Bone matrices of a Bedrock player model, empty for other models. */
    static Map<String, Matrix4f> boneMatrices(final PlayerModel owner) {
        return owner instanceof final BedrockPlayerModel nativeOwner ? nativeOwner.boneMatrices() : Map.of();
    }

    /** Current bone matrices relative to the bind pose. */
    Map<String, Matrix4f> deformations() {
        final Map<ModelPart, Matrix4f> current = new HashMap<>(); final Map<String, Matrix4f> result = new HashMap<>();
        // Current times inverse bind: a bone at rest gives identity, and a bone whose matrix is
        // its bind matrix pre-multiplied by a (0, 2, 0) translation gives exactly that
        // translation.
        this.parts.forEach((name, part) -> result.put(name, new Matrix4f(this.global(part, current))
                .mul(new Matrix4f(this.bindMatrices.get(part)).invert())));
        return Map.copyOf(result);
    }

    /** Deformations of a player model, from its animation or else from its vanilla parts. */
    static Map<String, Matrix4f> deformations(final PlayerModel owner) {
        if (owner instanceof final BedrockPlayerModel nativeOwner) {
            final Map<String, Matrix4f> animated = nativeOwner.animatedDeformations();
            // A null animation result falls back to the vanilla parts below.
            if (animated != null) return animated;
        }
        final Map<String, ModelPart> bones = Map.of("head", owner.head, "body", owner.body, "rightarm", owner.rightArm,
                "leftarm", owner.leftArm, "rightleg", owner.rightLeg, "leftleg", owner.leftLeg);
        final Map<String, Matrix4f> result = new HashMap<>();
        bones.forEach((name, bone) -> {
            final PartPose rest = bone.getInitialPose();
            // Rest and current local transforms use the same translate, ZYX rotation and scale
            // order, so an unmoved part yields identity. These are per-part, not model-space,
            // matrices.
            final Matrix4f bind = new Matrix4f().translate(rest.x(), rest.y(), rest.z()).rotateZYX(rest.zRot(), rest.yRot(), rest.xRot()).scale(rest.xScale(), rest.yScale(), rest.zScale());
            final Matrix4f current = new Matrix4f().translate(bone.x, bone.y, bone.z).rotateZYX(bone.zRot, bone.yRot, bone.xRot).scale(bone.xScale, bone.yScale, bone.zScale);
            result.put(name, current.mul(bind.invert()));
        });
        return Map.copyOf(result);
    }

    void visibility(final List<BedrockPlayerControllers.Visibility> rules) {
        this.parts.forEach((name, part) -> {
            // All bones are visible by default, and a later matching rule overrides an earlier
            // one.
            boolean visible = true; for (final BedrockPlayerControllers.Visibility rule : rules) {
                if (rule.matches(this.names.get(part), this.humanoidNames)) visible = rule.visible();
            }
            for (int i = 0; part.hasChild("cube_" + i); i++) part.getChild("cube_" + i).visible = visible;
            if (part.hasChild("mesh")) part.getChild("mesh").visible = visible;
        });
    }

    /**
     * Results are cached in the caller's map. A bound matrix short-circuits without consulting
     * parents; otherwise the parent's matrix is computed recursively and this bone's transform is
     * composed onto it.
     */
    private Matrix4f global(final ModelPart part, final Map<ModelPart, Matrix4f> matrices) {
        final Matrix4f cached = matrices.get(part);
        if (cached != null) return cached;
        final Matrix4f bound = this.boundMatrices.get(part);
        if (bound != null) { final Matrix4f transform = new Matrix4f(bound); matrices.put(part, transform); return transform; }
        final ModelPart parent = this.parents.get(part);
        // Copying keeps the cached parent matrix from being changed by this bone's composition.
        final Matrix4f transform = parent == null ? new Matrix4f() : new Matrix4f(this.global(parent, matrices));
        BedrockBoneTransform.compose(transform, part, this.entityRelative.contains(part)); matrices.put(part, transform);
        return transform;
    }

    private String boneName(final String name) { return this.humanoidNames ? normalize(name) : name; }

    /**
     * For example, "Right_Arm" becomes "rightarm" and "HIP" becomes "waist".
     */
    private static String normalize(final String name) { final String normalized = name.toLowerCase(Locale.ROOT).replace("_", ""); return normalized.equals("hip") ? "waist" : normalized; }
}
