// Stand-in for the protocol library's BlockStateProperties: block state properties of an item (names to values).
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;

public record BlockStateProperties(Map<String, String> properties) {

    public static final Type<BlockStateProperties> TYPE = new Type<>(BlockStateProperties.class) {
        @Override
        public BlockStateProperties read(final ByteBuf buffer) {
            final int count = Types.VAR_INT.readPrimitive(buffer);
            final Map<String, String> properties = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) properties.put(Types.STRING.read(buffer), Types.STRING.read(buffer));
            return new BlockStateProperties(properties);
        }

        @Override
        public void write(final ByteBuf buffer, final BlockStateProperties value) {
            Types.VAR_INT.writePrimitive(buffer, value.properties.size());
            for (final Map.Entry<String, String> entry : value.properties.entrySet()) {
                Types.STRING.write(buffer, entry.getKey());
                Types.STRING.write(buffer, entry.getValue());
            }
        }
    };

}
