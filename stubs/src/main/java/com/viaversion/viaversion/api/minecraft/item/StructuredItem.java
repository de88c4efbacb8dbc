// Stand-in for the protocol library's StructuredItem: an item stack with data components.
package com.viaversion.viaversion.api.minecraft.item;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;

import java.util.Objects;

public final class StructuredItem implements Item {

    private int identifier;
    private int amount;
    private final StructuredDataContainer data;

    public StructuredItem(final int identifier, final int amount) {
        this(identifier, amount, new StructuredDataContainer());
    }

    public StructuredItem(final int identifier, final int amount, final StructuredDataContainer data) {
        this.identifier = identifier;
        this.amount = amount;
        this.data = data;
    }

    public static StructuredItem empty() {
        return new StructuredItem(0, 0);
    }

    @Override
    public int identifier() {
        return this.identifier;
    }

    @Override
    public void setIdentifier(final int identifier) {
        this.identifier = identifier;
    }

    @Override
    public int amount() {
        return this.amount;
    }

    @Override
    public void setAmount(final int amount) {
        this.amount = amount;
    }

    @Override
    public StructuredDataContainer dataContainer() {
        return this.data;
    }

    @Override
    public StructuredItem copy() {
        return new StructuredItem(this.identifier, this.amount, this.data.copy());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StructuredItem other && other.identifier == this.identifier && other.amount == this.amount && other.data.equals(this.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.identifier, this.amount, this.data);
    }

    @Override
    public String toString() {
        return "StructuredItem{" + this.identifier + " x" + this.amount + ", " + this.data + '}';
    }

}
