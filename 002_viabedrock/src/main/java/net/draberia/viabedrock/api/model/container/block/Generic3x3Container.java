/*
 * Models a nine-slot dispenser or dropper menu whose slots all carry the same container name; all
 * other behaviour comes from Container.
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
 * A dispenser or dropper: nine slots.
 */
public class Generic3x3Container extends Container {

    public Generic3x3Container(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition position) {
        // Nine slots for either type; both block identifiers are passed whichever type is given.
        super(user, containerId, type, title, position, 9, "dispenser", "dropper");
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // The slot index is ignored, and every slot reports LevelEntityContainer.
        return new FullContainerName(ContainerEnumName.LevelEntityContainer, null);
    }

}
