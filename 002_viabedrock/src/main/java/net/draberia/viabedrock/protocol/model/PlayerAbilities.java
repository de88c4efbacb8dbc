/*
 * Resolves a player's abilities from layers keyed by
 * SerializedAbilitiesData_SerializedAbilitiesLayer. Each layer lists the abilities it declares and
 * which of them are on. Lookups pick the declaring layer with the highest key value, and speeds
 * fall back first to the base layer and then to fixed defaults. applyGameType writes the
 * mode-dependent abilities into the base layer and creates that layer if needed, so abilityLayers
 * must accept new entries, and layers are changed in place.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.data.enums.bedrock.SerializedAbilitiesData_SerializedAbilitiesLayer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.rewriter.GameTypeRewriter;

/**
 * Layered abilities of a player. A higher layer overrides a lower one for every ability it
 * declares; the value comes from the highest layer that declares it.
 */
public record PlayerAbilities(long uniqueEntityId, byte playerPermission, byte commandPermission,
                              Map<SerializedAbilitiesData_SerializedAbilitiesLayer, AbilitiesLayer> abilityLayers) {

    /**
     * Used only for reading speeds: walk 0.1, fly 0.05 and vertical fly 1. Its sets come from
     * Set.of, and it is never passed to setAbility.
     */
    private static final AbilitiesLayer DEFAULT_LAYER = new AbilitiesLayer(Set.of(), Set.of(), 0.1F, 0.05F, 1F);

    public boolean getBooleanValue(final AbilitiesIndex ability) {
        final AbilitiesLayer layer = this.declaring(ability);
        // An ability no layer declares reads false; a declared one is true only when its layer
        // lists it in abilityValues.
        return layer != null && layer.abilityValues().contains(ability);
    }

    /**
     * The speed the highest layer declaring FlySpeed, WalkSpeed or VerticalFlySpeed holds, else
     * the base layer's, else the default speed; 0 for any other ability.
     */
    public float getFloatValue(final AbilitiesIndex ability) {
        final AbilitiesLayer declared = this.declaring(ability);
        // Example: if no layer declares FlySpeed and there is no base layer, the result is 0.05.
        final AbilitiesLayer layer = declared != null ? declared : this.abilityLayers.getOrDefault(SerializedAbilitiesData_SerializedAbilitiesLayer.Base, DEFAULT_LAYER);
        return switch (ability) {
            case FlySpeed -> layer.flySpeed();
            case WalkSpeed -> layer.walkSpeed();
            case VerticalFlySpeed -> layer.verticalFlySpeed();
            default -> 0F;
        };
    }

    public AbilitiesLayer getOrCreateLayer(final SerializedAbilitiesData_SerializedAbilitiesLayer layer) {
        // A new layer gets mutable EnumSets, so setAbility can change it, along with the default
        // speeds.
        return this.abilityLayers.computeIfAbsent(layer, ignored -> new AbilitiesLayer(EnumSet.noneOf(AbilitiesIndex.class), EnumSet.noneOf(AbilitiesIndex.class),
                DEFAULT_LAYER.walkSpeed(), DEFAULT_LAYER.flySpeed(), DEFAULT_LAYER.verticalFlySpeed()));
    }

    /**
     * Sets the base layer's mode abilities for the effective mode of the two game types.
     */
    public void applyGameType(final GameType gameType, final GameType levelGameType) {
        // GameTypeRewriter combines the player's and the level's game type into one mode.
        final GameMode mode = GameTypeRewriter.getEffectiveGameMode(gameType, levelGameType);
        final AbilitiesLayer base = this.getOrCreateLayer(SerializedAbilitiesData_SerializedAbilitiesLayer.Base);
        final boolean creative = mode == GameMode.CREATIVE;
        final boolean spectator = mode == GameMode.SPECTATOR;
        base.setAbility(AbilitiesIndex.MayFly, creative || spectator);
        base.setAbility(AbilitiesIndex.Instabuild, creative);
        base.setAbility(AbilitiesIndex.Invulnerable, creative || spectator);
        base.setAbility(AbilitiesIndex.NoClip, spectator);
        base.setAbility(AbilitiesIndex.Build, mode == GameMode.SURVIVAL || creative);
        base.setAbility(AbilitiesIndex.Mine, mode == GameMode.SURVIVAL || creative);
        // Flying is forced on for spectators and off for every mode except creative. In creative
        // it is left as it was, so a creative player keeps flying or walking.
        if (spectator) base.setAbility(AbilitiesIndex.Flying, true);
        else if (!creative) base.setAbility(AbilitiesIndex.Flying, false);
    }

    private AbilitiesLayer declaring(final AbilitiesIndex ability) {
        // Among the layers declaring the ability, the one with the largest key value wins. An
        // empty map, or no layer declaring the ability, gives null.
        return this.abilityLayers.entrySet().stream()
                .filter(entry -> entry.getValue().abilitiesSet().contains(ability))
                .max(Comparator.comparingInt(entry -> entry.getKey().getValue()))
                .map(Map.Entry::getValue).orElse(null);
    }

    /**
     * abilitiesSet holds the abilities the layer declares and abilityValues those of them that are
     * on. Both sets are changed in place by setAbility.
     */
    public record AbilitiesLayer(Set<AbilitiesIndex> abilitiesSet, Set<AbilitiesIndex> abilityValues, float walkSpeed, float flySpeed, float verticalFlySpeed) {

        public void setAbility(final AbilitiesIndex ability, final boolean value) {
            // The ability stays declared even when its value is false, so setting false still
            // overrides lower layers.
            this.abilitiesSet.add(ability);
            if (value) this.abilityValues.add(ability);
            else this.abilityValues.remove(ability);
        }

    }

}
