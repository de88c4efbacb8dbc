// Stand-in for the game's net.minecraft.client.User.
package net.minecraft.client;

import java.util.UUID;

/** The local user's name and id. */
public record User(String name, UUID profileId) {
    /**
     * Only the name and id are kept, unlike the game's User, which also carries an access token
     * and account type.
     */
    public String getName() {
        return this.name;
    }
}
