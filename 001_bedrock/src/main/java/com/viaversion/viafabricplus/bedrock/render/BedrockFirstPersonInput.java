package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemAnimation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adds first-person values to a copy of an animation frame's Molang state. */
final class BedrockFirstPersonInput {
    private BedrockFirstPersonInput() {
    }

    static BedrockActorAnimation.Frame bind(
            BedrockActorAnimation.Frame keyframe, BedrockItemAnimation item,
            float oldMain, float main, float oldOff, float off, float partialTick
    ) {
        // These are copies, so the keyframe's own maps are never changed. Item queries replace
        // keyframe queries that have the same key.
        Map<String, Object> queries = new HashMap<>(keyframe.queries());
        queries.putAll(item.queries());
        Map<String, Float> variables = new HashMap<>(keyframe.variables());
        Map<String, Object> context = new HashMap<>(keyframe.context());

        // VR state and camera rotations are fixed to zero; arm heights are interpolated per frame.
        variables.put("is_using_vr", 0F);
        // These are written after the item queries are merged, so an item query cannot override
        // the fixed zeros.
        queries.put("target_x_rotation", 0F);
        queries.put("target_y_rotation", 0F);
        queries.put("head_x_rotation", 0F);
        // Linear interpolation between ticks, for example old 0.2, new 0.6 and partialTick 0.5
        // give 0.4.
        variables.put("player_arm_height", oldMain + (main - oldMain) * partialTick);
        context.put("player_offhand_arm_height", oldOff + (off - oldOff) * partialTick);

        // Short arm offsets are derived from the default arm pivots when that query is available.
        Object defaultPivot = keyframe.queries().get("get_default_bone_pivot");
        // Without the pivot query, neither short-arm offset is set.
        if (defaultPivot instanceof BedrockActorAnimation.Query pivot) {
            // A pivot value of 20 gives an offset of 2, and a value of 22 gives 0.
            variables.put("short_arm_offset_right", 22F - ((Number) pivot.evaluate(
                    List.of("rightarm", 1))).floatValue());
            variables.put("short_arm_offset_left", 22F - ((Number) pivot.evaluate(
                    List.of("leftarm", 1))).floatValue());
        }
        return new BedrockActorAnimation.Frame(queries, variables, context);
    }
}
