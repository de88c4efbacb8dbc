// Stand-in for the data-fixer library's com.mojang.serialization.JsonOps.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {

    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement toJson(final JsonElement input) {
        return input;
    }
}
