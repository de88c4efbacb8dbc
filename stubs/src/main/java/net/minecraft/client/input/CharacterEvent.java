// Stand-in for the game's net.minecraft.client.input.CharacterEvent.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public CharacterEvent(final int codepoint) {
        this(codepoint, 0);
    }

    /** Section signs, control characters and delete are not allowed in chat text. */
    public boolean isAllowedChatCharacter() {
        return this.codepoint != 167 && this.codepoint >= 32 && this.codepoint != 127;
    }

    public String codepointAsString() {
        return Character.toString(this.codepoint);
    }
}
