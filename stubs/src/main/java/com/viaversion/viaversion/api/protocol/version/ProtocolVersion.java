// Stand-in for the protocol library's ProtocolVersion: a protocol number with a display name.
package com.viaversion.viaversion.api.protocol.version;

public class ProtocolVersion {

    public static final ProtocolVersion unknown = new ProtocolVersion(-1, "UNKNOWN");
    /** Java 26.3; the number is this stand-in's own. */
    public static final ProtocolVersion v26_3 = new ProtocolVersion(775, "26.3");

    private final int version;
    private final String name;

    public ProtocolVersion(final int version, final String name) {
        this.version = version;
        this.name = name;
    }

    public int getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ProtocolVersion other && other.version == this.version && other.name.equals(this.name);
    }

    @Override
    public int hashCode() {
        return 31 * this.version + this.name.hashCode();
    }

    @Override
    public String toString() {
        return this.name + " (" + this.version + ")";
    }

}
