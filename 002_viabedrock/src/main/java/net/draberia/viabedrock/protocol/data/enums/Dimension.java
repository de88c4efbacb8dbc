package net.draberia.viabedrock.protocol.data.enums;

public enum Dimension {

    OVERWORLD, NETHER, END;

    /**
     * The dimension id used on the wire: 0, 1 and 2 in declaration order.
     */
    public int getValue() {
        return this.ordinal();
    }

}
