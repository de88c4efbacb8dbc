// Stand-in for the entity-culling mod's per-entity culling flag (dev.tr7zw.entityculling.access.Cullable).
package dev.tr7zw.entityculling.access;

/**
 * Only setCulled is declared here; the mod's Cullable also reads the flag back with isCulled.
 */
public interface Cullable {
    void setCulled(boolean culled);
}
