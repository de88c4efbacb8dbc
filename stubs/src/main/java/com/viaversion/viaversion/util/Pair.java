// Stand-in for the protocol library's Pair.
package com.viaversion.viaversion.util;

public record Pair<K, V>(K key, V value) {
}
