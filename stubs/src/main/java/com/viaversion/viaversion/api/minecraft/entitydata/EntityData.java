// Stand-in for the protocol library's EntityData: one entity data entry (index, type, value).
package com.viaversion.viaversion.api.minecraft.entitydata;

public final class EntityData {

    private int id;
    private EntityDataType dataType;
    private Object value;

    /**
     * Stores any value unchecked, unlike the library, whose EntityData throws when a value does
     * not fit its type.
     */
    public EntityData(final int id, final EntityDataType dataType, final Object value) {
        this.id = id;
        this.dataType = dataType;
        this.value = value;
    }

    public int id() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public EntityDataType dataType() {
        return this.dataType;
    }

    public Object getValue() {
        return this.value;
    }

    @SuppressWarnings("unchecked")
    public <T> T value() {
        return (T) this.value;
    }

    public void setTypeAndValue(final EntityDataType dataType, final Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "EntityData{" + this.id + ", " + this.dataType + ", " + this.value + '}';
    }

}
