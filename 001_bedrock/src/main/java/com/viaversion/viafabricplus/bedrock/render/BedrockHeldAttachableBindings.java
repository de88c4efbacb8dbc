package com.viaversion.viafabricplus.bedrock.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/// Validation for Bedrock item bindings inside a geometry.
///
/// Every bone with cubes, or listed as a texture-mesh bone, records its ancestor chain. A binding path exists when each chain passes through a
/// declared bone or a copied `rightItem`/`leftItem` bone. A cyclic hierarchy has no binding path.
final class BedrockHeldAttachableBindings {
    private final List<List<Bone>> ancestry;

    BedrockHeldAttachableBindings(final BedrockGeometryModel geometry) {
        this(geometry, Set.of());
    }

    BedrockHeldAttachableBindings(final BedrockGeometryModel geometry, final Set<String> textureMeshBones) {
        // A null geometry has no ancestry, so hasBindingPath always returns false.
        if (geometry == null) {
            this.ancestry = null;
            return;
        }
        final Map<String, Parent> bones = new HashMap<>();
        // Bones with the same name collapse to the last one in this lookup.
        geometry.getParents().forEach(bone -> bones.put(bone.getName(), bone));
        final List<List<Bone>> ancestry = new ArrayList<>();
        for (final Parent bone : geometry.getParents()) {
            // Bones without cubes are skipped unless listed as texture-mesh bones, since nothing
            // is drawn for them.
            if (bone.getCubes().isEmpty() && !textureMeshBones.contains(bone.getName())) continue;
            final List<Bone> chain = new ArrayList<>();
            final Set<String> visited = new HashSet<>();
            // Walks the parents until a name does not resolve, which ends the chain at a root or
            // at an unknown parent.
            for (Parent current = bone; current != null; current = bones.get(current.getParent())) {
                // A name seen twice means a cycle, so the whole geometry gets no binding path.
                if (!visited.add(current.getName())) {
                    this.ancestry = null;
                    return;
                }
                final String name = current.getName();
                // Underscores are stripped and case is ignored, so "right_item" and "RightItem"
                // both count as copied item bones.
                final String normalized = name.replace("_", "");
                chain.add(new Bone(
                    name,
                    normalized.equalsIgnoreCase("rightitem") || normalized.equalsIgnoreCase("leftitem")
                ));
            }
            ancestry.add(List.copyOf(chain));
        }
        this.ancestry = List.copyOf(ancestry);
    }

    boolean hasBindingPath(final Set<String> declarations) {
        // Returns false when no bone needs a chain, as well as when the hierarchy is cyclic.
        return ancestry != null && !ancestry.isEmpty() && ancestry.stream().allMatch(chain ->
            chain.stream().anyMatch(bone -> bone.copiedItem() || declarations.contains(bone.name()))
        );
    }

    private record Bone(String name, boolean copiedItem) {
    }
}
