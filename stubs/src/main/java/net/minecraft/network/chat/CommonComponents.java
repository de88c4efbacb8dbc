// Stand-in for the game's net.minecraft.network.chat.CommonComponents: shared texts.
package net.minecraft.network.chat;

public final class CommonComponents {

    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {
    }
}
