// Stand-in for com.mojang.authlib.GameProfile.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Carries only id and name; authlib's profile also holds properties.
 */
public record GameProfile(UUID id, String name) {
}
