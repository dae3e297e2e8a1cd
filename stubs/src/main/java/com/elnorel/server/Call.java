// Part of the local stand-in for the app's REST server: one request, with its route key, ids,
// query, body and the signed-in user.
package com.elnorel.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Call {

    final HttpExchange exchange;
    final String method, path;
    /** Method and path under /api/ with numbers as "#", e.g. "PUT albums/#/" for /api/albums/12. */
    final String route;
    final List<Long> ids = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final byte[] body;
    Store.User user;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        StringBuilder key = new StringBuilder(method).append(' ');
        if (path.startsWith("/api/")) {
            for (String part : path.substring(5).split("/")) {
                if (part.isEmpty()) continue;
                if (part.matches("\\d+")) {
                    ids.add(Long.parseLong(part));
                    part = "#";
                }
                key.append(part).append('/');
            }
        }
        route = key.toString();
        body = exchange.getRequestBody().readAllBytes();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The address the client used, so that the URLs handed out match it. */
    String base() {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    JSONObject json() throws JSONException {
        return new JSONObject(text());
    }

    JSONArray array() throws JSONException {
        return new JSONArray(text());
    }

    long id(int index) {
        return ids.get(index);
    }

    long queryLong(String name) {
        try {
            return Long.parseLong(query.get(name));
        } catch (RuntimeException e) {
            throw Reply.error(400, 0, "missing " + name);
        }
    }

    int queryInt(String name, int fallback) {
        return query.containsKey(name) ? (int) queryLong(name) : fallback;
    }

    boolean isMultipart() {
        return body.length > 2 && body[0] == '-' && body[1] == '-';
    }

    /**
     * The parts of a multipart/form-data body by name. The boundary is taken from the body's first
     * line, so a content-type header that names another boundary does no harm.
     */
    Map<String, byte[]> parts() {
        Map<String, byte[]> parts = new HashMap<>();
        int eol = indexOf(body, "\r\n".getBytes(), 0);
        if (!isMultipart() || eol < 0) return parts;
        byte[] delimiter = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (int start = eol + 2, end; (end = indexOf(body, delimiter, start)) >= 0; start = end + delimiter.length + 2) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            if (headersEnd < 0 || headersEnd > end) break;
            Matcher m = name.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
