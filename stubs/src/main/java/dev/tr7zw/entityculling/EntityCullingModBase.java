// Stand-in for the entity-culling mod's main class (dev.tr7zw.entityculling.EntityCullingModBase).
package dev.tr7zw.entityculling;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

public class EntityCullingModBase {
    public static EntityCullingModBase instance = new EntityCullingModBase();

    private final List<Predicate<Entity>> dynamicWhitelist = new ArrayList<>();

    /**
     * Entities any of these predicates accept are never culled.
     */
    public void addDynamicEntityWhitelist(final Predicate<Entity> whitelisted) {
        // This stub only stores the predicates and never calls them.
        this.dynamicWhitelist.add(whitelisted);
    }
}
