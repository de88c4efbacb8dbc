/*
 * Formats a stack count: below 2 shows nothing, and above 99 shows "99+".
 */
package net.draberia.viabedrock.api.resourcepack.ui;

public final class InventoryStackCount {
    private InventoryStackCount() {
    }

    public static String format(final int count) {
        if (count < 2) {
            return "";
        }
        return count > 99 ? "99+" : Integer.toString(count);
    }
}
