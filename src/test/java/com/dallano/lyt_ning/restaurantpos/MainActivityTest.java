/*
 * Checks that MainActivity loads both the AndroidTableServer and DallanoPath plugins, and that
 * destroying the activity stops the HTTP server started by the table plugin, so a later request
 * gets a refused connection.
 */
package com.dallano.lyt_ning.restaurantpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;

import org.junit.Test;

public class MainActivityTest extends RunningApp {
    @Test
    public void loadsBothPluginsAndStopsTheServerOnDestroy() throws Exception {
        assertEquals("com.dallano.lyt_ning.restaurantpos", controller.get().getPackageName());
        assertTrue(startServer("").getResult().getBoolean("isRunning"));
        assertNotNull(call("DallanoPath", "ensureDallanoDir", "{}").getResult());

        controller.pause().stop().destroy();
        try {
            // port still holds the number startServer picked, so this request aims at the stopped
            // server.
            http("GET", "/health", null);
            fail("the server still answers after the activity is destroyed");
        } catch (ConnectException expected) {
        }
    }
}
