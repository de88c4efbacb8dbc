/*
 * Decides which containers take native auto placement by delegating to NativeStorageContainers,
 * and records through Binding the menu, generation and presentation sequence an action was issued
 * for.
 */
package net.draberia.viabedrock.api.model.container;

/**
 * Which menus native auto placement serves, and the menu opening an action belongs to.
 */
public final class NativeContainerAutoPlacement {

    private NativeContainerAutoPlacement() {
    }

    public static boolean supported(final Container container) {
        return NativeStorageContainers.supported(container);
    }

    public record Binding(Container menu, long generation, long presentationSequence) {
        /**
         * Matches only the very same menu instance, compared by identity, with the same generation
         * and presentation sequence; a reopened or re-presented menu fails.
         */
        public boolean current(final Container menu, final long generation, final long presentationSequence) {
            return this.menu == menu && this.generation == generation && this.presentationSequence == presentationSequence;
        }
    }

}
