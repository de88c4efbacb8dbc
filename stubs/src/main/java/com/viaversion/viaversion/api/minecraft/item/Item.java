// Stand-in for the protocol library's Item: a Java item stack (id, count, data components).
package com.viaversion.viaversion.api.minecraft.item;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;

public interface Item {

    int identifier();

    void setIdentifier(int identifier);

    int amount();

    void setAmount(int amount);

    StructuredDataContainer dataContainer();

    default boolean isEmpty() {
        return this.identifier() == 0 || this.amount() <= 0;
    }

    Item copy();

}
