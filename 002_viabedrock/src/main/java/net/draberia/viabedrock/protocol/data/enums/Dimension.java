/*
 * Wire ids come from ordinals, so the constant order must never change.
 */
package net.draberia.viabedrock.protocol.data.enums;

/**
 * The dimensions in the order of their wire ids 0, 1 and 2.
 */
public enum Dimension {

    OVERWORLD, NETHER, END

}
