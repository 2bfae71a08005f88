/*
 * Runs the table server against BackendStandIn, a local in-memory HTTP server started on a free
 * port before each test and stopped after it, and checks what the /proxy routes forward and
 * return. The first test checks that invoices, table lookups, room posts and void posts pass
 * through. The second checks where /proxy/invoice/salenum takes its numbers from: the backend,
 * local tables with pending changes, or an offline fallback.
 */
package com.dallano.lyt_ning.restaurantpos;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import restaurantbackend.BackendStandIn;

public class ProxyTest extends RunningApp {
    /**
     * %1$b fills both backendReachable and online from one argument, so format(HEALTH, true) sets
     * both to true.
     */
    private static final String HEALTH = "200 {\"ok\":true,\"server\":\"android-table-server\",\"version\":\"1.0.0\",\"backendReachable\":%1$b,\"online\":%1$b}";

    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn(freePort());
        backend.start();
        startServer("http://127.0.0.1:" + backend.getListeningPort());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void forwardsInvoicesAndTableCalls() throws Exception {
        assertEquals(String.format(HEALTH, true), text("GET", "/health", null));

        // substring(4) drops the three-digit status and the space that text puts in front of the
        // body.
        JSONObject reply = new JSONObject(text("POST", "/proxy/invoice/mobile?storeDB=demo", "{\"items\":[\"soup\"]}").substring(4));
        // The body sent has no sale number, yet the reply carries 1 for the first invoice of store
        // demo. That invoice then answers under number 1, with saleNumber, SaleNum and orderNumber
        // all set to 1.
        assertEquals(1, reply.getInt("assignedSaleNumber"));
        assertEquals("soup", reply.getJSONArray("items").getString(0));
        String invoice = "200 {\"items\":[\"soup\"],\"saleNumber\":1,\"SaleNum\":1,\"orderNumber\":1}";
        assertEquals(invoice, text("GET", "/proxy/tables/open/1?storeDB=demo", null));
        assertEquals(invoice, text("GET", "/proxy/invoice/getInvNum/1?storeDB=demo", null));
        // Number 2 was never stored, so the backend's 404 comes back through the proxy.
        assertEquals(404, http("GET", "/proxy/invoice/getInvNum/2?storeDB=demo", null).getResponseCode());

        // count is how many bodies the backend has kept for this store on that route: 1 after the
        // first post.
        assertEquals("200 {\"ok\":true,\"count\":1}", text("POST", "/proxy/tables/sendToRoom?storeDB=demo", "{\"room\":2}"));
        assertEquals("200 {\"ok\":true,\"count\":1}", text("POST", "/proxy/supervisorOverrides/logItemVoid?storeDB=demo", "{\"item\":3}"));
    }

    @Test
    public void allocatesSaleNumbersFromTheBackendUntilOpsArePendingOrItIsDown() throws Exception {
        // With an empty backend store and no local tables, the first number is 1.
        assertEquals("200 {\"response\":1}", text("GET", "/proxy/invoice/salenum?storeDB=demo", null));
        // The local table takes the next number, 2, and is not marked synced, so its change stays
        // pending.
        assertEquals("200 {\"ok\":true,\"saleNumber\":2,\"message\":\"Table created successfully\"}",
                text("POST", "/tables/create?storeDB=demo", "{\"Name\":\"T\"}"));

        // While a change is pending the answer is 3, one above local table 2, whereas the backend
        // would next have given 2.
        JSONObject pending = new JSONObject(text("GET", "/proxy/invoice/salenum?storeDB=demo", null).substring(4));
        assertEquals(3, pending.getInt("response"));
        assertEquals("pending-sync", pending.getString("reason"));

        // Once the backend is stopped, health reports it as unreachable and offline.
        backend.stop();
        assertEquals(String.format(HEALTH, false), text("GET", "/health", null));
        // Store other has no local tables, so the offline answer starts at 1 and carries an
        // offline flag.
        JSONObject down = new JSONObject(text("GET", "/proxy/invoice/salenum?storeDB=other", null).substring(4));
        assertEquals(1, down.getInt("response"));
        assertEquals(true, down.getBoolean("offline"));
    }
}
