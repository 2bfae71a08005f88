/*
 * Checks the table server's HTTP routes with no backend configured; each test first calls
 * startServer(""). Tests create, update, void and list tables of store demo, and read the pending
 * list of sale numbers that have unsynced changes. Because text returns the status and body
 * together, whole replies can be compared exactly. Other tests cover concurrent creation, merge,
 * split and transfer queueing, ten-digit numbers for empty tables, and the error, not-found and
 * CORS replies.
 */
package com.dallano.lyt_ning.restaurantpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class TableServerHttpTest extends RunningApp {
    /**
     * %d is the sale number the server assigned or was given.
     */
    private static final String OK_CREATED = "200 {\"ok\":true,\"saleNumber\":%d,\"message\":\"Table created successfully\"}";

    @Before
    public void start() throws Exception {
        startServer("");
    }

    @Test
    public void storesTablesAndQueuesTheirChanges() throws Exception {
        // With no stored tables the first local number is 1.
        assertEquals(String.format(OK_CREATED, 1), text("POST", "/tables/create?storeDB=demo", "{\"Name\":\"T1\",\"User\":\"ann\"}"));
        // A table created without synced is stored with _offline appended to its name.
        assertEquals("T1_offline", new JSONObject(text("GET", "/tables/1?storeDB=demo", null).substring(4)).getString("Name"));
        // An explicit SaleNum of 5 is kept, and with synced true the name is unchanged and the
        // table stays off the pending list, which holds only 1.
        assertEquals(String.format(OK_CREATED, 5),
                text("POST", "/tables/create?storeDB=demo", "{\"SaleNum\":5,\"Name\":\"T5\",\"User\":\"ann\",\"synced\":true}"));
        assertEquals("T5", new JSONObject(text("GET", "/tables/5?storeDB=demo", null).substring(4)).getString("Name"));
        assertEquals("200 [\"1\"]", text("GET", "/tables/pending?storeDB=demo", null));

        // Table 6 is created later than 1 and 5 (newest first below), and its local number
        // continues above the highest stored sale number.
        Thread.sleep(5);
        // addOrUpdate without a SaleNum creates a table: its number is 6, one above the highest
        // stored number 5, not 2.
        assertEquals(String.format(OK_CREATED, 6), text("POST", "/tables/addOrUpdate?storeDB=demo", "{\"Name\":\"T6\",\"User\":\"ann\"}"));
        // update without a SaleNum is refused with 400.
        assertEquals("400 {\"ok\":false,\"error\":\"SaleNum is required\"}",
                text("POST", "/tables/update?storeDB=demo", "{\"Name\":\"T\"}"));
        // addOrUpdate with an existing SaleNum updates that table and answers with its number.
        assertEquals("200 {\"ok\":true,\"saleNumber\":5,\"message\":\"Table updated successfully\"}",
                text("POST", "/tables/addOrUpdate?storeDB=demo", "{\"SaleNum\":5,\"Name\":\"T5\",\"User\":\"bob\"}"));
        assertTrue(text("POST", "/tables/update?storeDB=demo", "{\"SaleNum\":6,\"Name\":\"T6\",\"User\":\"ann\"}").startsWith("200 "));

        // /tables/all lists the newest first, so table 6 leads.
        JSONArray all = new JSONArray(text("GET", "/tables/all?storeDB=demo", null).substring(4));
        assertEquals(6, all.getJSONObject(0).getInt("saleNumber"));
        // After bob took over table 5, ann owns tables 1 and 6, so the count is 2, sent as plain
        // text instead of JSON.
        assertEquals("200 2", text("GET", "/tables/count/ann?storeDB=demo", null));
        assertEquals("text/plain; charset=UTF-8", http("GET", "/tables/count/ann?storeDB=demo", null).getContentType());

        assertEquals("200 {\"ok\":true,\"deleted\":true,\"message\":\"Table removed successfully\"}",
                text("DELETE", "/tables/void/1?storeDB=demo", null));
        // The voided table no longer answers.
        assertEquals("404 {\"ok\":false,\"error\":\"Table not found\"}", text("GET", "/tables/1?storeDB=demo", null));
        // Voiding 7, which never existed, with synced=true adds nothing to the list. Voided table
        // 1 stays pending, and the update to 5 made it pending too, giving 1, 5 and 6.
        text("DELETE", "/tables/void/7?storeDB=demo&synced=true", null);
        assertEquals("[1, 5, 6]", sortedPending());
    }

    @Test
    public void givesTablesCreatedTogetherTheirOwnNumbers() throws Exception {
        // Eight simultaneous creates must get eight distinct numbers; any duplicate would shrink
        // the set below 8.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> replies = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            replies.add(pool.submit(() -> text("POST", "/tables/create?storeDB=demo", "{\"Name\":\"T\",\"User\":\"ann\"}")));
        }
        Set<Integer> numbers = new HashSet<>();
        for (Future<String> reply : replies) {
            numbers.add(new JSONObject(reply.get().substring(4)).getInt("saleNumber"));
        }
        pool.shutdown();
        assertEquals(8, numbers.size());
    }

    @Test
    public void queuesMergeSplitAndTransfer() throws Exception {
        // Merging 11 into 12 queues only 11. Split queues 21 but not 22, which was sent with
        // synced true, and the transfer queues 77.
        text("POST", "/tables/merge?storeDB=demo", "{\"SaleNum\":11,\"into\":12}");
        text("POST", "/tables/split?storeDB=demo", "{\"SaleNum\":21}");
        text("POST", "/tables/split?storeDB=demo", "{\"SaleNum\":22,\"synced\":true}");
        assertEquals("200 {\"ok\":true,\"message\":\"Transfer operation queued for sync\"}",
                text("PUT", "/tables/transfer?storeDB=demo", "{\"SaleNum\":77,\"to\":\"bob\"}"));
        assertEquals("[11, 21, 77]", sortedPending());
    }

    @Test
    public void initiatesEmptyTablesWithTenDigitNumbers() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Unlike /tables/all, this route answers without storeDB.
            JSONObject reply = new JSONObject(text("POST", "/tables/initiateEmptyTable", "{\"User\":\"ann\",\"PC\":\"pc1\"}").substring(4));
            // The number must have exactly ten digits with a nonzero first digit, from 1000000000
            // to 9999999999. The reply text serves as the failure message.
            assertTrue(reply.toString(), String.valueOf(reply.getLong("saleNumber")).matches("[1-9]\\d{9}"));
            // The body's User and PC come back under the lower-case keys user and pc.
            assertEquals("ann", reply.getString("user"));
            assertEquals("pc1", reply.getString("pc"));
        }
    }

    @Test
    public void answersRequestRules() throws Exception {
        // A table route without storeDB is refused with 400.
        assertEquals("400 {\"ok\":false,\"error\":\"storeDB is required\"}", text("GET", "/tables/all", null));
        assertEquals("404 {\"ok\":false,\"error\":\"Endpoint not found\"}", text("GET", "/nowhere", null));
        // A malformed JSON body gets 500, not 400.
        assertEquals("500 {\"ok\":false,\"error\":\"Invalid JSON body\"}", text("POST", "/tables/create?storeDB=demo", "{not json"));
        // printOrders accepts without storeDB and without reading its body.
        assertEquals("200 {\"ok\":true,\"message\":\"Print request accepted\"}", text("POST", "/tables/printOrders", "{}"));
        // With an empty backend URL, proxy routes answer 500.
        assertEquals("500 {\"ok\":false,\"error\":\"Backend URL is not configured\"}",
                text("POST", "/proxy/invoice/mobile?storeDB=demo", "{}"));
        // A preflight OPTIONS answers 200 with a small JSON body and the CORS headers checked
        // next. A 404 reply carries the allow-origin header as well.
        assertEquals("200 {\"ok\":true}", text("OPTIONS", "/tables/create", null));

        HttpURLConnection conn = http("OPTIONS", "/tables/create", null);
        assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("GET, POST, PUT, DELETE, OPTIONS", conn.getHeaderField("Access-Control-Allow-Methods"));
        assertEquals("Content-Type, Authorization", conn.getHeaderField("Access-Control-Allow-Headers"));
        assertEquals("*", http("GET", "/nowhere", null).getHeaderField("Access-Control-Allow-Origin"));
    }

    /**
     * The server sends the numbers as strings such as "1", which getInt parses. Sorting them makes
     * the comparison independent of the server's order, for example [1, 5, 6].
     */
    private String sortedPending() throws Exception {
        JSONArray pending = new JSONArray(text("GET", "/tables/pending?storeDB=demo", null).substring(4));
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < pending.length(); i++) {
            numbers.add(pending.getInt(i));
        }
        Collections.sort(numbers);
        return numbers.toString();
    }
}
