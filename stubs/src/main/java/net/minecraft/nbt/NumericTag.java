// Stand-in for the game's net.minecraft.nbt.NumericTag: a tag holding a number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {

    Number box();
}
