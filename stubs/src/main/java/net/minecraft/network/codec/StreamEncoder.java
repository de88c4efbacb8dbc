// Stand-in for the game's net.minecraft.network.codec.StreamEncoder.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {

    void encode(B buffer, V value);
}
