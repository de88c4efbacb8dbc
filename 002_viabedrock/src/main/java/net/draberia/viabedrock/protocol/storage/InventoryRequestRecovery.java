/*
 * Follows one inventory recovery: begin records the start and which containers must be resent,
 * observe is fed each server inventory update and reports when all required ones have arrived, and
 * hasTimedOut lets the caller give up. After reset, and until begin runs again, observe ignores
 * updates and returns false.
 */
package net.draberia.viabedrock.protocol.storage;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.ArmorContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.container.player.OffhandContainer;

/**
 * Progress of one inventory recovery: the player inventory was reopened and a full refresh asked
 * for, and recovery ends once the server has resent every container the lost requests may have
 * touched. Armor and offhand are waited for only when touched.
 */
final class InventoryRequestRecovery {

    private boolean active;
    private long startedAtNanos;
    private boolean inventorySeen;
    private boolean cursorSeen;
    private boolean armorSeen;
    private boolean offhandSeen;

    /**
     * The seen flags are left as they are; observe reads them only while active, and begin
     * rewrites them all.
     */
    void reset() {
        this.active = false;
        this.startedAtNanos = 0L;
    }

    boolean isActive() {
        return this.active;
    }

    /**
     * Containers not touched count as already seen.
     */
    void begin(final long now, final boolean armor, final boolean offhand) {
        this.active = true;
        this.startedAtNanos = now;
        this.inventorySeen = false;
        this.cursorSeen = false;
        this.armorSeen = !armor;
        this.offhandSeen = !offhand;
    }

    boolean hasTimedOut(final long now, final long timeoutNanos) {
        // Compares an elapsed difference rather than two instants, so the check holds even when
        // the nanosecond counter wraps.
        return this.active && now - this.startedAtNanos >= timeoutNanos;
    }

    /**
     * The inventory and armor need full contents; the cursor and offhand are single slots, so an
     * update of slot 0 also counts. Returns true once everything needed was seen.
     */
    boolean observe(final Container container, final Container hud, final boolean fullContent, final int slot) {
        if (!this.active) return false;
        if (container == hud) {
            this.cursorSeen |= fullContent || slot == 0;
        } else if (container instanceof InventoryContainer) {
            this.inventorySeen |= fullContent;
        } else if (container instanceof ArmorContainer) {
            // Flags only ever turn true. Example: after begin(now, true, false) an armor slot
            // update leaves armorSeen false; only full armor contents set it.
            this.armorSeen |= fullContent;
        } else if (container instanceof OffhandContainer) {
            this.offhandSeen |= fullContent || slot == 0;
        }
        return this.inventorySeen && this.cursorSeen && this.armorSeen && this.offhandSeen;
    }

}
