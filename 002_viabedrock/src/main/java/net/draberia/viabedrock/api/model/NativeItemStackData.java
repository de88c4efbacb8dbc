/*
 * Converts a Bedrock item tag to and from the compound stored in Java item custom data. toTag
 * writes the versioned wrapper, and fromTag checks the version and the kind of user_data before
 * building the record.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.Tag;

/**
 * The Bedrock item's own tag, kept in the Java item's custom data under "viabedrock:item_stack"
 * as {version: 3, user_data: {...}}. user_data is left out when the item has no tag.
 */
public record NativeItemStackData(CompoundTag userData) {

    public static final int VERSION = 3;

    public NativeItemStackData {
        // The compound is copied here and again by the accessor below, so callers hand in and get
        // back separate compounds from the one stored.
        userData = userData == null ? null : userData.copy();
    }

    @Override
    public CompoundTag userData() {
        return this.userData == null ? null : this.userData.copy();
    }

    public CompoundTag toTag() {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        if (this.userData != null) tag.put("user_data", this.userData.copy());
        return tag;
    }

    /**
     * Null for a null tag. Throws for any other version or a user_data that is not a compound.
     */
    public static NativeItemStackData fromTag(final CompoundTag tag) {
        if (tag == null) return null;
        // A missing version, a version that is not an IntTag, or any value other than VERSION all
        // throw.
        if (!(tag.get("version") instanceof IntTag version) || version.asInt() != VERSION) {
            throw new IllegalArgumentException("Unsupported native item stack data");
        }
        final Tag userData = tag.get("user_data");
        if (userData != null && !(userData instanceof CompoundTag)) {
            throw new IllegalArgumentException("Invalid native item stack user data");
        }
        return new NativeItemStackData((CompoundTag) userData);
    }
}
