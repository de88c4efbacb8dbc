// Stand-in for the protocol library's WrittenBook: a signed book.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record WrittenBook(FilterableString title, String author, int generation, FilterableComponent[] pages, boolean resolved) {

    private static final Type<FilterableComponent[]> PAGES = Types.array(FilterableComponent.TYPE, FilterableComponent[]::new);
    public static final Type<WrittenBook> TYPE = new Type<>(WrittenBook.class) {
        @Override
        public WrittenBook read(final ByteBuf buffer) {
            return new WrittenBook(FilterableString.TYPE.read(buffer), Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer), PAGES.read(buffer), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final WrittenBook value) {
            FilterableString.TYPE.write(buffer, value.title);
            Types.STRING.write(buffer, value.author);
            Types.VAR_INT.writePrimitive(buffer, value.generation);
            PAGES.write(buffer, value.pages);
            buffer.writeBoolean(value.resolved);
        }
    };

}
