/*
 * Turns hurt events into at most one close signal per 100 tick calls. accept marks a hurt as
 * pending for six damage causes, and tick consumes it. Example: with counter 0, a pending hurt
 * returns closeOnPlayerHurt and sets counter to 100, which drops to 99 in the same call, so hurts
 * over the next 99 calls are dropped.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SharedTypes_Legacy_ActorDamageCause;

public final class NativeUiHurtState {

    private boolean pending;
    private int counter;

    public void accept(final NativeUiHurtEvent event) {
        final SharedTypes_Legacy_ActorDamageCause cause = SharedTypes_Legacy_ActorDamageCause.getByValue(event.cause());
        if (switch (cause) {
            case EntityAttack, Projectile, EntityExplosion, Magic, SonicBoom, MaceSmash -> true;
            // case null keeps a null cause from throwing in the switch; like any unlisted cause,
            // it leaves pending unchanged.
            case null, default -> false;
        }) {
            this.pending = true;
        }
    }

    public boolean tick(final boolean closeOnPlayerHurt) {
        boolean close = false;
        if (this.pending) {
            if (this.counter < 1) {
                close = closeOnPlayerHurt;
                this.counter = 100;
            }
            this.pending = false;
        }
        if (this.counter > 0) {
            this.counter--;
        }
        return close;
    }

    public void clear() {
        this.pending = false;
        this.counter = 0;
    }

}
