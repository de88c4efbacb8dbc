// Stand-in for the NBT library's TagLimiter: caps the bytes and nesting depth of a tag being read.
package com.viaversion.nbt.limiter;

public interface TagLimiter {

    static TagLimiter create(final int maxBytes, final int maxLevels) {
        return new TagLimiter() {
            private int bytes;

            @Override
            public void countBytes(final int count) {
                this.bytes += count;
                if (this.bytes > maxBytes || this.bytes < 0) throw new IllegalArgumentException("Tag exceeds " + maxBytes + " bytes");
            }

            @Override
            public void checkLevel(final int level) {
                if (level > maxLevels) throw new IllegalArgumentException("Tag nesting exceeds " + maxLevels + " levels");
            }
        };
    }

    /**
     * Still caps nesting at 512 here, while the library's noop limiter checks nothing.
     */
    static TagLimiter noop() {
        return create(Integer.MAX_VALUE, 512);
    }

    void countBytes(int count);

    void checkLevel(int level);

}
