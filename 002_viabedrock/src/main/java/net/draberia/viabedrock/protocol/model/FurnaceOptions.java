package net.draberia.viabedrock.protocol.model;

/**
 * Recipe-book options of one furnace type, as in SetPlayerFurnaceOptions.
 */
public record FurnaceOptions(int furnaceType, int leftTab, boolean filtering, int layout) {
}
