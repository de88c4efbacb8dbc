/*
 * Maps each Bedrock entity data value kind to its numeric type id and to the Type that reads and
 * writes its value, exposing both through the EntityDataType interface.
 */
package net.draberia.viabedrock.protocol.types.entitydata;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityDataType;
import com.viaversion.viaversion.api.type.Type;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The Bedrock actor data value types, with their type ids.
 */
public enum EntityDataTypesBedrock implements EntityDataType {

    /**
     * Ids are given explicitly and skip 6, so they do not follow ordinal order, and a new constant
     * must carry its own wire id.
     */
    BYTE(0, com.viaversion.viaversion.api.type.Types.BYTE),
    SHORT(1, BedrockTypes.UNSIGNED_SHORT_LE),
    INT(2, BedrockTypes.VAR_INT),
    FLOAT(3, BedrockTypes.FLOAT_LE),
    STRING(4, BedrockTypes.STRING),
    TAG(5, BedrockTypes.TAG),
    LONG(7, BedrockTypes.VAR_LONG),
    VECTOR3F(8, BedrockTypes.POSITION_3F);

    private final int typeId;
    private final Type<?> type;

    EntityDataTypesBedrock(final int typeId, final Type<?> type) {
        this.typeId = typeId;
        this.type = type;
    }

    @Override
    public int typeId() {
        return this.typeId;
    }

    @Override
    public Type<?> type() {
        return this.type;
    }

}
