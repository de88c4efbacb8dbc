/*
 * Decides whether a Bedrock storage container can use a native screen and whether it fits a given
 * ContainerUi.Kind; matches first requires supported, then pairs by logical flag, slot count, and
 * class or type.
 */
package net.draberia.viabedrock.api.model.container;

import net.draberia.viabedrock.api.model.container.block.Generic3x3Container;
import net.draberia.viabedrock.api.model.container.block.HopperContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;

/**
 * Shared native storage compatibility rules: which containers have a native
 * screen and which UI kind each of them matches.
 */
public final class NativeStorageContainers {
    /**
     * Class checks use getClass equality, so subclasses are never supported; a plain CONTAINER
     * qualifies as a 27 or 54-slot chest, a logical chest of any size, or a 5-slot hopper.
     */
    public static boolean supported(final Container container) {
        if (container == null) {
            return false;
        }
        return switch (container.type()) {
            case CONTAINER -> container.getClass() == ChestContainer.class && (container.size() == 27 || container.size() == 54 || ((ChestContainer) container).logical())
                    || container.getClass() == HopperContainer.class && container.size() == 5;
            case MINECART_CHEST, CHEST_BOAT -> container.getClass() == ChestContainer.class && container.size() == 27;
            case HOPPER, MINECART_HOPPER -> container.getClass() == HopperContainer.class && container.size() == 5;
            case DISPENSER, DROPPER -> container.getClass() == Generic3x3Container.class && container.size() == 9;
            default -> false;
        };
    }

    public static boolean matches(final Container container, final ContainerUi.Kind kind) {
        if (!supported(container) || kind == null) {
            return false;
        }
        // Logical kinds and logical chests pair only with each other, and only for type CONTAINER;
        // neither reaches the size check.
        if (kind.logical() || container instanceof ChestContainer chest && chest.logical()) {
            return kind.logical() && container instanceof ChestContainer logical && logical.logical() && container.type() == ContainerType.CONTAINER;
        }
        // Slot counts must agree, so a 27-slot chest fails CHEST_6_ROWS here.
        if (container.size() != kind.containerSlots()) {
            return false;
        }
        // The switch has no default, so a new Kind constant will not compile until it gets a case
        // here; dispensers and droppers are told apart by type.
        return switch (kind) {
            case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, SHULKER_BOX, BARREL -> container.getClass() == ChestContainer.class;
            case HOPPER -> container.getClass() == HopperContainer.class;
            case DISPENSER -> container.type() == ContainerType.DISPENSER;
            case DROPPER -> container.type() == ContainerType.DROPPER;
            case BREWING_STAND, LOGICAL_CHEST -> false;
        };
    }

    private NativeStorageContainers() {
    }
}
