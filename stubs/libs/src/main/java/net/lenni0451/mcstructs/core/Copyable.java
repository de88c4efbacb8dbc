/*
 * Stand-in for the Copyable interface of mcstructs' core module, which the served mcstructs text jar
 * needs and no registry serves. Relocated with the text jar into com.viaversion.viaversion.libs.mcstructs.
 */
package net.lenni0451.mcstructs.core;

public interface Copyable<T> {

    T copy();
}
