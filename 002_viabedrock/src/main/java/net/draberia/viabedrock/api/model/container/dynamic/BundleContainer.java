/*
 * Holds the slots of a dynamic container that is identified by its FullContainerName rather than
 * by a menu id of its own.
 */
package net.draberia.viabedrock.api.model.container.dynamic;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The contents of a storage item such as a bundle, a dynamic container known by its name.
 */
public class BundleContainer extends Container {

    /**
     * Fixed at construction and returned for every slot.
     */
    private final FullContainerName name;

    public BundleContainer(final UserConnection user, final FullContainerName name, final int size) {
        // Uses the registry container id with no container type, title or position; the size comes
        // from the caller.
        super(user, (byte) ContainerID.CONTAINER_ID_REGISTRY.getValue(), ContainerType.NONE, null, null, size);
        this.name = name;
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return this.name;
    }

}
