// Stand-in for the game's com.mojang.blaze3d.Blaze3D.
package com.mojang.blaze3d;

import java.net.URI;

/** Platform helpers. The stand-in has no desktop to open links on. */
public final class Blaze3D {
    private Blaze3D() {
    }

    /** Would open the link in the system browser; the stand-in does nothing. */
    public static void openUri(final URI uri) {
    }
}
