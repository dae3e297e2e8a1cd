/*
 * Checks which HTTP statuses RestRequest accepts, using a JDK HttpServer on a free loopback port
 * that answers whatever status its path names. Each test builds a RestRequest and calls get, post
 * or delete with a list of accepted codes. It then reads either the response body or the thrown
 * RestRequestException. The server starts before each test and stops after it, so base points at a
 * new port every time.
 */
package com.elnorel.android.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RestRequest's status rules, through the relocated HTTP client, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RestRequestTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the OS pick a free port; the real one is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /status/N answers status N with the body "body N"
        server.createContext("/status/", exchange -> {
            // The status is the path after the prefix, so "/status/404" answers 404.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring("/status/".length()));
            byte[] body = ("body " + status).getBytes(StandardCharsets.UTF_8);
            // A fixed body length is sent so the client reads exactly the bytes "body N".
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/status/";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing the port before the next test starts its
        // own.
        server.stop(0);
    }

    @Test
    public void listedCodesAndAlways200Pass() throws Exception {
        // This two-argument form with false runs here with no key stored in preferences, unlike
        // the one-argument form refused in the last test.
        RestRequest request = new RestRequest(RuntimeEnvironment.getApplication(), false);
        assertEquals("body 201", request.get(base + 201, 201).getBody());
        // Only 201 is listed, yet 200 still returns its body.
        assertEquals("body 200", request.get(base + 200, 201).getBody());
        // Several accepted codes may be given; 202 matches the second one.
        assertEquals("body 202", request.post(base + 202, new org.json.JSONObject(), 201, 202).getBody());
    }

    @Test
    public void otherCodeThrowsWithItsStatusAndBody() throws Exception {
        RestRequest request = new RestRequest(RuntimeEnvironment.getApplication(), false);
        try {
            // 404 is not among the accepted codes {201}, so the call must throw rather than
            // return.
            request.get(base + 404, 201);
            fail("404 was accepted");
        } catch (RestRequestException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("body 404", e.getResponseBody());
        }
    }

    @Test
    public void noCodesAcceptAnyStatus() throws Exception {
        RestRequest request = new RestRequest(RuntimeEnvironment.getApplication(), false);
        // With no codes listed, even a 500 comes back as a normal response.
        assertEquals("body 500", request.delete(base + 500).getBody());
    }

    @Test(expected = Exception.class)
    public void withoutAStoredKeyTheRequestIsRefused() throws Exception {
        // The one-argument constructor needs a stored key, and none is stored in this fresh test
        // app, so construction throws.
        new RestRequest(RuntimeEnvironment.getApplication());
    }
}
