/*
 * Checks the AndroidTableServer plugin's own calls. startServer resolves with the running state,
 * the port and a dotted IPv4 local address, and a second start keeps the first port. getStatus and
 * getLocalIp agree with that start, and stopServer resets the port to 0. If another socket already
 * holds the port, startServer rejects with the system's address-in-use message.
 */
package com.dallano.lyt_ning.restaurantpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.net.ServerSocket;

import org.junit.Test;

public class TableServerPluginTest extends RunningApp {
    @Test
    public void startsAnswersStatusAndStops() throws Exception {
        // The backend URL is kept as given with a trailing slash added, as getStatus shows below.
        JSObject started = startServer("http://127.0.0.1:9").getResult();
        assertTrue(started.getBoolean("isRunning"));
        assertEquals(port, started.getInt("port"));
        assertTrue(started.getString("localIp").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        assertTrue(text("GET", "/health", null).startsWith("200 "));

        // While the server is running, a start that asks for port 1 is answered with the port
        // already in use.
        JSObject again = call("AndroidTableServer", "startServer", "{\"port\":1}").getResult();
        assertEquals(port, again.getInt("port"));
        JSObject status = call("AndroidTableServer", "getStatus", "{}").getResult();
        assertEquals(port, status.getInt("port"));
        assertEquals("http://127.0.0.1:9/", status.getString("backendUrl"));
        assertEquals(started.getString("localIp"), call("AndroidTableServer", "getLocalIp", "{}").getResult().getString("localIp"));

        assertFalse(call("AndroidTableServer", "stopServer", "{}").getResult().getBoolean("isRunning"));
        status = call("AndroidTableServer", "getStatus", "{}").getResult();
        assertFalse(status.getBoolean("isRunning"));
        assertEquals(0, status.getInt("port"));
    }

    @Test
    public void rejectsABusyPort() throws Exception {
        // The socket stays bound for the whole try block, so the plugin's bind fails and the call
        // rejects with no result.
        try (ServerSocket busy = new ServerSocket(0)) {
            PluginCall call = call("AndroidTableServer", "startServer", "{\"port\":" + busy.getLocalPort() + "}");
            assertNull(call.getResult());
            assertTrue(call.getErrorMessage(), call.getErrorMessage().toLowerCase().contains("address already in use"));
        }
    }
}
