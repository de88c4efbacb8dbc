/*
 * A dimension's vertical range and cloud settings; the compact constructor rejects non-positive
 * heights.
 */
package net.draberia.viabedrock.protocol.model;

public record DimensionDefinition(int minimumY, int height, int cloudHeight, boolean renderClouds) {

    public DimensionDefinition {
        if (height <= 0) throw new IllegalArgumentException("Dimension height range must be positive");
        // Throws only if minimumY + height overflows int.
        Math.addExact(minimumY, height);
    }

    public int maximumY() {
        return this.minimumY + this.height;
    }
}
