// Stand-in for the protocol library's Provider: a replaceable service looked up by its class.
package com.viaversion.viaversion.api.platform.providers;

public interface Provider {
}
