/*
 * Models a five-slot hopper menu whose slots share one container name; everything else comes from
 * Container.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * A hopper or hopper minecart: five slots.
 */
public class HopperContainer extends Container {

    public HopperContainer(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition position) {
        // Five slots and the single identifier "hopper", whatever type is passed.
        super(user, containerId, type, title, position, 5, "hopper");
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Every slot reports LevelEntityContainer, so the slot index plays no part.
        return new FullContainerName(ContainerEnumName.LevelEntityContainer, null);
    }

}
