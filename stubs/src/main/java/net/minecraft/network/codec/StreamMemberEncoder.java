// Stand-in for the game's net.minecraft.network.codec.StreamMemberEncoder: an encoder taking the value first.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, V> {

    void encode(V value, B buffer);
}
