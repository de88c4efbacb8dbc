/*
 * Tracks which help topic is open, with -1 meaning closed, and a revision counter that rises on
 * every open, close or topic change. Both open() and select() call the resolver before storing the
 * topic, so a resolver that throws leaves the state unchanged.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.function.IntFunction;

final class NativeInventoryHelp {
    private final IntFunction<JsonObject> resolver;
    private int topic = -1;
    private long revision;

    NativeInventoryHelp(IntFunction<JsonObject> resolver) {
        this.resolver = resolver;
    }

    boolean active() {
        return topic >= 0;
    }

    long revision() {
        return revision;
    }

    void open(int topic) {
        // Opening while already open is ignored; use select() to switch topics.
        if (active()) return;
        resolver.apply(topic);
        this.topic = topic;
        ++revision;
    }

    boolean close() {
        if (!active()) return false;
        topic = -1;
        ++revision;
        return true;
    }

    void select(int topic) {
        // Ignored when closed or when the topic is already shown, so the revision changes only on
        // real changes.
        if (!active() || this.topic == topic) return;
        resolver.apply(topic);
        this.topic = topic;
        ++revision;
    }

    JsonObject resolve() {
        if (!active()) throw new IllegalStateException("Native Help is closed");
        return resolver.apply(topic);
    }
}
