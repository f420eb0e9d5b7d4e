// Stand-in for the app's backend: one request as the handlers see it, its parameters already decrypted.
package com.veldavik.standin.server;

import java.util.Map;

final class Request {
    private final Map<String, String> params;
    private final String host;

    Request(Map<String, String> params, String host) {
        this.params = params;
        this.host = host;
    }

    /** The value the app sent, or null when it sent none. */
    String param(String name) {
        return params.get(name);
    }

    /** "http://" + the host and port the app called, to build links back to this stand-in. */
    String baseUrl() {
        return "http://" + host;
    }
}
