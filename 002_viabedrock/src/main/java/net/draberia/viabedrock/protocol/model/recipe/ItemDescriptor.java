/*
 * Models the ingredient forms crafting data can carry as a sealed set of records. Each record
 * keeps its own fields plus a count, and getType names its wire kind, so an encoder can choose the
 * layout from getType and then use that record's fields.
 */
package net.draberia.viabedrock.protocol.model.recipe;

/**
 * A recipe ingredient as sent in crafting data, with its count.
 */
public sealed interface ItemDescriptor {

    Type getType();

    int amount();

    record InvalidDescriptor(int amount) implements ItemDescriptor {
        @Override
        public Type getType() {
            return Type.INVALID;
        }
    }

    /**
     * An item by name and auxiliary value; 32767 matches any auxiliary value.
     */
    record ItemNameDescriptor(String fullName, int auxValue, int amount) implements ItemDescriptor {
        @Override
        public Type getType() {
            return Type.DEFERRED;
        }
    }

    record ItemTagDescriptor(String itemTag, int amount) implements ItemDescriptor {
        @Override
        public Type getType() {
            return Type.ITEM_TAG;
        }
    }

    record MolangDescriptor(String tagExpression, int molangVersion, int amount) implements ItemDescriptor {
        @Override
        public Type getType() {
            return Type.MOLANG;
        }
    }

    /**
     * The descriptor kinds with their wire ids; a descriptor by name is kind 1.
     */
    enum Type {
        /**
         * Each constant sets its wire id explicitly, so getValue ignores declaration order;
         * DEFERRED is declared last but has id 1, so ordinal() would not give the wire id.
         */
        INVALID(0),
        MOLANG(2),
        ITEM_TAG(3),
        DEFERRED(1);

        private final int value;

        Type(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

}
