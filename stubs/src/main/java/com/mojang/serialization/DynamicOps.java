// Stand-in for the data-fixer library's com.mojang.serialization.DynamicOps: a data format the codecs read from.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** The stand-in's codecs work on JSON; each format turns its values into JSON first. */
public interface DynamicOps<T> {

    /**
     * Absent from the library's DynamicOps.
     */
    JsonElement toJson(T input);
}
