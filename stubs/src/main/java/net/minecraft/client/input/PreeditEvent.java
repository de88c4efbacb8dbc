// Stand-in for the game's net.minecraft.client.input.PreeditEvent.
package net.minecraft.client.input;

/** Text being composed by an input method, not yet committed. */
public record PreeditEvent(String text, int cursor) {
}
