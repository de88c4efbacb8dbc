// Stand-in for the game's net.minecraft.client.multiplayer.chat.ChatAbilities.
package net.minecraft.client.multiplayer.chat;

/** What the local chat settings allow. */
public record ChatAbilities(boolean canReceivePlayerMessages) {
}
