// Stand-in for the game's com.mojang.renderpearl.api.textures.FilterMode.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
