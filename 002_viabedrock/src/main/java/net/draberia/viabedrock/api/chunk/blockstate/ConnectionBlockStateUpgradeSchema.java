/*
 * Adds an upgrade step that fills in connection properties missing from a block state tag and
 * leaves any property that is already present unchanged. Redstone wire gets its four redstone_
 * sides set to none; chorus plant and fire get their minecraft:connection_ sides set to 0.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.function.Consumer;

public final class ConnectionBlockStateUpgradeSchema extends BlockStateUpgradeSchema {

    public ConnectionBlockStateUpgradeSchema() {
        super(1, 21, 60, 33);

        this.actions.add((Consumer<CompoundTag>) tag -> {
            // Tags without a compound states entry pass through unchanged.
            if (!(tag.get("states") instanceof CompoundTag states)) return;

            final String name = tag.getStringTag("name").getValue();
            if (name.equals("minecraft:redstone_wire")) {
                for (String side : new String[]{"north", "east", "south", "west"}) {
                    if (!states.contains("redstone_" + side)) states.putString("redstone_" + side, "none");
                }
            } else if (name.equals("minecraft:chorus_plant") || name.equals("minecraft:fire")) {
                // Canonical fire has no down connection.
                for (String side : new String[]{"north", "east", "south", "west", "up", "down"}) {
                    if (side.equals("down") && name.equals("minecraft:fire")) continue;
                    if (!states.contains("minecraft:connection_" + side)) states.putByte("minecraft:connection_" + side, (byte) 0);
                }
            }
        });
    }

}
