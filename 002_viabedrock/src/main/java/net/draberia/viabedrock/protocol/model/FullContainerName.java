package net.draberia.viabedrock.protocol.model;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;

/**
 * A container name with the optional dynamic container id that goes with it.
 */
public record FullContainerName(ContainerEnumName name, Integer dynamicId) {
}
