package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

/**
 * One entry of the server's item registry: identifier, numeric id, whether it is defined by
 * components, its version and its component data (null when the server sent none).
 */
public record ItemEntry(String identifier, int id, boolean componentBased, ItemVersion version, CompoundTag componentData) {
}
