// Stand-in for the protocol library's InformativeException: a translation failure with named details.
package com.viaversion.viaversion.exception;

import java.util.LinkedHashMap;
import java.util.Map;

public class InformativeException extends RuntimeException {

    private final Map<String, Object> info = new LinkedHashMap<>();

    public InformativeException(final Throwable cause) {
        super(cause);
    }

    public InformativeException(final String message) {
        super(message);
    }

    public InformativeException set(final String key, final Object value) {
        // A repeated key keeps its first value here, while ViaVersion's set replaces the old
        // value.
        this.info.putIfAbsent(key, value);
        return this;
    }

    public Map<String, Object> info() {
        return this.info;
    }

    @Override
    public String getMessage() {
        final String base = this.getCause() != null ? String.valueOf(this.getCause()) : super.getMessage();
        return this.info.isEmpty() ? base : base + " " + this.info;
    }

}
