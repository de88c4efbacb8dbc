/*
 * Keeps a bounded history of one actor's animation commands as an immutable list; the list grows
 * only through with, which builds a new record each time.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;

/**
 * The animation commands the server sent for one actor, oldest first, as handed to its animation
 * playback. Immutable; with returns a new list with the command added, keeping the newest
 * MAX_COMMANDS.
 */
public record NativeAnimationControllers(List<ActorAnimationCommand> commands) {

    public static final int MAX_COMMANDS = 64;
    public static final NativeAnimationControllers EMPTY = new NativeAnimationControllers(List.of());

    public NativeAnimationControllers {
        // The copy rejects null commands and detaches the record from the caller's list.
        commands = List.copyOf(commands);
    }

    public NativeAnimationControllers with(final ActorAnimationCommand command) {
        final List<ActorAnimationCommand> next = new ArrayList<>(this.commands);
        next.add(command);
        // Example: with 64 commands stored, adding one gives 65, and the sublist from index 1
        // keeps the newest 64. The constructor then copies this sublist view.
        return new NativeAnimationControllers(next.subList(Math.max(0, next.size() - MAX_COMMANDS), next.size()));
    }
}
