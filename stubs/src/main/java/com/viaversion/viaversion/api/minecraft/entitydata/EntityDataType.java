// Stand-in for the protocol library's EntityDataType: the wire type of one entity data value.
package com.viaversion.viaversion.api.minecraft.entitydata;

import com.viaversion.viaversion.api.type.Type;

public interface EntityDataType {

    int typeId();

    Type<?> type();

}
