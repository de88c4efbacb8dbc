package net.draberia.viabedrock.protocol.model;

/**
 * One game rule: its name and its Boolean, Integer or Float value.
 */
public record GameRule(String name, Object value) {
}
