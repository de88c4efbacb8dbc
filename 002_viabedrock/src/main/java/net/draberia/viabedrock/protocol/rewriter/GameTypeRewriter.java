/*
 * Maps a Bedrock game type onto a Java game mode, with Default deferring to the level's game type.
 */
package net.draberia.viabedrock.protocol.rewriter;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;

public final class GameTypeRewriter {

    private GameTypeRewriter() {
    }

    /**
     * The Default game type takes the level's game type. Anything without a Java counterpart,
     * including null and Undefined, plays as survival.
     */
    public static GameMode getEffectiveGameMode(final GameType gameType, final GameType levelGameType) {
        // Default with a Creative level gives Creative. Default with a Default or null level ends
        // up as survival.
        final GameType effective = gameType == GameType.Default ? levelGameType : gameType;
        if (effective == null) return GameMode.SURVIVAL;
        return switch (effective) {
            case Creative -> GameMode.CREATIVE;
            case Adventure -> GameMode.ADVENTURE;
            case Spectator -> GameMode.SPECTATOR;
            default -> GameMode.SURVIVAL;
        };
    }

    /**
     * True only when the resolved mode is creative, e.g. Default on a Creative level.
     */
    public static boolean isCreativeMode(final GameType gameType, final GameType levelGameType) {
        return getEffectiveGameMode(gameType, levelGameType) == GameMode.CREATIVE;
    }

}
