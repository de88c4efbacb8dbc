// Stand-in for the protocol library's WritableBook: the pages of a book and quill.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record WritableBook(FilterableString[] pages) {

    private static final Type<FilterableString[]> PAGES = Types.array(FilterableString.TYPE, FilterableString[]::new);
    public static final Type<WritableBook> TYPE = new Type<>(WritableBook.class) {
        @Override
        public WritableBook read(final ByteBuf buffer) {
            return new WritableBook(PAGES.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final WritableBook value) {
            PAGES.write(buffer, value.pages);
        }
    };

}
