/*
 * An immutable pair of float coordinates with no behavior of its own.
 */
package net.draberia.viabedrock.protocol.model;

public record Position2f(float x, float y) {
}
