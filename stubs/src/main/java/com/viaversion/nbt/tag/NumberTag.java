// Stand-in for the NBT library's numeric tag base.
package com.viaversion.nbt.tag;

public abstract class NumberTag implements Tag {

    @Override
    public abstract Number getValue();

    public byte asByte() {
        return this.getValue().byteValue();
    }

    public short asShort() {
        return this.getValue().shortValue();
    }

    public int asInt() {
        return this.getValue().intValue();
    }

    public long asLong() {
        return this.getValue().longValue();
    }

    public float asFloat() {
        return this.getValue().floatValue();
    }

    public double asDouble() {
        return this.getValue().doubleValue();
    }

    public boolean asBoolean() {
        return this.asByte() != 0;
    }

    @Override
    public boolean equals(final Object o) {
        return o != null && o.getClass() == this.getClass() && this.getValue().equals(((NumberTag) o).getValue());
    }

    @Override
    public int hashCode() {
        return this.getValue().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(this.getValue());
    }

}
