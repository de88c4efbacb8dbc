// Stand-in for the game's com.mojang.renderpearl.api.textures.AddressMode.
package com.mojang.renderpearl.api.textures;

public enum AddressMode {
    REPEAT,
    CLAMP_TO_EDGE
}
