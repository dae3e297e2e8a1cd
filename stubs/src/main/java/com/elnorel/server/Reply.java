// Part of the local stand-in for the app's REST server: an answer to one request. Handlers return
// it, or throw it to stop early with an error.
package com.elnorel.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Reply extends RuntimeException {

    final int status;
    final byte[] body;
    final String type;
    final Map<String, String> headers = new HashMap<>();

    Reply(int status, byte[] body, String type) {
        super(null, null, false, false);
        this.status = status;
        this.body = body;
        this.type = type;
    }

    static Reply json(int status, Object json) {
        return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** The error body the app parses: {"code": n, "developerMessage": text}. */
    static Reply error(int status, int code, String message) {
        return json(status, Store.o("code", code, "developerMessage", message));
    }

    static Reply empty(int status) {
        return new Reply(status, new byte[0], null);
    }
}
