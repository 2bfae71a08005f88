/*
 * Base class for the Robolectric tests. Before each test it builds MainActivity through setup, so
 * the plugins are created and loaded; after each test it destroys the activity unless the test
 * already did. Subclasses call plugins by name with call, start the table server on a fresh port
 * with startServer, and then reach it over loopback HTTP with http or text. Those two read the
 * port field that startServer sets, so startServer must run first.
 */
package com.dallano.lyt_ning.restaurantpos;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity under Robolectric, its plugins called by name and its table server over HTTP. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected ActivityController<MainActivity> controller;
    /**
     * Set only by startServer, and 0 until then.
     */
    protected int port;

    @Before
    public void boot() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void shutDown() {
        // A test that already destroyed the activity, as MainActivityTest does, is not driven
        // through the lifecycle a second time.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected PluginCall call(String plugin, String method, String json) throws Exception {
        return controller.get().call(plugin, method, new JSObject(json));
    }

    protected PluginCall startServer(String backendUrl) throws Exception {
        port = freePort();
        // The port and backend URL are sent as JSON, the way the web layer would send them. An
        // empty backendUrl leaves proxying unconfigured, which gives the 500 checked in
        // TableServerHttpTest.
        return call("AndroidTableServer", "startServer", new JSObject().put("port", port).put("backendUrl", backendUrl).toString());
    }

    protected static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed on return, so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected HttpURLConnection http(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        // NanoHTTPD leaves a body that a route does not read (printOrders) on a kept-alive connection.
        conn.setRequestProperty("Connection", "close");
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status sends the request and waits for the reply. It returns normally for
        // 4xx and 5xx, but throws ConnectException when nothing is listening, as MainActivityTest
        // relies on.
        conn.getResponseCode();
        return conn;
    }

    /** The reply's status code, a space, then its body. */
    protected String text(String method, String path, String body) throws IOException {
        HttpURLConnection conn = http(method, path, body);
        // Replies of 400 and above carry their body on getErrorStream, because getInputStream
        // throws for them.
        try (InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            return conn.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
