// Stand-in for the game's com.mojang.renderpearl.api.pipeline.PolygonMode.
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
    FILL,
    WIREFRAME
}
